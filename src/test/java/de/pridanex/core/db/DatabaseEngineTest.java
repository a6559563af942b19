/*
 * Checks the core database engine. Schemas are created on first start and reused on a second start
 * against the same database. Properties and sequences persist across restarts. Shutdown closes the
 * connection pool. A country lookup leaves an open Hibernate transaction active. Property scopes,
 * scoped file servers and SQL resource loading are also covered.
 */
package de.pridanex.core.db;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

import de.kfz3000plus.shared.db.file.DatabaseFile;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.db.file.metadata.Metadata;
import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;
import de.pridanex.core.engine.EngineState;

class DatabaseEngineTest {

	@Test
	void startSetsUpSchemasOnceAndStopClosesPool() throws Exception {

		// Both server contexts below use this one database, so the second start finds schemas and
		// data already in place.
		String db = TestRepository.createDatabase();
		ServerContext context = ServerContext.start(TestRepository.create(Map.of(), db));
		int first;
		try {
			DatabaseEngine engine = context.getDatabaseEngine();
			assertEquals(EngineState.STARTED, ((DefaultDatabaseEngine) engine).getEngineState());
			// Expected schema versions after setup: tables at 32 and the mirror schema at 21.
			assertEquals(32, engine.getTablesVersion());
			assertEquals(21, engine.getDatabaseConfig().getInteger("mirror.db_version", 0));
			assertEquals("DEU", engine.findCountryByISOCode("DE").getIso31661Alpha3());
			engine.setProperty("test", "marker", "1");
			// nextSequence and getNextSerial draw from the same counter. If nextSequence returns
			// 5, getNextSerial must return 6.
			first = engine.getSequencer("test").nextSequence();
			assertEquals(first + 1, engine.getNextSerial("test"));
		} finally {
			context.shutdown();
		}
		// The engine object outlives the context, but its pool is closed, so asking it for a
		// connection throws.
		assertThrows(SQLException.class, () -> context.getDatabaseEngine().getConnection());
		ServerContext second = ServerContext.start(TestRepository.create(Map.of(), db));
		try {
			DatabaseEngine engine = second.getDatabaseEngine();
			assertEquals(EngineState.STARTED, ((DefaultDatabaseEngine) engine).getEngineState());
			assertEquals("1", engine.getProperty("test", "marker"));
			// The values first and first + 1 were used before the restart, so the persisted
			// counter continues at first + 2.
			assertEquals(first + 2, engine.getSequencer("test").nextSequence());
		} finally {
			second.shutdown();
		}
	}

	@Test
	void countryLookupInsideAnOpenTransaction() throws Exception {

		ServerContext context = TestRepository.start(Map.of());
		try {
			DatabaseEngine engine = context.getDatabaseEngine();
			Session session = engine.getHibernateSession();
			// The lookup runs while the caller's transaction is open; it must neither commit nor
			// end it, which the isActive check confirms.
			session.beginTransaction();
			assertEquals("DEU", engine.findCountryByISOCode("DE").getIso31661Alpha3());
			assertTrue(session.getTransaction().isActive());
			session.getTransaction().commit();
		} finally {
			context.shutdown();
		}
	}

	@Test
	void propertiesFilesAndSqlResources() throws Exception {

		ServerContext context = TestRepository.start(Map.of());
		try {
			DatabaseEngine engine = context.getDatabaseEngine();
			// A null scope and an empty scope address the same key. v2 written under "" replaces
			// v1 written under null, and deleting under null removes it, so the default "none" is
			// returned.
			engine.setProperty(null, "k", "v1");
			engine.setProperty("", "k", "v2");
			assertEquals("v2", engine.getProperty("", "k"));
			engine.deleteProperty(null, "k");
			assertEquals("none", engine.getProperty(null, "k", "none"));

			DatabaseFileServer service = engine.getFileServer("toyota");
			DatabaseFile stored = service.createDatabaseFileBuilder().from("<a>ä</a>").setName("a.xml").setCompanyCode(2).enableCompression(true)
					.withMetadata(service.createMetadataBuilder().setDirection(Metadata.Direction.Outgoing).isTraceFile().addTag("T1").build()).build();
			// Files are bound to the file server name they were stored under; the default file
			// server cannot load a file stored through the toyota server.
			assertThrows(Exception.class, () -> engine.getFileServer().loadFile(stored.getId()));
			DatabaseFile loaded = service.loadFile(stored.getId());
			Path out = Files.createTempFile("db", ".xml");
			loaded.downloadToFile(out);
			// The content survives compression and is read back unchanged, including the non-ASCII
			// character.
			assertEquals("<a>ä</a>", Files.readString(out));
			assertEquals("a.xml", loaded.getName());
			try (Connection c = engine.getConnection();
					PreparedStatement statement = c.prepareStatement("SELECT direction, trace_file, tags, company FROM srv_file WHERE id = ?")) {
				statement.setInt(1, stored.getId());
				ResultSet rs = statement.executeQuery();
				assertTrue(rs.next());
				// The metadata builder's direction, trace flag, tag and the company code end up in
				// their own srv_file columns.
				assertEquals("Outgoing|true|T1|2", rs.getString(1) + "|" + rs.getBoolean(2) + "|" + rs.getString(3) + "|" + rs.getInt(4));
			}

			String setup = engine.loadSQLStatement("/tables/setup.sql");
			// Loading a resource also replaces its {tbl: placeholders, so none remain in the
			// returned SQL.
			assertTrue(setup.contains("CREATE TABLE public.srv_property") && !setup.contains("{tbl:"));
			// An unknown statement name and a missing resource fail differently: SQLException
			// naming 'nothing' versus FileNotFoundException.
			assertTrue(assertThrows(SQLException.class, () -> engine.loadSQLStatement("test/unknown")).getMessage().contains("'nothing'"));
			assertThrows(FileNotFoundException.class, () -> engine.loadSQLStatement("test/missing"));
		} finally {
			context.shutdown();
		}
	}
}
