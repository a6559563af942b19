/*
 * Exercises administration of the database engine. Configuration changes are validated, and a
 * change passed with the second argument true reports RestartRequired without touching the running
 * database. The same mirror change passed with false drops the mirror tables and stops the mirror
 * engine. The backup job writes one SQL dump. Managed mode run as root fails before any data
 * directory is created.
 */
package de.pridanex.core.db;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import org.junit.jupiter.api.Test;

import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;
import de.pridanex.core.config.ConfigurationChangeEntry.Result;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.engine.EngineState;

class DatabaseEngineAdminTest {

	/**
	 * Counts the tables whose name matches the mirror_ pattern; it is used as a before/after
	 * measure of the mirror schema.
	 */
	private static int mirrorTables(DatabaseEngine engine) throws Exception {

		try (Connection c = engine.getConnection();
				ResultSet rs = c.createStatement().executeQuery("SELECT count(*) FROM information_schema.tables WHERE table_name LIKE 'mirror_%'")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void configurationChanges() throws Exception {

		ServerContext context = TestRepository.start(Map.of("db.managed.port", "5474"));
		// The socket stays open for the whole block, so its port is occupied and switching the
		// managed database to it must be reported as Error.
		try (ServerSocket taken = new ServerSocket(0)) {
			DatabaseEngine engine = context.getDatabaseEngine();
			ConfigurationChangeEvent event = context.changeConfiguration(Map.of("db.managed.port", "" + taken.getLocalPort()), true);
			assertEquals(Result.Error, event.getConfigurationChangeEntry("db.managed.port").getResult());
			int free;
			// Opening and closing a socket on port 0 yields a port that is free at that moment for
			// the RestartRequired case.
			try (ServerSocket s = new ServerSocket(0)) {
				free = s.getLocalPort();
			}
			assertEquals(Result.RestartRequired, context.changeConfiguration(Map.of("db.managed.port", "" + free), true).getConfigurationChangeEntry("db.managed.port").getResult());
			assertEquals(11, mirrorTables(engine));
			// With true the change is only reported: the 11 mirror tables still exist afterwards.
			assertEquals(Result.RestartRequired, context.changeConfiguration(Map.of("db.mirrorengine.enabled", "false"), true).getConfigurationChangeEntry("db.mirrorengine.enabled").getResult());
			assertEquals(11, mirrorTables(engine));
			// With false the change is applied. The mirror tables are dropped, the mirror engine
			// is stopped and its stored mirror.db_version property is removed.
			context.changeConfiguration(Map.of("db.mirrorengine.enabled", "false"), false);
			assertEquals(0, mirrorTables(engine));
			assertEquals(EngineState.STOPPED, engine.getDmsMirrorEngine().getEngineState());
			assertNull(engine.getProperty("", "mirror.db_version"));
		} finally {
			context.shutdown();
		}
	}

	@Test
	void backupJobDumpsDatabase() throws Exception {

		ServerContext context = TestRepository.start(Map.of());
		try {
			// The job is run directly with a null Quartz context; it finds the running server on
			// its own and writes into backup/db.
			new DatabaseBackupJob().execute(null);
			File[] dumps = new File(context.getRepositoryDir(), "backup/db").listFiles();
			assertEquals(1, dumps.length);
			assertTrue(Files.readString(dumps[0].toPath()).contains("CREATE TABLE public.srv_property"));
		} finally {
			context.shutdown();
		}
	}

	@Test
	void managedModeRefusesToRunAsRoot() throws Exception {

		// Only meaningful when the test itself runs as root, because the message checked comes
		// from initdb refusing root; otherwise the test is skipped.
		assumeTrue("root".equals(System.getProperty("user.name")));
		File tree = TestRepository.copyDmsTree();
		Path binaries = tree.toPath().resolve("bin/db/postgres");
		Files.createDirectories(binaries);
		// Provides a version-15.0 binary directory under the copied tree by linking to the system
		// PostgreSQL 15 installation.
		Files.createSymbolicLink(binaries.resolve("15.0"), Path.of("/usr/lib/postgresql/15"));
		ServerContext context = TestRepository.start(Map.of("dms.path", tree.getPath(), "db.managed.port", "5474", "db.managed.max-connections", "20"));
		try {
			context.getServerProperties().setProperty("db.managed", "true");
			// A fresh engine is built after db.managed is switched on so that initEngine takes the
			// managed path. The context's own engine was started with the earlier settings.
			DefaultDatabaseEngine engine = new DefaultDatabaseEngine(context);
			Exception e = assertThrows(Exception.class, engine::initEngine);
			assertTrue(e.getMessage().contains("initdb: error: cannot be run as root"), e.getMessage());
			assertNotEquals(EngineState.INITIALIZED, engine.getEngineState());
			// A failed initdb must not leave a partly created data directory.
			assertFalse(Files.exists(tree.toPath().resolve("daten/db/postgres/15")));
		} finally {
			context.shutdown();
		}
	}
}
