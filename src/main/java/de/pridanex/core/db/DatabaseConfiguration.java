/*
 * Mutable holder in which only managed is fixed at construction; every other field is null until
 * its setter runs. DatabaseBackupJob reads host, port, user, pass and database from it to call
 * pg_dump.
 */
package de.pridanex.core.db;

import de.pridanex.api.db.DatabaseDialect;

/**
 * Connection settings of the database in use: the managed PostgreSQL or the external server of server.xml.
 */
public class DatabaseConfiguration {

	/**
	 * Cannot change once the object is built.
	 */
	private final boolean managed;
	/**
	 * DatabaseBackupJob removes any "//" from this before use.
	 */
	private String host;
	/**
	 * Kept as a string and passed unchanged to the -p option of pg_dump.
	 */
	private String port;
	private String user;
	/**
	 * May be null; DatabaseBackupJob then sets an empty PGPASSWORD.
	 */
	private String pass;
	private String database;
	private String driverClass;
	private String driverUrl;
	/**
	 * Stored and returned unchanged; nothing here derives it from the driver settings.
	 */
	private DatabaseDialect databaseDialect;

	public DatabaseConfiguration(boolean managed) {

		this.managed = managed;
	}

	public boolean isManaged() {
		return managed;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getDriverClass() {
		return driverClass;
	}

	public void setDriverClass(String driverClass) {
		this.driverClass = driverClass;
	}

	public String getDriverUrl() {
		return driverUrl;
	}

	public void setDriverUrl(String driverUrl) {
		this.driverUrl = driverUrl;
	}

	public DatabaseDialect getDatabaseDialect() {
		return databaseDialect;
	}

	public void setDatabaseDialect(DatabaseDialect databaseDialect) {
		this.databaseDialect = databaseDialect;
	}
}
