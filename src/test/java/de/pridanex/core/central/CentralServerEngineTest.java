/*
 * Checks a server started from the test repository with no extra settings. Its central server
 * engine runs but no data reaches the central server. A loopback servlet stands in as the central
 * server and records every request URI. Both request paths are rejected with the same exception
 * message. Status and log output leave no files behind. The received list is asserted only after
 * shutdown, so anything sent during shutdown is also caught. A second test checks that the
 * early-daily core status report carries the Java version but not the value of a password system
 * property.
 */
package de.pridanex.core.central;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import de.pridanex.api.license.LicenseException;
import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;
import de.pridanex.core.log.CentralServerLogAppender;
import de.pridanex.core.statics.Environment;
import de.pridanex.core.status.StatusEngineImpl;
import de.pridanex.api.status.StatusAppender;
import de.pridanex.core.status.appender.CoreAppender;

class CentralServerEngineTest {

	@Test
	void withoutContractNothingConnectsIsSentCollectedOrShipped() throws Exception {
		
		ServerContext context = TestRepository.start(Map.of());
		File repository = context.getRepositoryDir();
		// The servlet runs on the HTTP engine's request threads while the test thread reads the
		// list, so a thread-safe list is used.
		List<String> received = new CopyOnWriteArrayList<>();
		
		try {
			
			// A central server on loopback, reached through the setting: it must see no request
			context.getServerProperties().setProperty(Environment.CENTRAL_SERVER_URL,
					"http://127.0.0.1:" + context.getServerProperties().getProperty(Environment.HTTP_SERVER_ENGINE_PORTS));
			context.getHttpServerEngine().addServlet(new HttpServlet() {
				
				@Override
				protected void service(HttpServletRequest req, HttpServletResponse resp) {
					
					received.add(req.getRequestURI());
				}
			}, "/generic-receiver");
			
			CentralServerEngine central = context.getCentralServerEngine();
			assertTrue(central.isRunning());
			// No live thread named WebSocketConnector means the websocket connection was never
			// opened.
			assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("WebSocketConnector")));
			
			// The call with a timestamp argument goes through the websocket path and fails with
			// LicenseException. The plain call goes through HTTP and fails with
			// CentralServerException. Both carry the same message.
			LicenseException websocketPath = assertThrows(LicenseException.class,
					() -> central.genericRequest("CustomerLogs", "pushLogs", ZonedDateTime.now(), new JSONObject()));
			CentralServerException httpPath = assertThrows(CentralServerException.class,
					() -> central.genericRequest("PridaNexService", "sendPowerState", new JSONObject()));
			assertEquals("Lizenz abgelaufen oder ungültig", websocketPath.getMessage());
			assertEquals(websocketPath.getMessage(), httpPath.getMessage());
			
			// A power-state message and a manual run of the collect job are the two ways status
			// updates get queued. An empty status-updates directory shows neither left anything to
			// ship.
			context.getStatusEngine().sendPowerstate(Environment.SERVER_EXECUTION_FLAG$RUNNING);
			new StatusEngineImpl.CollectStatusJob().execute(null);
			assertEquals(0, new File(repository, "work/de.pridanex.core/status-updates").list().length);
			
			// The central log appender is attached, yet the warning logged below must not produce
			// a request or a saved-log file.
			assertTrue(Collections.list(Logger.getRootLogger().getAllAppenders()).stream().anyMatch(a -> a instanceof CentralServerLogAppender));
			Logger.getLogger(getClass()).warn("Diese Zeile wird nicht an die Zentrale übermittelt");
			
		} finally {
			
			context.shutdown();
		}
		
		// Checked after shutdown so that requests sent while stopping would also show up here.
		assertEquals(List.of(), received);
		// Lines still queued at shutdown would be saved for the next start
		assertFalse(new File(repository, "saved_logs.tmp").exists());
	}

	@Test
	void dailyCoreReportLeavesOutSecretValues() throws Exception {
		
		ServerContext context = TestRepository.start(Map.of());
		// Set before pulling the report so the property is present among the system properties the
		// appender reads. It is cleared in the finally block so it cannot leak into other tests.
		System.setProperty("pridanex.sftp.password", "geheim");
		
		try {
			
			JSONObject properties = new CoreAppender(context).pullStatus(StatusAppender.Interval.EarlyDaily).getJSONObject("properties");
			assertEquals(System.getProperty("java.version"), properties.getString("java.version"));
			assertFalse(properties.toString().contains("geheim"));
			
		} finally {
			
			System.clearProperty("pridanex.sftp.password");
			context.shutdown();
		}
	}
}
