/*
 * String settings of one service, plain or scoped to a company, plus dates under plain keys.
 */
package de.pridanex.core.config;

import java.util.Date;

/**
 * Settings of a service, per company.
 */
public interface PersistenceConfiguration {

	String getString(int company, String key);

	void setString(int company, String key, String value);

	/**
	 * Removes the company's value of the key.
	 */
	void delete(int company, String key);

	String getString(String key);

	void setString(String key, String value);

	Date getDate(String key);

	Date getDate(String key, Date defaultValue);

	void setDate(String key, Date value);
}
