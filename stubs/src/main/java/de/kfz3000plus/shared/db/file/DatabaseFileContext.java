package de.kfz3000plus.shared.db.file;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.kfz3000plus.shared.db.Database;

/**
 * Stand-in for the shared library's file store (kfz3000plus shared), which no registry serves. Files live
 * in the table srv_file of the database; each service id has its own file server.
 */
public class DatabaseFileContext {

	private final Database database;
	private final Map<String, DatabaseFileServer> servers = new ConcurrentHashMap<>();

	public DatabaseFileContext(Database database) {

		this.database = database;
	}

	public DatabaseFileServer getFileServer(String serviceName) {

		return servers.computeIfAbsent(serviceName, s -> new DatabaseFileServer(database, s));
	}
}
