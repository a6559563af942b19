package de.pridanex.core.service.manufacturer.ford.fsa;

import java.io.IOException;
import java.security.KeyStore;
import java.util.Properties;

import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.crypto.PasswordEncryptor;
import org.apache.wss4j.common.ext.WSSecurityException;

/**
 * WS-Security crypto over the FSA key store held in memory (WSS4J creates it by its class name).
 */
public class FSAMerlin extends Merlin {

	private static KeyStore memoryKeyStore;

	public static void setMemoryKeyStore(KeyStore keyStore) {
		memoryKeyStore = keyStore;
	}

	public FSAMerlin(Properties properties, ClassLoader loader, PasswordEncryptor passwordEncryptor) throws WSSecurityException, IOException {
		super(properties, loader, passwordEncryptor);
		setKeyStore(memoryKeyStore);
	}
}
