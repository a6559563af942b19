package de.pridanex.core;

import de.fernausoft.commons.config.Config;

/**
 * Settings kept in an XML properties file of the repository.
 */
public class LocalConfig extends Config {

	public LocalConfig(String filePath, String description) {
		
		super(filePath, description);
	}

	protected LocalConfig(LocalConfig copyFrom) {
		
		super(copyFrom);
	}
}
