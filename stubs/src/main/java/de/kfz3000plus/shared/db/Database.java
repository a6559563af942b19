package de.kfz3000plus.shared.db;

import java.sql.Connection;
import java.sql.SQLException;

import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.utils.Sequencer;

/**
 * Stand-in for the shared library's database access (kfz3000plus shared), which no registry serves:
 * connections, srv_property values, sequencers and file servers of one database.
 */
public interface Database {

	Connection getConnection() throws SQLException;

	void closeResources(Object... resources);

	void commitAndCloseResources(Object... resources);

	void rollbackAndCloseResources(Object... resources);

	String getProperty(String module, String key) throws DatabaseException;

	String getProperty(String module, String key, String defaultValue) throws DatabaseException;

	void setProperty(String module, String key, String value) throws DatabaseException;

	void deleteProperty(String module, String key) throws DatabaseException;

	Sequencer getSequencer(String name);

	Sequencer getSequencer(String name, int startValue);

	int getNextSerial(String name) throws DatabaseException;

	DatabaseConfig getDatabaseConfig();

	DatabaseConfig getDatabaseConfig(String moduleName);

	DatabaseFileServer getFileServer();

	DatabaseFileServer getFileServer(String serviceName);
}
