/*
 * Runs the EFA export of ToyotaService against an EFAUploadServer started per test on a free port
 * with its own key store, which the JVM trusts through the javax.net.ssl properties. export fires
 * the scheduled EFACronJob and waits for it to end, and received polls the server's directory for
 * CSV files. settings gives direct access to the per-company last-export and halt times that the
 * tests set and check. Further actions are sent to the service as generic messages.
 */
package de.pridanex.core.service.manufacturer.toyota.efa;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.matchers.KeyMatcher;
import org.quartz.listeners.JobListenerSupport;

import de.pridanex.api.spool.Spooler;
import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;
import de.pridanex.core.config.PersistenceConfiguration;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.core.service.manufacturer.toyota.ToyotaService;
import de.pridanex.stubs.toyota.EFAUploadServer;
import de.lanvotix.generic.GenericRequest;

class EFAContextTest {

	/**
	 * Key templates; {company} is filled with the company number passed to settings.
	 */
	private static final String LAST_EXPORT = "company[{company}].efa.last-export-time";
	private static final String HALT = "company[{company}].efa.failure-export-data-time";

	private EFAUploadServer server;
	private ServerContext context;
	private PersistenceConfiguration settings;

	@BeforeEach
	void start() throws Exception {

		// Port 0 lets the server take a free port; it accepts haendler with geheim, the login
		// configured below.
		server = new EFAUploadServer(0, Files.createTempDirectory("efa"), "haendler", "geheim");
		server.start();
		// The upload goes over TLS, so the trust store is pointed at the server's key store; stop
		// clears both properties again.
		System.setProperty("javax.net.ssl.trustStore", server.getKeyStore().toString());
		System.setProperty("javax.net.ssl.trustStorePassword", EFAUploadServer.KEYSTORE_PASSWORD);
		context = TestRepository.start(Map.of("dms.path", TestRepository.copyDmsTree().getPath()));
		// The URL is set before the configuration change that enables company 1.
		context.getServerProperties().setProperty("toyota.efa.upload-url", server.getUrl());
		context.changeConfiguration("M044", Map.of("company[1].efa.enabled", "true", "company[1].efa.login", "haendler", "company[1].efa.password", "geheim"), false);
		settings = context.getService(ToyotaService.class).getSettings();
	}

	@AfterEach
	void stop() throws Exception {

		context.shutdown();
		server.stop();
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
	}

	/** Fires the service's cron job now, as the scheduler does on weekdays at 22:00, and waits for its end. */
	private void export() throws Exception {

		// Only the first scheduled EFACronJob is fired; if none is scheduled, the loop body never
		// runs and the test fails.
		for (Map.Entry<JobKey, Scheduler> job : TestRepository.jobs(EFACronJob.class).entrySet()) {
			CountDownLatch done = new CountDownLatch(1);
			// The listener is added before the trigger so the job's end cannot be missed, and the
			// matcher limits it to this job key.
			job.getValue().getListenerManager().addJobListener(new JobListenerSupport() {
				@Override
				public String getName() {
					return "EFAContextTest";
				}

				@Override
				public void jobWasExecuted(JobExecutionContext execution, JobExecutionException e) {
					done.countDown();
				}
			}, KeyMatcher.keyEquals(job.getKey()));
			job.getValue().triggerJob(job.getKey());
			// Waits at most 60 seconds for the job to finish.
			assertTrue(done.await(60, TimeUnit.SECONDS));
			return;
		}
		fail("Kein EFACronJob eingeplant");
	}

	/** The files the upload server received, by name, once count have arrived. */
	private Map<String, String> received(int count) throws Exception {

		// Polls up to 200 times every 100 ms, about 20 seconds, and returns as soon as at least
		// count CSV files are present, keyed by file name.
		for (int i = 0; i < 200; i++) {
			try (Stream<Path> files = Files.list(server.getDirectory())) {
				Map<String, String> csv = files.filter(f -> f.toString().endsWith(".csv")).collect(Collectors.toMap(f -> f.getFileName().toString(), f -> {
					try {
						return Files.readString(f, StandardCharsets.ISO_8859_1);
					} catch (java.io.IOException e) {
						// Wrapped because the lambda cannot throw the checked IOException.
						throw new java.io.UncheckedIOException(e);
					}
				}));
				if (csv.size() >= count) {
					return csv;
				}
			}
			Thread.sleep(100);
		}
		fail("Upload-Server hat keine " + count + " Dateien erhalten");
		return null;
	}

	@Test
	void deltaExportUploadsInvoicesAndUploadErrorHaltsCompany() throws Exception {

		// Exports invoices since 2023-01-01; the uploaded file name starts with that date.
		settings.setString(1, LAST_EXPORT, "2023-01-01 00:00:00");
		export();
		String csv = received(1).get("2023.01.01_51234evita.csv");
		assertEquals("51234;90001;WVWZZZ1JZXW000001;HH-AB 123;45210;15.02.2023;A;;Inspektion;1.00;450.00\r\n"
				+ "51234;90001;WVWZZZ1JZXW000001;HH-AB 123;45210;15.02.2023;T;03C115561H;Ölfilter;1.00;18.50\r\n", csv);
		// A successful export moves the last-export time forward.
		assertNotEquals("2023-01-01 00:00:00", settings.getString(1, LAST_EXPORT));

		// the XFER server refuses the login: the company is halted at the export's start time
		context.changeConfiguration("M044", Map.of("company[1].efa.password", "falsch"), false);
		settings.setString(1, LAST_EXPORT, "2023-02-01 00:00:00");
		export();
		// The halt time is written after the job itself, so it is polled for up to 10 seconds.
		for (int i = 0; i < 100 && settings.getString(1, HALT) == null; i++) {
			Thread.sleep(100);
		}
		// The company is halted at the last-export time the failed run started from.
		assertEquals("2023-02-01 00:00:00", settings.getString(1, HALT));
		settings.setString(1, LAST_EXPORT, "2023-01-01 00:00:00");
		export();
		// A halted company is not exported, so its last-export time stays as set.
		assertEquals("2023-01-01 00:00:00", settings.getString(1, LAST_EXPORT));
	}

	@Test
	void receiverExportsFromDateAndSplitsLargeUploads() throws Exception {

		settings.setString(1, HALT, "2023-02-01 00:00:00");
		// A datetime that is not in yyyyMMddHHmmss form is refused, and the message names the
		// expected pattern.
		ServiceException e = assertThrows(ServiceException.class, () -> context.getGenericMessageReceiverContext()
				.fireGenericServerMessage(null, null, new GenericRequest("Toyota::EFA", "doExportFromDate").put("company", 1).put("datetime", "2023-01-01")));
		assertTrue(e.getMessage().contains("yyyyMMddHHmmss"));
		context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null,
				new GenericRequest("Toyota::EFA", "doExportFromDate").put("company", 1).put("datetime", "20230201000000"));
		assertTrue(received(1).containsKey("2023.02.01_51234evita.csv"));
		// An export started manually from a date clears the halt.
		assertNull(settings.getString(1, HALT));

		// 600 KiB over five invoice dates: cut at the first date change after 400 KiB
		StringBuilder big = new StringBuilder();
		for (int day = 1; day <= 5; day++) {
			// Each line is 113 characters long: customer 9 plus the day, the date 0d.03.2023 and
			// 60 x as filler.
			String line = "51234;9" + day + ";VIN;KZ;1;0" + day + ".03.2023;T;4711;Teil;1.00;1.00;" + "x".repeat(60) + "\r\n";
			// About 120 KiB per day, 1088 lines or 122944 characters; four days make 491776
			// characters, passing 409600 (400 KiB) during day 4, so the cut falls at the change to
			// day 5.
			for (int size = 0; size < 120 * 1024; size += line.length()) {
				big.append(line);
			}
		}
		context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, new GenericRequest("Toyota::EFA", "uploadFile")
				.put("company-code", 1).put("file-data", Base64.getEncoder().encodeToString(big.toString().getBytes(StandardCharsets.ISO_8859_1))));
		// Three files are expected: the earlier 2023.02.01 upload plus the two parts.
		Map<String, String> files = received(3);
		// Nothing is lost or repeated by the split, and day 5's lines open the second part.
		assertEquals(big.length(), files.get("2023-03-04_51234evita.csv").length() + files.get("2023-03-05_51234evita.csv").length());
		assertTrue(files.get("2023-03-05_51234evita.csv").startsWith("51234;95;"));
	}

	@Test
	void failedTransportKeepsFileQueuedForRetry() throws Exception {

		// With the server down, the transport fails.
		server.stop();
		Spooler spooler = context.getSpoolerEngine().createSpooler("M044_EFA");
		context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, new GenericRequest("Toyota::EFA", "uploadFile")
				.put("company-code", 1).put("file-data", Base64.getEncoder().encodeToString("51234;1;VIN;KZ;1;01.03.2023;T\r\n".getBytes())));
		Thread.sleep(3000);
		// After waiting, the file is still in the M044_EFA spooler, kept for a later attempt.
		assertEquals(1, spooler.size());
		// An unknown method name is refused with ServiceException.
		assertThrows(ServiceException.class, () -> context.getGenericMessageReceiverContext()
				.fireGenericServerMessage(null, null, new GenericRequest("Toyota::EFA", "unbekannt")));
	}
}
