/*
 * Checks that CatchService starts and stops with the server and schedules its daily and delta cron
 * jobs once company 1 is enabled. It also checks the CSV files its exports write. startWithCatch
 * prepares a server with the DMS mirror filled and two records moved to current dates, and rows
 * splits an export file into fields. Each export test runs doDailyJob or doDeltaJob itself and
 * then reads the files under the transfer interfaces path.
 */
package de.pridanex.core.service.manufacturer.prof4net;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;

import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;

class CatchServiceTest {

	@Test
	void startsWithServerAndSchedulesJobsOfEnabledCompany() throws Exception {

		ServerContext context = TestRepository.start(Map.of("dms.path", TestRepository.copyDmsTree().getPath()));
		try {
			CatchService service = context.getService(CatchService.class);
			assertNotNull(service);
			// No company is enabled yet, so no daily job is scheduled.
			assertEquals(0, TestRepository.jobs(DailyCronJob.class).size());

			context.changeConfiguration("M107", Map.of("catch.export-time", "5", "company[1].catch.enabled", "true"), false);
			// The {company} placeholder in the key is filled with the company number passed first.
			assertTrue(service.getConfiguration().getBoolean(1, "company[{company}].catch.enabled"));
			assertEquals(1, TestRepository.jobs(DailyCronJob.class).size());
			assertEquals(1, TestRepository.jobs(DeltaCronJob.class).size());
		} finally {
			context.shutdown();
		}
		// After shutdown the service is gone and its delta job is no longer scheduled.
		assertNull(context.getService(CatchService.class));
		assertEquals(0, TestRepository.jobs(DeltaCronJob.class).size());
	}

	/** A running server whose mirror holds the stand-in DMS data, one appointment and one invoice made recent, Catch on for company 1. */
	static ServerContext startWithCatch() throws Exception {

		ServerContext context = TestRepository.start(Map.of("dms.path", TestRepository.copyDmsTree().getPath()));
		// the tests run the exports themselves; the delta job would fire every 5 minutes
		TestRepository.standby(context);
		// The mirror is filled first so that the two UPDATE statements find their rows.
		context.getDatabaseEngine().getDmsMirrorEngine().updateAll();
		try (Connection c = context.getDatabaseEngine().getConnection()) {
			// Appointment 3001 is moved to tomorrow and invoice 5001 to today.
			c.createStatement().executeUpdate("UPDATE mirror_appointment SET termin = NOW() + INTERVAL '1 DAY' WHERE id = 3001");
			c.createStatement().executeUpdate("UPDATE mirror_invoice_header SET datum = CURRENT_DATE WHERE nummer = 5001");
			c.commit();
		}
		context.changeConfiguration("M107", Map.of("catch.export-time", "5", "company[1].catch.enabled", "true"), false);
		return context;
	}

	static List<String[]> rows(Path file) throws Exception {

		// The limit -1 keeps trailing empty fields, so the column counts asserted below equal the
		// fields actually written; ISO-8859-1 is needed for umlauts such as in Müller to read
		// correctly.
		return Files.readAllLines(file, StandardCharsets.ISO_8859_1).stream().map(l -> l.split(";", -1)).collect(Collectors.toList());
	}

	@Test
	void dailyExportWritesCustomersVehiclesAppointmentsAndInvoices() throws Exception {

		ServerContext context = startWithCatch();
		try {
			context.getService(CatchService.class).doDailyJob();
			Path daily = context.getDmsEngine().getTransferInterfacesPath().resolve("catch/daily");

			List<String[]> kunden = rows(daily.resolve("kunden_firma_1.csv"));
			// The header row has 42 columns, and the data rows follow in customer number order.
			assertEquals(42, kunden.get(0).length);
			assertEquals("10001,10002", kunden.stream().skip(1).map(r -> r[0]).collect(Collectors.joining(",")));
			assertEquals("Müller", kunden.get(1)[5]);

			List<String[]> fahrzeuge = rows(daily.resolve("fahrzeuge_firma_1.csv"));
			assertEquals(63, fahrzeuge.get(0).length);
			// The file holds the header plus two vehicles.
			assertEquals(3, fahrzeuge.size());

			List<String[]> termine = rows(daily.resolve("termine_firma_1.csv"));
			// The file holds the header plus appointment 3001 alone, the one moved to tomorrow.
			assertEquals(2, termine.size());
			assertEquals("3001", termine.get(1)[0]);

			String rechnungen = Files.readString(daily.resolve("rechnungen_firma_1.csv"), StandardCharsets.ISO_8859_1);
			assertEquals(110, rechnungen.lines().findFirst().get().split(";", -1).length);
			assertTrue(rechnungen.contains("\n5001;HH-AB 123;10001;"), rechnungen);
			assertTrue(rechnungen.contains("Ölfilter"), rechnungen);
			// Invoice 5002 keeps its old date and is not exported.
			assertFalse(rechnungen.contains("5002;"), rechnungen);
			assertNotNull(context.getService(CatchService.class).getSettings().getDate("last-daily-export"));
		} finally {
			context.shutdown();
		}
	}

	@Test
	void invoicesOfCompanyWhoseExportWasSkippedComeWithItsNextExport() throws Exception {

		ServerContext context = startWithCatch();
		try {
			try (Connection c = context.getDatabaseEngine().getConnection()) {
				// Dated 30 days back, invoice 5001 can only arrive through the catch-up for the
				// skipped export.
				c.createStatement().executeUpdate("UPDATE mirror_invoice_header SET datum = CURRENT_DATE - 30 WHERE nummer = 5001");
				c.commit();
			}
			context.changeConfiguration("M107", Map.of("catch.export-time", "5", "company[1].catch.enabled", "true", "company[2].catch.enabled", "true"), false);
			// company 1's previous invoice file is not yet collected, company 2 exports its invoices
			Path rechnungen = context.getDmsEngine().getTransferInterfacesPath().resolve("catch/daily/rechnungen_firma_1.csv");
			Files.createDirectories(rechnungen.getParent());
			// The file exists during the first run and is deleted before the second, whose output
			// must then contain invoice 5001.
			Files.writeString(rechnungen, "");
			context.getService(CatchService.class).doDailyJob();
			Files.delete(rechnungen);
			context.getService(CatchService.class).doDailyJob();

			assertTrue(Files.readString(rechnungen, StandardCharsets.ISO_8859_1).contains("\n5001;"));
		} finally {
			context.shutdown();
		}
	}

	@Test
	void dailyExportWritesTradePricesOfVehicleWithArt4() throws Exception {

		ServerContext context = startWithCatch();
		try {
			// the sales vehicle becomes art 4 (price is gross, tax only on the margin over the purchase price)
			Path fahrzeuge = context.getDmsEngine().getBasePath().resolve("daten/fahrzeuge-1.json");
			// Changes art 1 to 4, adds a purchase price of 10000, lowers the price from 18990 to
			// 11900 and sets the timestamp to now; updateAll then carries the change into the
			// mirror.
			Files.writeString(fahrzeuge, Files.readString(fahrzeuge).replace("\"ngwaArt\": \"1\"", "\"ngwaArt\": \"4\", \"einkaufspreis\": 10000.0")
					.replace("18990.0", "11900.0").replace("2023-03-01 11:00:00", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
			context.getDatabaseEngine().getDmsMirrorEngine().updateAll();
			context.getService(CatchService.class).doDailyJob();

			String[] polo = rows(context.getDmsEngine().getTransferInterfacesPath().resolve("catch/daily/fahrzeuge_firma_1.csv")).get(2);
			// Fields 56 to 61 hold the values checked here, and commas become points so the check
			// does not depend on the decimal separator; 10303.36 is 10000 plus 303.36, the 19
			// percent tax contained in the 1900 margin.
			assertEquals("4;10000.00;10303.36;11900.00;false;N-4711", String.join(";", List.of(polo).subList(56, 62)).replace(',', '.'));
		} finally {
			context.shutdown();
		}
	}

	@Test
	void deltaExportWritesOnlyRecordsChangedSinceLastExport() throws Exception {

		ServerContext context = startWithCatch();
		try {
			CatchService service = context.getService(CatchService.class);
			service.doDailyJob();
			try (Connection c = context.getDatabaseEngine().getConnection()) {
				// Set one minute ahead so the change is later than the daily export just run.
				c.createStatement().executeUpdate("UPDATE mirror_customer SET letzte_aenderung_am = NOW() + INTERVAL '1 MINUTE' WHERE kdnr = 10002");
				c.commit();
			}
			service.doDeltaJob();

			Path delta = context.getDmsEngine().getTransferInterfacesPath().resolve("catch/delta");
			List<Path> files;
			try (Stream<Path> list = Files.list(delta)) {
				files = list.collect(Collectors.toList());
			}
			// Only the customers file is expected, one delta file in total.
			assertEquals(1, files.size(), files.toString());
			assertTrue(files.get(0).getFileName().toString().matches("kunden_firma_1_\\d{14}\\.csv"));
			List<String[]> kunden = rows(files.get(0));
			// The file holds the header plus the one changed customer.
			assertEquals(2, kunden.size());
			assertEquals("10002", kunden.get(1)[0]);
		} finally {
			context.shutdown();
		}
	}
}
