package _test.service.manufacturer.ford;

import java.io.IOException;
import java.security.KeyStore;
import java.util.Properties;

import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.crypto.PasswordEncryptor;
import org.apache.wss4j.common.ext.WSSecurityException;

/**
 * Test programs: WSS4J crypto over key and trust store held in memory.
 */
public class MyMerlin extends Merlin {

	private static KeyStore memoryKeyStore;
	private static KeyStore memoryTrustStore;

	public static void setMemoryKeyStore(KeyStore keyStore) {
		memoryKeyStore = keyStore;
	}

	public static void setMemoryTrustStore(KeyStore trustStore) {
		memoryTrustStore = trustStore;
	}

	public MyMerlin(Properties properties, ClassLoader loader, PasswordEncryptor passwordEncryptor) throws WSSecurityException, IOException {
		super(properties, loader, passwordEncryptor);
		setKeyStore(memoryKeyStore);
		setTrustStore(memoryTrustStore);
	}
}
