package de.pridanex.core.service.manufacturer.ford.fhdsales;

import java.io.IOException;
import java.security.KeyStore;
import java.util.Properties;

import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.crypto.PasswordEncryptor;
import org.apache.wss4j.common.ext.WSSecurityException;

/**
 * WSS4J crypto of the FHDSales port: WSS4J creates it by class name, so the own key store and the
 * trust store with the FHD certificate are handed over statically before the port is used.
 */
public class FHDSalesMerlin extends Merlin {

	private static KeyStore memoryKeyStore;
	private static KeyStore memoryTrustStore;

	public static void setMemoryKeyStore(KeyStore keyStore) {
		memoryKeyStore = keyStore;
	}

	public static void setMemoryTrustStore(KeyStore trustStore) {
		memoryTrustStore = trustStore;
	}

	public FHDSalesMerlin(Properties properties, ClassLoader loader, PasswordEncryptor passwordEncryptor) throws WSSecurityException, IOException {
		super(properties, loader, passwordEncryptor);
		setKeyStore(memoryKeyStore);
		setTrustStore(memoryTrustStore);
	}
}
