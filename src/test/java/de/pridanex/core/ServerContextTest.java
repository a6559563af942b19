package de.pridanex.core;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import de.pridanex.core.config.ConfigurationChangeEntry.Result;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.ServerEngine;

class ServerContextTest {

	@Test
	void startAndShutdownInReverseOrderWithListenersTold() throws Exception {
		
		ServerContext context = TestRepository.start(Map.of());
		List<String> told = new ArrayList<>();
		
		context.addServerContextListener(new ServerContextListener() {
			public void engineCreated(ServerEngine engine) { }
			public void serverStarted() { }
			public void serverShutdownInitiating() {
				told.add("shutdown:" + context.getCronEngine().getEngineState());
			}
		});
		
		assertSame(context, ServerContext.getSingleInstance());
		assertTrue(context.getCronEngine().isRunning());
		assertEquals("9", context.getServerProperties().getProperty("server.execution-flag"));
		
		context.shutdown();
		
		assertEquals(List.of("shutdown:STARTED"), told);
		assertEquals(EngineState.STOPPED, context.getCronEngine().getEngineState());
		assertEquals("1", context.getServerProperties().getProperty("server.execution-flag"));
	}

	@Test
	void serverPropertiesLookupOrderAndCompanyKeys() throws Exception {
		
		ServerContext context = TestRepository.start(Map.of());
		
		try {
			
			ServerProperties properties = context.getServerProperties();
			
			assertEquals("LocalCobolRuntime", properties.getProperty("cobol.engine"));
			properties.setProperty("cobol.engine", "Stored");
			assertEquals("Stored", properties.getProperty("cobol.engine"));
			
			System.setProperty("pridanex.cobol.engine", "Override");
			assertEquals("Override", properties.getProperty("cobol.engine"));
			System.clearProperty("pridanex.cobol.engine");
			
			properties.derivateServerSettings(7).setProperty("company[{company}].x", "seven");
			assertEquals("seven", properties.getProperty("company[7].x"));
			assertEquals("seven", properties.derivateServerSettings(7).getProperty("company[{company}].x"));
			assertNull(properties.derivateServerSettings(8).getProperty("company[{company}].x"));
			assertEquals("fallback", properties.getProperty("missing.key", "fallback"));
			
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
			
			context.addConfigListener((event, isTest) -> {
				
				seen.add(event.getConfigurationChangeEntry("mail.port").getOldValue().getString() + ">"
						+ event.getConfigurationChangeEntry("mail.port").getNewValue().getInteger() + ":" + isTest);
				event.getConfigurationChangeEntry("mail.port").setTestResult(
						event.getConfigurationChangeEntry("mail.port").getNewValue().getInteger() < 0 ? Result.Error : Result.Ok);
			});
			
			ConfigurationChangeEvent test = context.changeConfiguration(Map.of("mail.port", "587"), true);
			assertEquals(Result.Ok, test.getConfigurationChangeEntry("mail.port").getResult());
			assertEquals(25, context.getServerConfig().getInteger("mail.port"));
			
			context.changeConfiguration(Map.of("mail.port", "-1"), false);
			assertEquals(25, context.getServerConfig().getInteger("mail.port"));
			
			context.changeConfiguration(Map.of("mail.port", "587"), false);
			assertEquals(587, context.getServerConfig().getInteger("mail.port"));
			assertEquals(List.of("25>587:true", "25>-1:false", "25>587:false"), seen);
			
		} finally {
			
			context.shutdown();
		}
	}

	@Test
	void contractIsNeverActive() throws Exception {
		
		ServerContext context = TestRepository.start(Map.of());
		
		try {
			
			context.getServerProperties().setProperty("host.unique.id", "any-host");
			assertFalse(context.getLicenseEngine().isContractActive());
			
		} finally {
			
			context.shutdown();
		}
	}
}
