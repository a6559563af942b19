package de.pridanex.core.config;

public interface ConfigurationListener {

	/**
	 * Checks (isTest) or applies the changed values; results go into the entries of the event.
	 */
	void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException;
}
