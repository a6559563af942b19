/*
 * Immutable description of one plugin: its name, package, version and build number, all set once
 * in the constructor.
 */
package de.pridanex.core.plugin;

import de.pridanex.api.plugin.Version;

/**
 * Name, package, version and build of a plugin.
 */
public class PluginConfig {

	private final String name;

	private final String pluginPackage;

	private final Version version;

	private final int build;

	public PluginConfig(String name, String pluginPackage, Version version, int build) {
		
		this.name = name;
		this.pluginPackage = pluginPackage;
		this.version = version;
		this.build = build;
	}

	public String getName() {
		
		return name;
	}

	/**
	 * Returns the pluginPackage field; the field and getter names differ.
	 */
	public String getPackage() {
		
		return pluginPackage;
	}

	public Version getVersion() {
		
		return version;
	}

	public int getBuild() {
		
		return build;
	}
}
