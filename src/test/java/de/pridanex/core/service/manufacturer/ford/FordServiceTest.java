/*
 * Integration tests for the manufacturer service with two companies: a configuration check,
 * appointment booking through the receiver and over HTTP, certificate upload with a licence
 * refusal, and fetching vehicle orders. start writes the service configuration and a server.xml
 * whose token URL points at a port with no listener. osb adds site code, tracking id and remote
 * host to every booking request, and zoned turns local wall-clock times into UTC strings, so the
 * booking checks do not depend on the machine's time zone. Each test starts its own server and
 * shuts it down in a finally block.
 */
package de.pridanex.core.service.manufacturer.ford;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;

import de.fernausoft.commons.config.Config;
import de.kfz3000plus.shared.dto.EmployeeDto;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;
import de.pridanex.core.client.LocalClientSession;
import de.pridanex.core.client.LocalLoginSession;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.service.manufacturer.ford.voi.BearerTokenRequestorImpl;
import de.pridanex.core.service.manufacturer.ford.voi.VOIContext;
import de.pridanex.core.service.manufacturer.ford.voi.VOICronJob;
import de.pridanex.core.statics.Environment;
import de.pridanex.shared.security.DMSUser;
import de.pridanex.stubs.ford.FordOrderApi;

class FordServiceTest {

	/**
	 * The X letters print Z for a zero offset, so every value formatted in UTC ends in Z.
	 */
	private static final DateTimeFormatter ZONED = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXX");

	/** A server whose Ford service has company 1 (all features) and company 2 (OSB off) configured. */
	static ServerContext start() throws Exception {
		File repository = TestRepository.create(Map.of("dms.path", TestRepository.copyDmsTree().getPath()));
		// The Config object may be created before the directory exists; only save, after mkdirs,
		// writes the file.
		Config ford = new Config(new File(repository, "services/M012/configuration.prop").getPath(), "Ford");
		// Company 1 gets every feature, company 2 only a dealer number and site code, so OSB and
		// VOI stay off for it.
		Map.of("company[1].dealer-number", "1N730", "company[1].site-code", "DEU1N730", "company[1].osb.enable", "true", "company[1].voi.enable", "true",
				"company[1].goasis.enable", "true", "company[2].dealer-number", "2X100", "company[2].site-code", "DEU2X100").forEach(ford::setProperty);
		new File(repository, "services/M012").mkdirs();
		ford.save();
		// the tests run the jobs themselves; a VOI run while the server starts gets no token from outside
		Config server = new Config(new File(repository, "server.xml").getPath(), "Test");
		// freePort yields a port nobody listens on, so any token request during startup fails.
		server.setProperty(BearerTokenRequestorImpl.TOKEN_URL, "http://127.0.0.1:" + TestRepository.freePort() + "/token");
		server.save();
		return TestRepository.standby(ServerContext.start(repository));
	}

	static JSONObject osb(ServerContext context, String method, String siteCode, Object... params) throws ServiceException {
		// Every request carries a remote host; the HTTP test shows that without a forwarded client
		// address the endpoint answers 404.
		GenericRequest request = new GenericRequest("Ford::OSB", method).put("site-code", siteCode).put("ford-tracking-id", "T-4711").put("remote-host", "10.0.0.1");
		for (int i = 0; i < params.length; i += 2) {
			request.put((String) params[i], params[i + 1]);
		}
		return context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, request).getResponse();
	}

	static String zoned(String local) {
		// The local time is read in the system zone and shifted to the same instant at UTC, so a
		// wall time maps back to the workshop's local slot.
		return LocalDateTime.parse(local).atZone(ZoneId.systemDefault()).withZoneSameInstant(ZoneOffset.UTC).format(ZONED);
	}

	@Test
	void startsWithTwoCompaniesAndRefusesEnabledFeatureWithoutDealerNumber() throws Exception {
		ServerContext context = start();
		try {
			FordService service = context.getService(FordService.class);
			assertEquals(2, service.getCompanyConfigurations().size());
			CompanyConfiguration second = service.findCompanyConfiguration(2);
			assertEquals("DEU2X100", second.getSiteCode());
			assertFalse(second.isOsbEnabled());
			assertTrue(service.findCompanyConfiguration(1).isGoasisEnabled());
			// One VOI job is scheduled while company 1 has VOI on; after shutdown none is left.
			assertEquals(1, TestRepository.jobs(VOICronJob.class).size());

			// Turning VOI on for company 2 while blanking its dealer number yields an Error entry
			// under the templated key, and the setting is not applied.
			ConfigurationChangeEvent event = context.changeConfiguration("M012", Map.of("company[2].voi.enable", "true", "company[2].dealer-number", ""), false);
			ConfigurationChangeEntry voi = event.getConfigurationChangeEntry(2, "company[{company}].voi.enable");
			assertEquals(ConfigurationChangeEntry.Result.Error, voi.getResult());
			assertFalse(service.findCompanyConfiguration(2).isVoiEnabled());
		} finally {
			context.shutdown();
		}
		assertEquals(0, TestRepository.jobs(VOICronJob.class).size());
	}

	@Test
	void onlineServiceBookingThroughReceiver() throws Exception {
		ServerContext context = start();
		try {
			// the workshop calendar holds an appointment on 15.03.2023 08:30-10:00 and one place per hour
			JSONObject slots = osb(context, "getAvailability", "deu1n730", "appointmentType", "Primaryservice",
					"startDateTime", zoned("2023-03-15T08:00:00"), "endDateTime", zoned("2023-03-15T12:00:00"));
			JSONArray free = slots.getJSONArray("availableSlots");
			assertEquals(2, free.length(), slots.toString());
			// Slot times come back as local times without an offset, though the request used UTC.
			assertEquals("2023-03-15T10:00:00", free.getJSONObject(0).getString("startDateTime"));

			String request = new JSONObject().put("appointmentDate", zoned("2023-03-15T10:00:00")).put("customer", "Müller").toString();
			JSONObject booked = osb(context, "createAppointment", "DEU1N730", "request", request);
			String id = booked.getString("appointmentIdentifier");
			assertEquals("2023-03-15T10:00:00", booked.getString("appointmentDate"));
			Path dmsData = context.getDmsEngine().getBasePath().resolve("daten/ford-osb-1.json");
			assertTrue(Files.readString(dmsData, StandardCharsets.ISO_8859_1).contains("Müller"));
			// No temp file named after the tracking id is left behind after the booking.
			assertFalse(Files.exists(context.getDmsEngine().getTmpPath().resolve("T-4711.json")));

			// Booking the same slot again is refused with error code OSB400, since the slot allows
			// one place.
			ServiceException taken = assertThrows(ServiceException.class, () -> osb(context, "createAppointment", "DEU1N730", "request", request));
			assertEquals(ErrorCode.OSB400, new GenericException(taken).getErrorCode());

			// A cancellation answers with an empty JSON object and removes the booking from
			// "buchungen".
			assertTrue(osb(context, "cancelAppointment", "DEU1N730", "appointmentsIdentifier", id).isEmpty());
			assertFalse(new JSONObject(Files.readString(dmsData, StandardCharsets.ISO_8859_1)).getJSONObject("buchungen").has(id));

			ServiceException unknown = assertThrows(ServiceException.class, () -> osb(context, "getAvailability", "DEU9Z999"));
			assertTrue(unknown.getMessage().contains("DEU9Z999"), unknown.getMessage());
			// Company 2 has OSB off, and the times cannot be parsed; the request must be refused.
			assertThrows(ServiceException.class, () -> osb(context, "getAvailability", "DEU2X100", "appointmentType", "x", "startDateTime", "a", "endDateTime", "b"));
		} finally {
			context.shutdown();
		}
	}

	@Test
	void appointmentsOverHttp() throws Exception {
		ServerContext context = start();
		try {
			String url = "http://127.0.0.1:" + context.getServerProperties().getProperty(Environment.HTTP_SERVER_ENGINE_PORTS) + "/services/439/appointments";
			HttpClient client = HttpClient.newHttpClient();
			HttpRequest.Builder get = HttpRequest.newBuilder(URI.create(url + "?appointmentType=Primaryservice&startDateTime=2023-03-15T08:00:00&endDateTime=2023-03-15T12:00:00"))
					.header("SiteCode", "DEU1N730").header("FordTrackingId", "T-1");
			// The builder is reused: header adds to it, so the second request carries site code,
			// tracking id and forwarded address.
			assertEquals(404, client.send(get.build(), HttpResponse.BodyHandlers.ofString()).statusCode());

			HttpResponse<String> response = client.send(get.header("X-Forwarded-For", "10.0.0.1").build(), HttpResponse.BodyHandlers.ofString());
			assertEquals(200, response.statusCode());
			assertEquals(2, new JSONObject(response.body()).getJSONArray("availableSlots").length());

			HttpRequest.Builder other = HttpRequest.newBuilder(URI.create(url + "/1")).header("SiteCode", "DEU1N730").header("FordTrackingId", "T-1").header("X-Forwarded-For", "10.0.0.1");
			// POST and DELETE on one appointment are not offered over HTTP and answer 501.
			assertEquals(501, client.send(other.POST(HttpRequest.BodyPublishers.ofString("{}")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
			assertEquals(501, client.send(other.DELETE().build(), HttpResponse.BodyHandlers.ofString()).statusCode());
		} finally {
			context.shutdown();
		}
	}

	@Test
	void fsaCertificateUploadAndGoasisRefusedAtLicence() throws Exception {
		ServerContext context = start();
		try {
			GenericRequest state = new GenericRequest("Ford::FSA", "getCertificateState");
			assertFalse(context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, state).getResponse().getBoolean("certificate-loaded"));

			// key and certificate as Ford hands them out: PKCS#8 key and DER certificate in a ZIP
			Path dir = Files.createTempDirectory("fsa");
			// A generated PKCS12 store supplies the key; its DER certificate and encoded key go
			// into ZIP entries named after the dealer number.
			File p12 = TestRepository.keyStore("fsa", "CN=1N730", "geheim").toFile();
			KeyStore store = KeyStore.getInstance("PKCS12");
			try (FileInputStream in = new FileInputStream(p12)) {
				store.load(in, "geheim".toCharArray());
			}
			ByteArrayOutputStream zip = new ByteArrayOutputStream();
			try (ZipOutputStream out = new ZipOutputStream(zip)) {
				out.putNextEntry(new ZipEntry("1N730_certificate.x509"));
				out.write(store.getCertificate("fsa").getEncoded());
				out.putNextEntry(new ZipEntry("1N730_private.key"));
				out.write(store.getKey("fsa", "geheim".toCharArray()).getEncoded());
			}
			// The ZIP is sent Base64-encoded in the "certificate" field.
			context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null,
					new GenericRequest("Ford::FSA", "uploadCertificate").put("certificate", Base64.getEncoder().encodeToString(zip.toByteArray())));
			JSONObject loaded = context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, state).getResponse();
			assertTrue(loaded.getBoolean("certificate-loaded"));
			assertFalse(loaded.isNull("last-certificate-upload"));
			assertNotNull(context.getKeyManagementService().getKeyStore("de.pridanex.plugin.ford.fsa", null, "x", "y".toCharArray()));

			LocalClientSession client = new LocalClientSession("Arbeitsplatz 1");
			DMSUser user = new DMSUser();
			user.setFirma(1);
			EmployeeDto employee = new EmployeeDto();
			employee.setId(7);
			employee.setCompanyCode(1);
			employee.setManufacturerFordCDSId("MMUSTER");
			// The login carries company 1 and an employee with a CDS id, which getFSA works with.
			LocalLoginSession login = client.login(user, employee);
			GenericRequest getFSA = new GenericRequest("Ford::FSA", "getFSA").put("vin", "WF0XXXGCDX1234567").put("orderNr", 815).put("writeToDMS", true);
			// getFSA is refused, but it still writes the order to fsa-1.json under the order
			// number padded to five digits: 815 becomes "00815", with status "fe" and a text
			// mentioning the licence.
			assertThrows(ServiceException.class, () -> context.getGenericMessageReceiverContext().fireGenericServerMessage(client, login, getFSA));
			JSONObject order = new JSONObject(Files.readString(context.getDmsEngine().getBasePath().resolve("daten/fsa-1.json"), StandardCharsets.ISO_8859_1)).getJSONObject("00815");
			assertEquals("fe", order.getString("status"));
			assertEquals("WF0XXXGCDX1234567", order.getString("vin"));
			assertTrue(order.getString("text").contains("Lizenz"), order.toString());
		} finally {
			context.shutdown();
		}
	}

	@Test
	void vehicleOrderInformationFetchedStoredAndHandedToDms() throws Exception {
		// The peer data maps client ids to secrets and gives site DEU1N730 two orders, only one of
		// them with a VIN.
		JSONObject data = new JSONObject()
				.put("clients", new JSONObject().put("<PROD_CLIENT_ID>", "<PROD_CLIENT_SECRET>").put("<TEST_CLIENT_ID>", "<TEST_CLIENT_SECRET>"))
				.put("sites", new JSONObject().put("DEU1N730", new JSONObject().put("dealer", "1N730").put("orders", new JSONArray()
						.put(new JSONObject().put("orbitNumber", "77960085").put("status", "Produziert").put("vin", "WF0XXXGCDX1234567"))
						.put(new JSONObject().put("orbitNumber", "77255513").put("status", "Bestellt")))));
		ServerContext context = start();
		// The second peer copies the data through toString, so emptying its clients leaves the
		// first peer's data unchanged; both are closed by try-with-resources.
		try (FordOrderApi api = new FordOrderApi(data); FordOrderApi stranger = new FordOrderApi(new JSONObject(data.toString()).put("clients", new JSONObject()))) {
			// a token service that does not know the client: the run stops before asking for orders
			context.getServerProperties().setProperty(VOIContext.API_URL, api.getUrl());
			context.getServerProperties().setProperty(BearerTokenRequestorImpl.TOKEN_URL, stranger.getTokenUrl());
			// With the token refused, no row is written to ford_voi.
			new VOICronJob().execute(null);
			assertEquals(0, count(context, "SELECT count(*) FROM ford_voi"));

			context.getServerProperties().setProperty(BearerTokenRequestorImpl.TOKEN_URL, api.getTokenUrl());
			new VOICronJob().execute(null);
			// One row for company 1, delivered to the DMS, holding both order numbers.
			assertEquals(1, count(context, "SELECT count(*) FROM ford_voi WHERE company_number = 1 AND dms_deliver_time IS NOT NULL AND jsonb_array_length(orbit_numbers) = 2"));
			JSONObject orders = new JSONObject(Files.readString(context.getDmsEngine().getBasePath().resolve("daten/fahrzeugbestellungen-1.json"), StandardCharsets.ISO_8859_1));
			assertEquals("Produziert", orders.getJSONObject("77960085").getString("status"));
			assertEquals(2, orders.length());

			// A further run must not add a second row.
			new VOICronJob().execute(null);
			assertEquals(1, count(context, "SELECT count(*) FROM ford_voi"));
		} finally {
			context.shutdown();
		}
	}

	static int count(ServerContext context, String sql) throws Exception {
		// The query result comes back as a string and is parsed, so the SQL must select one
		// number.
		return Integer.parseInt(TestRepository.query(context.getDatabaseEngine(), sql));
	}
}
