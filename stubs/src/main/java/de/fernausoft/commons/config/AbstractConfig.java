package de.fernausoft.commons.config;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import de.fernausoft.commons.crypt.CrypterException;

/**
 * Stand-in for the commons library's configuration base, which no registry serves. Every typed
 * getter reads through the overridable getProperty(String). Secrets are stored as Base64 of
 * AES/GCM (IV first), keyed with the SHA-256 of the given pass phrase.
 */
public abstract class AbstractConfig {

	public abstract String getProperty(String key);

	public abstract String setProperty(String key, String value);

	/**
	 * Replaces the placeholder {company} of a key with the company id.
	 */
	public static String transformKey(int company, String key) {
		
		return key.replace("{company}", "" + company);
	}

	public String getString(String key) {
		
		return getProperty(key);
	}

	public boolean isNotEmpty(String key) {
		
		String value = getProperty(key);
		
		return value != null && !value.isEmpty();
	}

	/**
	 * Null when the key is not set or its value is not a number.
	 */
	public Integer getInteger(String key) {
		
		try {
			
			return isNotEmpty(key) ? Integer.valueOf(getProperty(key).trim()) : null;
			
		} catch(NumberFormatException e) {
			
			return null;
		}
	}

	public long getLong(String key) {
		
		return isNotEmpty(key) ? Long.parseLong(getProperty(key).trim()) : 0L;
	}

	public boolean getBoolean(String key) {
		
		return isNotEmpty(key) && Boolean.parseBoolean(getProperty(key).trim());
	}

	/**
	 * Comma-separated values; null when the key is not set.
	 */
	public String[] getStringArray(String key) {
		
		if(getProperty(key) == null) {
			
			return null;
		}
		
		return isNotEmpty(key) ? getProperty(key).split("\\s*,\\s*") : new String[0];
	}

	public Date getDate(String key, Date defaultValue) {
		
		return isNotEmpty(key) ? new Date(getLong(key)) : defaultValue;
	}

	public void setDate(String key, Date value) {
		
		setProperty(key, "" + value.getTime());
	}

	public byte[] getByteArray(String key, String passPhrase) throws CrypterException {
		
		return decrypt(getProperty(key), passPhrase);
	}

	public void setByteArray(String key, byte[] value, String passPhrase) throws CrypterException {
		
		setProperty(key, encrypt(value, passPhrase));
	}

	public static byte[] decrypt(String value, String passPhrase) throws CrypterException {
		
		try {
			
			byte[] data = Base64.getDecoder().decode(value);
			
			return cipher(Cipher.DECRYPT_MODE, passPhrase, new GCMParameterSpec(128, data, 0, 12)).doFinal(data, 12, data.length - 12);
			
		} catch(GeneralSecurityException | RuntimeException e) {
			
			throw new CrypterException(e);
		}
	}

	public static String encrypt(byte[] value, String passPhrase) throws CrypterException {
		
		try {
			
			byte[] iv = new byte[12];
			new SecureRandom().nextBytes(iv);
			byte[] encrypted = cipher(Cipher.ENCRYPT_MODE, passPhrase, new GCMParameterSpec(128, iv)).doFinal(value);
			byte[] data = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, data, 0, iv.length);
			System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
			
			return Base64.getEncoder().encodeToString(data);
			
		} catch(GeneralSecurityException e) {
			
			throw new CrypterException(e);
		}
	}

	private static Cipher cipher(int mode, String passPhrase, GCMParameterSpec spec) throws GeneralSecurityException {
		
		byte[] key = MessageDigest.getInstance("SHA-256").digest(passPhrase.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), spec);
		
		return cipher;
	}
}
