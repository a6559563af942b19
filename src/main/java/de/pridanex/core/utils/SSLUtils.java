/*
 * Builds an SSLContext whose trust managers use the truststore named by the standard javax.net.ssl
 * system properties, falling back to the JDK's cacerts. Security errors in either step are wrapped
 * in IOException, so callers handle only one exception type.
 */
package de.pridanex.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS for the server's outgoing connections, trusting the certificates of its truststore.
 */
public class SSLUtils {

	/**
	 * The truststore of the JVM setting javax.net.ssl.trustStore, else the JDK's cacerts.
	 */
	public static KeyStore GetTruststore() throws IOException {
		
		File file = new File(System.getProperty("javax.net.ssl.trustStore", System.getProperty("java.home") + "/lib/security/cacerts"));
		// Without a password the store is loaded with null, which skips the integrity check but
		// still reads the certificates.
		String password = System.getProperty("javax.net.ssl.trustStorePassword");
		
		try(InputStream in = new FileInputStream(file)) {
			
			KeyStore keyStore = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", KeyStore.getDefaultType()));
			keyStore.load(in, password == null ? null : password.toCharArray());
			
			return keyStore;
			
		} catch(GeneralSecurityException e) {
			
			throw new IOException("Truststore " + file + " nicht lesbar", e);
		}
	}

	public static SSLContext getSslContext() throws IOException {
		
		try {
			
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(GetTruststore());
			
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// There are no key managers and the random source is the default, so the context
			// checks servers but presents no client certificate.
			sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
			
			return sslContext;
			
		} catch(GeneralSecurityException e) {
			
			throw new IOException("SSL-Kontext nicht erzeugbar", e);
		}
	}
}
