package de.kfz3000plus.shared.config;

import de.fernausoft.commons.config.AbstractConfig;
import de.fernausoft.commons.config.Config;
import de.fernausoft.commons.crypt.CrypterException;

/**
 * Stand-in for the shared library's configuration of a service, which no registry serves: a file
 * store whose keys may hold the placeholder {company}, read per company; secrets are stored
 * encrypted with a pass phrase (see AbstractConfig#getByteArray).
 */
public class Configuration extends Config {

	public Configuration(String filePath, String description) {
		
		super(filePath, description);
	}

	public String getString(int company, String key) {
		
		return getString(AbstractConfig.transformKey(company, key));
	}

	public boolean getBoolean(int company, String key) {
		
		return getBoolean(AbstractConfig.transformKey(company, key));
	}

	public byte[] getByteArray(int company, String key, String passPhrase) throws CrypterException {
		
		return getByteArray(AbstractConfig.transformKey(company, key), passPhrase);
	}
}
