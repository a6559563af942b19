package de.kfz3000plus.shared.db;

import java.util.Date;

/**
 * Stand-in for the shared library's per-module settings (kfz3000plus shared), which no registry serves.
 * Values are srv_property rows of the module; "{company}" in a key is replaced by the company number.
 * Database errors are thrown as IllegalStateException, as the callers catch none.
 */
public class DatabaseConfig {

	private final Database database;
	private final String module;

	public DatabaseConfig(Database database, String module) {

		this.database = database;
		this.module = module;
	}

	public String getString(String key) {

		try {
			return database.getProperty(module, key);
		} catch (DatabaseException e) {
			throw new IllegalStateException(e);
		}
	}

	public void setString(String key, String value) {

		try {
			database.setProperty(module, key, value);
		} catch (DatabaseException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getInteger(String key, int defaultValue) {

		String value = getString(key);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	public Date getDate(int company, String key) {

		String value = getString(companyKey(company, key));
		return value == null ? null : new Date(Long.parseLong(value));
	}

	public void setDate(int company, String key, Date date) {

		setString(companyKey(company, key), date == null ? null : Long.toString(date.getTime()));
	}

	public void delete(int company, String key) {

		try {
			database.deleteProperty(module, companyKey(company, key));
		} catch (DatabaseException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String companyKey(int company, String key) {

		return key.replace("{company}", Integer.toString(company));
	}
}
