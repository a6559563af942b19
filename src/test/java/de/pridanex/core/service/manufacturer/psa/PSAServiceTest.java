/*
 * Tests PSAService in three areas. It checks the folders configured per company and brand, and it
 * checks PSABoxSoftJob moving received delivery notes and master data into the DMS transfer
 * folders. It also checks the speeder export jobs writing report files into the send folder.
 * startWithPsa points company 1 at a temporary send/receive pair and enables delivery notes,
 * master data and speeder. The tests drop files into receive, run the jobs directly with a null
 * execution context, and read results from the DMS folders or, through takeSent, from send. The
 * scheduler is put on standby so only these direct runs touch the folders.
 */
package de.pridanex.core.service.manufacturer.psa;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;

import de.kfz3000plus.shared.dto.EmployeeDto;
import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;
import de.pridanex.core.client.LocalClientSession;
import de.pridanex.core.config.ConfigurationChangeEntry.Result;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.service.manufacturer.psa.speeder.cron.ExportDailyMultistockJob;
import de.pridanex.core.service.manufacturer.psa.speeder.cron.ExportSalesOfItemsJob;
import de.pridanex.core.service.manufacturer.psa.speeder.cron.ExportWeeklyStocksJob;
import de.pridanex.core.statics.Environment;
import de.pridanex.shared.security.DMSUser;

class PSAServiceTest {

	/** A running server with the PSA service on for Citroen in company 1 and its PSABox Soft folders send/ and receive/. */
	static ServerContext startWithPsa(Path box) throws Exception {

		ServerContext context = TestRepository.start(Map.of("dms.path", TestRepository.copyDmsTree().getPath()));
		// the tests run the jobs themselves
		TestRepository.standby(context);
		// Both folders must exist before the change; a missing folder is reported as an error, as
		// startChecksFoldersPerCompanyAndBrand shows.
		Files.createDirectories(box.resolve("send"));
		Files.createDirectories(box.resolve("receive"));
		Map<String, String> values = new HashMap<>();
		values.put("company[1].psabox-soft.citroen.send-path", box.resolve("send").toString());
		values.put("company[1].psabox-soft.citroen.receive-path", box.resolve("receive").toString());
		values.put("company[1].citroen.delivery-note.enabled", "true");
		values.put("company[1].citroen.master-data.enabled", "true");
		values.put("company[1].citroen.speeder.enabled", "true");
		ConfigurationChangeEvent event = context.changeConfiguration("M006", values, false);
		// Any entry with Result.Error fails the setup here instead of in a later assertion.
		assertTrue(event.getEntries().values().stream().allMatch(e -> e.getResult() != Result.Error));
		return context;
	}

	static List<String> names(Path folder) throws Exception {

		try (Stream<Path> list = Files.list(folder)) {
			// The names are sorted so the lists compare equal whatever order the directory
			// returns.
			return list.map(f -> f.getFileName().toString()).sorted().collect(Collectors.toList());
		}
	}

	/** The one file of the type in the send folder, taken away as PSABox Soft would */
	static String takeSent(Path box, String type) throws Exception {

		// The type is used as a regular expression followed by a dot and 14 digits, so
		// VENTESQ.20240102080000 matches a VENTESQ lookup and a bare VENTESQ does not.
		List<String> sent = names(box.resolve("send")).stream().filter(n -> n.matches(type + "\\.\\d{14}")).collect(Collectors.toList());
		assertEquals(1, sent.size(), names(box.resolve("send")).toString());
		Path file = box.resolve("send").resolve(sent.get(0));
		String content = Files.readString(file, StandardCharsets.ISO_8859_1);
		// Deleting the file lets the next takeSent of the same type see only a newly written one;
		// two matches fail the assertion above.
		Files.delete(file);
		return content;
	}

	@Test
	void startChecksFoldersPerCompanyAndBrand() throws Exception {

		Path box = Files.createTempDirectory("psabox");
		ServerContext context = TestRepository.start(Map.of("dms.path", TestRepository.copyDmsTree().getPath()));
		try {
			PSAService service = context.getService(PSAService.class);
			// Even with nothing configured, the service has a speeder context and its
			// PSABoxSoftJob and weekly stock job are scheduled.
			assertNotNull(service.getSpeederContext());
			assertEquals(1, TestRepository.jobs(PSABoxSoftJob.class).size());
			assertEquals(1, TestRepository.jobs(ExportWeeklyStocksJob.class).size());

			Map<String, String> values = new HashMap<>();
			values.put("company[1].psabox-soft.peugeot.send-path", box.toString());
			// fehlt does not exist under box, so this receive path is reported as an error while
			// the existing send path is accepted.
			values.put("company[1].psabox-soft.peugeot.receive-path", box.resolve("fehlt").toString());
			// Empty paths are accepted, but enabling speeder for that brand without folders is
			// refused.
			values.put("company[1].psabox-soft.citroen.send-path", "");
			values.put("company[1].psabox-soft.citroen.receive-path", "");
			values.put("company[1].citroen.speeder.enabled", "true");
			ConfigurationChangeEvent event = context.changeConfiguration("M006", values, false);
			assertEquals(Result.Error, event.getEntries().get("company[1].psabox-soft.peugeot.receive-path").getResult());
			assertEquals(Result.Ok, event.getEntries().get("company[1].psabox-soft.peugeot.send-path").getResult());
			assertEquals(Result.Ok, event.getEntries().get("company[1].psabox-soft.citroen.send-path").getResult());
			assertEquals(Result.Error, event.getEntries().get("company[1].citroen.speeder.enabled").getResult());
			// No folder pair passed the checks, so no file receiver is set up.
			assertTrue(service.getPSABoxSoftFileReceiver().isEmpty());
		} finally {
			context.shutdown();
		}
		// Shutdown removes the scheduled job.
		assertEquals(0, TestRepository.jobs(PSABoxSoftJob.class).size());

		// The same box directory is reused, and startWithPsa creates its send and receive folders.
		context = startWithPsa(box);
		try {
			// With delivery notes, master data and speeder enabled there are four receivers;
			// switching speeder off leaves three.
			assertEquals(4, context.getService(PSAService.class).getPSABoxSoftFileReceiver().size());
			context.changeConfiguration("M006", Map.of("company[1].citroen.speeder.enabled", "false"), false);
			assertEquals(3, context.getService(PSAService.class).getPSABoxSoftFileReceiver().size());
		} finally {
			context.shutdown();
		}
	}

	static String deliveryNoteLine(String number, char kind) {

		// Builds a fixed-width line of 335 characters: 1, then 24 blanks, the number padded to 10,
		// Teil padded to 295, the one-character kind and ENDE, which puts the kind at index 330.
		return String.format("1%-24s%-10s%-295s%c%s", "", number, "Teil", kind, "ENDE");
	}

	@Test
	void deliveryNotesAndMasterDataGoToTheDms() throws Exception {

		Path box = Files.createTempDirectory("psabox");
		ServerContext context = startWithPsa(box);
		try {
			List<String> notices = new ArrayList<>();
			// Session subclass that records notification titles instead of sending them, so the
			// notice about a new delivery note can be checked.
			LocalClientSession client = new LocalClientSession("Arbeitsplatz 1") {

				@Override
				public void sendMessageNotification(String sender, String type, String title, String text, long timeout, boolean closeable, boolean modal) {

					notices.add(title);
				}
			};
			context.getClientEngine().addClientSession(client);
			DMSUser user = new DMSUser();
			user.setFirma(1);
			EmployeeDto employee = new EmployeeDto();
			employee.setId(7);
			// Employee of company 1 who asks for delivery note notifications; logging in ties them
			// to this session.
			employee.setNotificationDeliveryNotes(true);
			client.login(user, employee);

			Path receive = box.resolve("receive");
			// A header line and three records follow: two for LS1 of kind 2 and one for LS2 of
			// kind 1.
			Files.write(receive.resolve("XQ0093.20240102080000"), List.of("0KOPF", deliveryNoteLine("LS1", '2'), deliveryNoteLine("LS2", '1'), deliveryNoteLine("LS1", '2')),
					StandardCharsets.ISO_8859_1);
			Path in = context.getDmsEngine().getTransferInterfacesPath(1).resolve("citroen/stammdaten/in");
			Files.createDirectories(in);
			// An older master file is already in the in folder before the run.
			Files.writeString(in.resolve("DP0005_MULTI.20240101080000"), "alt\n");
			Files.writeString(receive.resolve("DP0006_MULTI.20240102080000"), "master\n");
			new PSABoxSoftJob().execute(null);

			// Every received file is taken out of receive.
			assertEquals(List.of(), names(receive));
			Path notes = context.getDmsEngine().getTransferInterfacesPath(1).resolve("citroen/lieferschein/in");
			List<String> written = names(notes);
			assertEquals(1, written.size());
			// Only LS1 produces a file, named XQ0093, then a date, a time, 000 and the note
			// number.
			assertTrue(written.get(0).matches("XQ0093_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d_000_LS1"), written.get(0));
			// Both LS1 records are kept, each ended by CRLF; the header and the LS2 record are
			// not.
			assertEquals(deliveryNoteLine("LS1", '2') + "\r\n" + deliveryNoteLine("LS1", '2') + "\r\n", Files.readString(notes.resolve(written.get(0)), StandardCharsets.ISO_8859_1));
			assertEquals(List.of("Neuer Lieferschein (CITROEN)"), notices);
			// DP0005_MULTI.20240101080000 is gone and the received master sits there under its own
			// name.
			assertEquals(List.of("DP0006_MULTI.20240102080000"), names(in));

			// These files have no timestamp suffix; the second run appends to what the first one
			// wrote.
			Files.writeString(receive.resolve("DP0005_MULTI"), "delta 1\n");
			new PSABoxSoftJob().execute(null);
			Files.writeString(receive.resolve("DP0005_MULTI"), "delta 2\n");
			new PSABoxSoftJob().execute(null);
			assertEquals("delta 1\ndelta 2\n", Files.readString(in.resolve("DP0005_MULTI")));

			// one run applies master and delta in the order received: a delta received before the master is dropped by it,
			// a delta received after it stays
			Files.setLastModifiedTime(Files.writeString(receive.resolve("DP0005_MULTI"), "delta 3\n"), FileTime.fromMillis(1000));
			Files.setLastModifiedTime(Files.writeString(receive.resolve("DP0006_MULTI"), "master 2\n"), FileTime.fromMillis(2000));
			new PSABoxSoftJob().execute(null);
			// The master removed the earlier DP0005_MULTI holding delta 1 and 2, as well as this
			// run's delta.
			assertEquals(List.of("DP0006_MULTI", "DP0006_MULTI.20240102080000"), names(in));
			// The order is reversed here, master at 1000 ms and delta at 2000 ms, so the delta
			// survives as a new file holding only delta 4.
			Files.setLastModifiedTime(Files.writeString(receive.resolve("DP0006_MULTI"), "master 3\n"), FileTime.fromMillis(1000));
			Files.setLastModifiedTime(Files.writeString(receive.resolve("DP0005_MULTI"), "delta 4\n"), FileTime.fromMillis(2000));
			new PSABoxSoftJob().execute(null);
			assertEquals("delta 4\n", Files.readString(in.resolve("DP0005_MULTI")));
		} finally {
			context.shutdown();
		}
	}

	@Test
	void speederReportsAndOrderImport() throws Exception {

		Path box = Files.createTempDirectory("psabox");
		ServerContext context = startWithPsa(box);
		try {
			Path daten = context.getDmsEngine().getDatenPath();
			String today = LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
			// Appends an invoice position dated today in yyyyMMdd form, so the sales export has
			// something to report.
			Files.writeString(daten.resolve("rechnungspositionen-1.csv"), "5003;" + today + ";T;1;Oelfilter;;;;;9801234580;2.00;14.20;28.40\r\n", StandardCharsets.ISO_8859_1,
					StandardOpenOption.APPEND);

			new ExportSalesOfItemsJob().execute(null);
			assertEquals("9801234580;2.00\r\n", takeSent(box, "VENTESQ"));
			assertEquals("5003;" + today + ";9801234580;2.00;14.20\r\n", takeSent(box, "LIGFACTQ"));
			new ExportWeeklyStocksJob().execute(null);
			assertEquals("9801234580;20;0\r\n1609428480;4;0\r\n", takeSent(box, "STKVTEH"));
			// The weekly job also writes a LIGFACTQ file, taken here only to empty the send
			// folder.
			takeSent(box, "LIGFACTQ");
			new ExportDailyMultistockJob().execute(null);
			// The daily multistock job writes nothing at this point.
			assertEquals(List.of(), names(box.resolve("send")));

			// a CDEAPPRO left by a crashed run fails only the run that finds it
			Files.writeString(daten.resolve("psa/speeder/CDEAPPRO"), "9801234580;7\r\n");
			Files.writeString(box.resolve("receive/CDEAPPRO.1"), "9801234580;5\r\n");
			Files.writeString(box.resolve("receive/CDEAPPRO.2"), "0000000000;1\r\n");
			// After two runs the leftover file is gone and CDEAPPRO.2 remains in receive; the
			// report below shows 5 from CDEAPPRO.1, not the 7 of the leftover.
			new PSABoxSoftJob().execute(null);
			new PSABoxSoftJob().execute(null);
			assertEquals(List.of("CDEAPPRO.2"), names(box.resolve("receive")));
			assertFalse(Files.exists(daten.resolve("psa/speeder/CDEAPPRO")));
			new ExportDailyMultistockJob().execute(null);
			assertEquals("9801234580;20;5\r\n", takeSent(box, "STOCKMQ"));

			// Base URL of the speeder control endpoint on the server's own port.
			String control = "http://127.0.0.1:" + context.getServerProperties().getProperty(Environment.HTTP_SERVER_ENGINE_PORTS) + "/speeder/Control?execType=";
			HttpResponse<String> answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(control + "5")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(500, answer.statusCode());
			assertTrue(answer.body().startsWith("3: "), answer.body());
			// execType 1 with a company and brand answers OK before the files it triggers are
			// written.
			answer = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(control + "1&company=1&brand=citroen")).build(), HttpResponse.BodyHandlers.ofString());
			assertEquals("OK", answer.body());
			// Polls up to 100 times every 100 ms until two files are in send.
			for (int i = 0; i < 100 && names(box.resolve("send")).size() < 2; i++) {
				Thread.sleep(100);
			}
			assertEquals("9801234580;Oelfilter;20;5;14.20\r\n1609428480;Bremsbelagsatz vorn;4;0;89.00\r\n", takeSent(box, "STKVTEI"));
			assertEquals("5003;" + today + ";9801234580;2.00;14.20\r\n", takeSent(box, "LIGFACTQ"));
		} finally {
			context.shutdown();
		}
	}
}
