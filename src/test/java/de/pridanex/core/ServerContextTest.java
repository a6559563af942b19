/*
 * Tests ServerContext against temporary repositories built by TestRepository. It checks that
 * engines stop in the reverse of their start order and that an engine whose init failed is neither
 * started nor stopped. It also checks that server properties resolve in order (system property,
 * then stored value, then default), that listeners test configuration changes before they are
 * applied, and that the license contract stays inactive. Each test shuts its context down, most of
 * them in a finally block.
 */
package de.pridanex.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

import de.fernausoft.commons.config.Config;

import de.pridanex.core.config.ConfigurationChangeEntry.Result;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.ServerEngine;

class ServerContextTest {

	@Test
	void startAndShutdownInReverseOrderWithListenersTold() throws Exception {
		
		List<String> started = new ArrayList<>();
		List<String> stopped = new ArrayList<>();
		// Collects engine names from ServerContext's log: "Engine X: STARTED" goes to started,
		// "Engine X beendet: ..." goes to stopped. substring(7) drops "Engine " and the regex cuts
		// from the first colon or " beendet", so both lists hold bare names.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				String message = event.getRenderedMessage();
				if(message.matches("Engine .*(: STARTED| beendet: .*)")) {
					(message.contains(" beendet: ") ? stopped : started).add(message.substring(7).replaceAll(":.*| beendet.*", ""));
				}
			}
			public void close() { }
			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(ServerContext.class).addAppender(appender);
		ServerContext context = TestRepository.start(Map.of());
		List<String> told = new ArrayList<>();
		
		context.addServerContextListener(new ServerContextListener() {
			public void engineCreated(ServerEngine engine) { }
			public void serverStarted() { }
			// Records the cron engine's state when shutdown begins; "shutdown:STARTED" shows that
			// listeners are told before any engine stops.
			public void serverShutdownInitiating() {
				told.add("shutdown:" + context.getCronEngine().getEngineState());
			}
		});
		
		assertSame(context, ServerContext.getSingleInstance());
		assertTrue(context.getCronEngine().isRunning());
		// The execution flag reads 9 while the server runs and 1 after shutdown.
		assertEquals("9", context.getServerProperties().getProperty("server.execution-flag"));
		
		context.shutdown();
		
		Logger.getLogger(ServerContext.class).removeAppender(appender);
		// The reversed start order must equal the stop order; requiring more than one stopped
		// engine keeps the check from passing trivially.
		Collections.reverse(started);
		assertTrue(stopped.size() > 1);
		assertEquals(started, stopped);
		assertEquals(List.of("shutdown:STARTED"), told);
		assertEquals(EngineState.STOPPED, context.getCronEngine().getEngineState());
		assertEquals("1", context.getServerProperties().getProperty("server.execution-flag"));
	}

	@Test
	void engineWhoseInitFailedIsNeitherStartedNorShutDown() throws Exception {
		
		File repository = TestRepository.create(Map.of());
		Config serverProperties = new Config(new File(repository, "server.xml").getPath(), "Test");
		// A database port of 0 makes the database engine's init fail. The test expects that engine
		// and its DMS mirror not to start while cron still does, and shutdown not to mark the
		// database stopped.
		serverProperties.setProperty("db.port", "0");
		serverProperties.save();
		ServerContext context = ServerContext.start(repository);
		
		ServerEngine database = (ServerEngine) context.getDatabaseEngine();
		assertNotEquals(EngineState.STARTED, database.getEngineState());
		assertFalse(context.getDatabaseEngine().isDatabaseAvailable());
		assertNotEquals(EngineState.STARTED, context.getDatabaseEngine().getDmsMirrorEngine().getEngineState());
		assertEquals(EngineState.STARTED, context.getCronEngine().getEngineState());
		
		context.shutdown();
		assertNotEquals(EngineState.STOPPED, database.getEngineState());
	}

	@Test
	void serverPropertiesLookupOrderAndCompanyKeys() throws Exception {
		
		ServerContext context = TestRepository.start(Map.of());
		
		try {
			
			ServerProperties properties = context.getServerProperties();
			
			// The default applies before anything is stored.
			assertEquals("LocalCobolRuntime", properties.getProperty("cobol.engine"));
			properties.setProperty("cobol.engine", "Stored");
			assertEquals("Stored", properties.getProperty("cobol.engine"));
			
			// A "pridanex."-prefixed system property wins over the stored value; it is cleared at
			// once so it does not leak into later checks.
			System.setProperty("pridanex.cobol.engine", "Override");
			assertEquals("Override", properties.getProperty("cobol.engine"));
			System.clearProperty("pridanex.cobol.engine");
			
			// derivateServerSettings(7) replaces {company} with 7, so the value is stored under
			// company[7].x, and company 8 finds nothing.
			properties.derivateServerSettings(7).setProperty("company[{company}].x", "seven");
			assertEquals("seven", properties.getProperty("company[7].x"));
			assertEquals("seven", properties.derivateServerSettings(7).getProperty("company[{company}].x"));
			assertNull(properties.derivateServerSettings(8).getProperty("company[{company}].x"));
			assertEquals("fallback", properties.getProperty("missing.key", "fallback"));
			
			// A new ServerProperties reads "Stored" back, so the value outlives the instance that
			// set it.
			assertEquals("Stored", new ServerProperties(context).getProperty("cobol.engine"));
			assertTrue(new File(context.getRepositoryDir(), "server.xml").isFile());
			
		} finally {
			
			context.shutdown();
		}
	}

	@Test
	void configurationChangeTestErrorAndApply() throws Exception {
		
		ServerContext context = TestRepository.start(Map.of("mail.port", "25"));
		List<String> seen = new ArrayList<>();
		
		try {
			
			// Logs old>new:isTest, then marks the entry Error for a missing or negative port and
			// Ok otherwise.
			context.addConfigListener((event, isTest) -> {
				
				seen.add(event.getConfigurationChangeEntry("mail.port").getOldValue().getString() + ">"
						+ event.getConfigurationChangeEntry("mail.port").getNewValue().getInteger() + ":" + isTest);
				Integer port = event.getConfigurationChangeEntry("mail.port").getNewValue().getInteger();
				event.getConfigurationChangeEntry("mail.port").setTestResult(port == null || port < 0 ? Result.Error : Result.Ok);
			});
			
			// A test run reports Ok but leaves the stored port at 25.
			ConfigurationChangeEvent test = context.changeConfiguration(Map.of("mail.port", "587"), true);
			assertEquals(Result.Ok, test.getConfigurationChangeEntry("mail.port").getResult());
			assertEquals(25, context.getServerConfig().getInteger("mail.port"));
			
			// Applying calls the listener with isTest true first; -1 gets Error, so 25 stays.
			// "25x" reads as a null integer and also gets Error.
			context.changeConfiguration(Map.of("mail.port", "-1"), false);
			assertEquals(25, context.getServerConfig().getInteger("mail.port"));
			assertEquals(Result.Error, context.changeConfiguration(Map.of("mail.port", "25x"), false).getConfigurationChangeEntry("mail.port").getResult());
			
			context.changeConfiguration(Map.of("mail.port", "587"), false);
			assertEquals(587, context.getServerConfig().getInteger("mail.port"));
			// A failing apply stops after its test call, while a passing one is followed by the
			// real call. So -1 and null appear once each, and the final 587 appears with true and
			// then false.
			assertEquals(List.of("25>587:true", "25>-1:true", "25>null:true", "25>587:true", "25>587:false"), seen);
			
		} finally {
			
			context.shutdown();
		}
	}

	@Test
	void contractIsNeverActive() throws Exception {
		
		ServerContext context = TestRepository.start(Map.of());
		
		try {
			
			context.getServerProperties().setProperty("host.unique.id", "any-host");
			// Even with a host id set, the license engine reports no active contract.
			assertFalse(context.getLicenseEngine().isContractActive());
			
		} finally {
			
			context.shutdown();
		}
	}
}
