/*
 * Loads a PKCS#8 private key or a DER X.509 certificate from a file. Each method accepts only its
 * own Format value and rejects the other with the exception type it already declares.
 */
package de.pridanex.api.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Reads keys and certificates from files.
 */
public class KeyUtils {

	public enum Format {
		/** Private key, PKCS#8 DER */
		PKCS8,
		/** X.509 certificate, DER */
		X509_DER
	}

	/**
	 * An RSA or EC private key.
	 */
	public static PrivateKey readPrivateKey(File file, Format format) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
		if (format != Format.PKCS8) {
			throw new InvalidKeySpecException("Kein Format für private Schlüssel: " + format);
		}
		// The algorithm is not read from the key. RSA is tried first, and EC only when RSA rejects
		// the bytes; if EC fails too, its InvalidKeySpecException reaches the caller.
		PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Files.readAllBytes(file.toPath()));
		try {
			return KeyFactory.getInstance("RSA").generatePrivate(spec);
		} catch (InvalidKeySpecException e) {
			return KeyFactory.getInstance("EC").generatePrivate(spec);
		}
	}

	public static Certificate readCertificate(File file, Format format) throws IOException, CertificateException {
		if (format != Format.X509_DER) {
			throw new CertificateException("Kein Format für Zertifikate: " + format);
		}
		// try-with-resources closes the file stream even when parsing throws.
		try (InputStream in = Files.newInputStream(file.toPath())) {
			return CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}
}
