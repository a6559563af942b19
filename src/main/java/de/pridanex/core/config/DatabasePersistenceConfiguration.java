/*
 * Reads and writes the settings through the DatabaseConfig that the database engine holds for the
 * module. Company keys become plain keys through AbstractConfig.transformKey before they are read
 * or written.
 */
package de.pridanex.core.config;

import java.util.Date;

import de.fernausoft.commons.config.AbstractConfig;
import de.kfz3000plus.shared.db.DatabaseConfig;
import de.pridanex.core.ServerContext;

/**
 * The settings of one service: srv_property rows of the database with the service id as module.
 * Dates are stored as milliseconds; "{company}" in a key is replaced by the company number.
 */
public class DatabasePersistenceConfiguration implements PersistenceConfiguration {

	private final ServerContext serverContext;
	private final String module;

	public DatabasePersistenceConfiguration(ServerContext serverContext, String module) {
		
		this.serverContext = serverContext;
		this.module = module;
	}

	private DatabaseConfig getDatabaseConfig() {
		
		// Looked up on every call rather than cached, so the engine's current config for the
		// module is always used.
		return serverContext.getDatabaseEngine().getDatabaseConfig(module);
	}

	@Override
	public String getString(int company, String key) {
		
		return getString(AbstractConfig.transformKey(company, key));
	}

	@Override
	public void setString(int company, String key, String value) {
		
		setString(AbstractConfig.transformKey(company, key), value);
	}

	@Override
	public void delete(int company, String key) {
		
		// Unlike the getters and setters, delete hands company and key to DatabaseConfig
		// unchanged.
		getDatabaseConfig().delete(company, key);
	}

	@Override
	public String getString(String key) {
		
		return getDatabaseConfig().getString(key);
	}

	@Override
	public void setString(String key, String value) {
		
		getDatabaseConfig().setString(key, value);
	}

	@Override
	public Date getDate(String key) {
		
		return getDate(key, null);
	}

	@Override
	public Date getDate(String key, Date defaultValue) {
		
		String value = getString(key);
		
		// A missing value gives the default, and a non-numeric string throws
		// NumberFormatException; for example, "1500" gives 1.5 seconds after the epoch.
		return value == null ? defaultValue : new Date(Long.parseLong(value));
	}

	@Override
	public void setDate(String key, Date value) {
		
		// value must not be null, or getTime throws NullPointerException.
		setString(key, Long.toString(value.getTime()));
	}
}
