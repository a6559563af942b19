package de.pridanex.core.security;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;

import org.apache.log4j.Logger;

import de.kfz3000plus.shared.config.ServerConfigurationParameter;

/**
 * The server's global key store: private keys with their certificate chains under global aliases, kept
 * in one PKCS12 file of the repository (store and keys protected by the PSK).
 */
public class KeyManagementService {

	private static Logger logger = Logger.getLogger(KeyManagementService.class);
	private static final char[] PASSWORD = ServerConfigurationParameter.PSK.toCharArray();

	private final File file;

	public KeyManagementService(File file) {
		this.file = file;
	}

	/**
	 * Stores the key and its certificate chain under the alias, replacing an entry of that alias.
	 */
	public synchronized void setKeyEntry(String alias, PrivateKey key, Certificate[] chain) throws KeyStoreException {
		KeyStore store = load();
		store.setKeyEntry(alias, key, PASSWORD, chain);
		Path target = file.toPath().toAbsolutePath();
		Path tmp = null;
		try {
			tmp = Files.createTempFile(target.getParent(), file.getName(), ".tmp");
			try (OutputStream out = Files.newOutputStream(tmp)) {
				store.store(out, PASSWORD);
			}
			Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException | GeneralSecurityException e) {
			if (tmp != null) {
				tmp.toFile().delete();
			}
			throw new KeyStoreException("Der Keystore " + file + " konnte nicht gespeichert werden", e);
		}
	}

	/**
	 * A key store of its own holding the entry of the global alias under the local alias, the key
	 * protected by the local password; null when there is no such entry or the store can't be read.
	 *
	 * @param keyPassword password of the global entry, null for the store's own
	 */
	public synchronized KeyStore getKeyStore(String globalAlias, char[] keyPassword, String localAlias, char[] localPassword) {
		try {
			KeyStore store = load();
			Key key = store.getKey(globalAlias, keyPassword == null ? PASSWORD : keyPassword);
			if (key == null) {
				return null;
			}
			KeyStore local = KeyStore.getInstance("PKCS12");
			local.load(null, localPassword);
			local.setKeyEntry(localAlias, key, localPassword, store.getCertificateChain(globalAlias));
			return local;
		} catch (GeneralSecurityException | IOException e) {
			logger.error("Der Eintrag " + globalAlias + " des Keystores " + file + " ist nicht lesbar", e);
			return null;
		}
	}

	private KeyStore load() throws KeyStoreException {
		KeyStore store = KeyStore.getInstance("PKCS12");
		try {
			if (file.isFile()) {
				try (InputStream in = Files.newInputStream(file.toPath())) {
					store.load(in, PASSWORD);
				}
			} else {
				store.load(null, PASSWORD);
			}
		} catch (IOException | GeneralSecurityException e) {
			throw new KeyStoreException("Der Keystore " + file + " ist nicht lesbar", e);
		}
		return store;
	}
}
