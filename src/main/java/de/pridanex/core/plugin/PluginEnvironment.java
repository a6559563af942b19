/*
 * Immutable holder of a plugin's service directory, set once in the constructor.
 */
package de.pridanex.core.plugin;

import java.io.File;

/**
 * The directories of a plugin.
 */
public class PluginEnvironment {

	private final File servicePath;

	public PluginEnvironment(File servicePath) {
		
		this.servicePath = servicePath;
	}

	public File getServicePath() {
		
		return servicePath;
	}
}
