package de.pridanex.core.db.file;

import de.kfz3000plus.shared.db.file.DatabaseFileContext;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.pridanex.core.ServerContext;
import de.pridanex.core.db.DatabaseEngine;

/**
 * The file servers of the core database; service "" (also for null) is the core's own.
 */
public class MyDatabaseFileContext extends DatabaseFileContext {

	public MyDatabaseFileContext(ServerContext serverContext, DatabaseEngine databaseEngine) {

		super(databaseEngine);
	}

	@Override
	public DatabaseFileServer getFileServer(String serviceName) {

		return super.getFileServer(serviceName == null ? "" : serviceName);
	}
}
