/*
 * Tests that run the service against local FTPS and SMTP peers. @BeforeEach creates a remote
 * directory with upload and download folders, starts both peers and a server with mail switched
 * on, and @AfterEach stops all three, so each test starts fresh. configure enables company 1
 * through a configuration change and fails on any error entry. The export test fires a request and
 * polls the upload folder; the import test places a PDF in the download folder and runs the import
 * job directly.
 */
package de.pridanex.core.service.manufacturer.formondo;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.fernausoft.commons.config.AbstractConfig;
import de.kfz3000plus.shared.config.ServerConfigurationParameter;
import de.kfz3000plus.shared.dto.EmployeeDto;
import de.lanvotix.generic.GenericRequest;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;
import de.pridanex.core.client.LocalClientSession;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.shared.security.DMSUser;

/**
 * Formondo against a local FTPS peer (Apache FtpServer, explicit TLS with a key made at run time) on
 * 127.0.0.1 port 21 (the service sets no port) and an SMTP peer (GreenMail).
 */
class FormondoServiceTest {

	/**
	 * PASS is used as the FTP user's password, for the TLS key, and encrypted in the service
	 * configuration.
	 */
	private static final String PASS = "geheim";

	private Path remote;
	private FtpServer ftpServer;
	private GreenMail greenMail;
	private ServerContext context;

	@BeforeEach
	void start() throws Exception {

		remote = Files.createTempDirectory("formondo");
		// The upload and download folders match the paths set in configure.
		Files.createDirectories(remote.resolve("upload"));
		Files.createDirectories(remote.resolve("download"));
		FtpServerFactory factory = TestRepository.ftpServer(remote, "formondo", PASS);
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		listener.setSslConfiguration(TestRepository.ftps(PASS));
		factory.addListener("default", listener.createListener());
		ftpServer = factory.createServer();
		ftpServer.start();

		// The SMTP port is picked at run time and passed to the server's mail settings.
		int smtp = TestRepository.freePort();
		greenMail = new GreenMail(new ServerSetup(smtp, "127.0.0.1", "smtp"));
		greenMail.start();
		context = TestRepository.start(Map.of("dms.path", TestRepository.copyDmsTree().getPath(), "mail.enabled", "true", "mail.host", "127.0.0.1", "mail.port", "" + smtp,
				"mail.sender", "server@localhost"));
		// the tests run the import themselves; its job would fire every 5 minutes
		TestRepository.standby(context);
	}

	@AfterEach
	void stop() {

		context.shutdown();
		ftpServer.stop();
		greenMail.stop();
	}

	private void configure() throws Exception {

		// The password is stored encrypted with ServerConfigurationParameter.PSK through
		// AbstractConfig.encrypt, not in plain text.
		Map<String, String> values = new HashMap<>(Map.of("company[1].enabled", "true", "company[1].ftp.host", "127.0.0.1", "company[1].ftp.username", "formondo",
				"company[1].ftp.password", AbstractConfig.encrypt(PASS.getBytes(), ServerConfigurationParameter.PSK), "company[1].ftp.upload-path", "/upload",
				"company[1].ftp.download-path", "/download", "company[1].notify.email-address", "werkstatt@example.org"));
		// Error entries are listed as "key: message", so a failing assertion shows which setting
		// was refused.
		assertEquals(List.of(), context.changeConfiguration("M106", values, false).getEntries().values().stream().filter(e -> e.getResult() == ConfigurationChangeEntry.Result.Error)
				.map(e -> e.getKey() + ": " + e.getMessage()).collect(Collectors.toList()));
	}

	@Test
	void enabledCompanyWithoutFtpHostIsAnError() throws Exception {

		Map<String, ConfigurationChangeEntry> entries = context.changeConfiguration("M106", Map.of("company[1].enabled", "true", "company[1].ftp.username", "formondo"), false)
				.getEntries();
		assertEquals(ConfigurationChangeEntry.Result.Error, entries.get("company[1].ftp.host").getResult());
		// The refused change leaves company[1].enabled unset, so it reads as null.
		assertNull(context.getService(FormondoService.class).getConfiguration().getString("company[1].enabled"));
	}

	@Test
	void exportAuftragUploadsTheOrderAsJson() throws Exception {

		configure();
		GenericRequest request = new GenericRequest("Schnittstelle::Formondo", "exportAuftrag");
		request.put("auftragsnummer", 42);
		// Without a login session the export is refused.
		assertThrows(ServiceException.class, () -> context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, request));

		EmployeeDto mitarbeiter = new EmployeeDto();
		mitarbeiter.setCompanyCode(1);
		mitarbeiter.setId(7);
		LoginSession login = new LocalClientSession("Arbeitsplatz 1").login(new DMSUser(), mitarbeiter);
		context.getGenericMessageReceiverContext().fireGenericServerMessage(login.getClientSession(), login, request);

		Optional<Path> uploaded = Optional.empty();
		// The upload is checked by polling, up to 100 tries of 100 ms, about 10 seconds; order 42
		// appears as "00042" followed by a 14-digit timestamp, and orElseThrow fails the test if
		// nothing arrived.
		for (int i = 0; i < 100 && uploaded.isEmpty(); i++) {
			Thread.sleep(100);
			try (Stream<Path> files = Files.list(remote.resolve("upload"))) {
				uploaded = files.filter(f -> f.getFileName().toString().matches("order-00042_\\d{14}\\.json")).findFirst();
			}
		}
		JSONObject json = new JSONObject(Files.readString(uploaded.orElseThrow(), StandardCharsets.UTF_8));
		JSONObject auftrag = json.getJSONObject("auftragsdaten");
		// Each work item joins its fields with "|", and a missing field stays empty, as in
		// "2|||Probefahrt".
		assertEquals(List.of("1|150|A1|Inspektion", "1|100|KP7|Bremsen vorn", "1|200|0986494|Bremsbelag", "1|50||Montage", "2|||Probefahrt"),
				auftrag.getJSONArray("beauftragte-arbeiten").toList());
		// Several fields are joined into one string so a single assertion checks them all.
		assertEquals("2024-01-10|1|2024-01-11 08:00:00|true", auftrag.getString("auftragsdatum") + "|" + auftrag.getInt("mandant") + "|"
				+ auftrag.getJSONObject("termin-werkstatt").getString("datum") + " " + auftrag.getJSONObject("termin-werkstatt").getString("uhrzeit") + "|" + auftrag.isNull("termin-fertig"));
		assertEquals("Müller|hans.mueller@example.org", json.getJSONObject("kundendaten").getString("name-1") + "|" + json.getJSONObject("kundendaten").getString("email"));
		JSONObject fahrzeug = json.getJSONObject("fahrzeugdaten");
		assertEquals("WVWZZZ1JZXW000001|HH-AB 123|2018-05-01", fahrzeug.getString("fahrgestellnummer") + "|" + fahrzeug.getString("kennzeichen") + "|" + fahrzeug.getString("erstzulassung"));
	}

	@Test
	void importDataFilesThePdfUnderTheVinAndDeletesItRemotely() throws Exception {

		configure();
		Path pdf = remote.resolve("download/1_00042_20240110.pdf");
		Files.writeString(pdf, "%PDF-1.4 Formondo");
		// The modification time is set back by 20 minutes, that is 1,200,000 ms.
		pdf.toFile().setLastModified(System.currentTimeMillis() - 20 * 60 * 1000);

		new ImportCronJob().execute(null);

		// The PDF is filed in a folder named after the VIN of order 42 and gets a 14-digit
		// timestamp added to its name.
		Path folder = context.getDmsEngine().getDokumentPath().resolve("WVWZZZ1JZXW000001");
		List<Path> filed;
		try (Stream<Path> files = Files.list(folder)) {
			filed = files.collect(Collectors.toList());
		}
		assertEquals(1, filed.size());
		assertTrue(filed.get(0).getFileName().toString().matches("1_00042_20240110_\\d{14}\\.pdf"));
		assertEquals("%PDF-1.4 Formondo", Files.readString(filed.get(0)));
		// After filing, the import removes the file from the remote download folder.
		assertFalse(Files.exists(pdf));
		// The notice mail is awaited for up to 10 seconds and must reach the configured notify
		// address.
		assertTrue(greenMail.waitForIncomingEmail(10000, 1));
		assertEquals("Formondo Dokument empfangen", greenMail.getReceivedMessages()[0].getSubject());
		assertEquals("werkstatt@example.org", greenMail.getReceivedMessages()[0].getAllRecipients()[0].toString());
	}
}
