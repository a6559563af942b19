package de.pridanex.core.config;

/**
 * Settings of a service, per company.
 */
public interface PersistenceConfiguration {

	String getString(int company, String key);

	void setString(int company, String key, String value);

	void delete(int company, String key);
}
