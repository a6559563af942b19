/*
 * Integration tests that start a server from a temporary repository configured for one dealer, run
 * local peer servers, and drive the sales and warranty functions through the generic message
 * receiver. start builds the repository and then installs a PKCS12 dealer key into the running
 * server's key management. fire packs name/value pairs into a request, and writeTmp puts input XML
 * into the DMS temp directory, where the receivers read it by file name. Each test points server
 * properties at its peer once the server is up, and in a finally block shuts the server down
 * before stopping the peer. The warranty test also runs its cron jobs by hand and checks their
 * results in a DMS data file.
 */
package de.pridanex.core.service.manufacturer.ford;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import de.fernausoft.commons.config.Config;
import de.lanvotix.generic.GenericRequest;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;
import de.pridanex.core.service.manufacturer.ford.fhdsales.FHDSalesContext;
import de.pridanex.core.service.manufacturer.ford.fordstar.ows.OWSContext;
import de.pridanex.core.service.manufacturer.ford.fordstar.ows.OWSDailyCronJob;
import de.pridanex.core.service.manufacturer.ford.fordstar.ows.OWSException;
import de.pridanex.core.service.manufacturer.ford.fordstar.ows.OWSRegularlyCronJob;
import de.pridanex.core.service.manufacturer.ford.fordstar.ows.OWSStandardCodesCronJob;
import de.pridanex.stubs.ford.FHDSalesStandIn;
import de.pridanex.stubs.ford.OWSStandIn;

class FordFHDSalesOWSTest {

	/** A server whose Ford service has dealer 12345 with FHDSales and OWS for company 1 and the dealer key (stand-in CA) in its key store. */
	static ServerContext start() throws Exception {
		File repository = TestRepository.create(Map.of("dms.path", TestRepository.copyDmsTree().getPath()));
		// The service directory has to exist before save writes configuration.prop into it.
		new File(repository, "services/M012").mkdirs();
		Config ford = new Config(new File(repository, "services/M012/configuration.prop").getPath(), "Ford");
		// Company 1 and the certificate get the same dealer number, and both features are switched
		// on for company 1 only; Map.of takes at most ten pairs, so more settings would need
		// Map.ofEntries.
		Map.of("company[1].dealer-number", "12345", "certificate.dealer-number", "12345", "company[1].fhdsales.enable", "true", "company[1].ows.enable", "true").forEach(ford::setProperty);
		ford.save();
		// Standby keeps scheduled jobs from firing between test steps, since the warranty test
		// runs its cron jobs itself.
		ServerContext context = TestRepository.standby(ServerContext.start(repository));
		KeyStore dealer = KeyStore.getInstance("PKCS12");
		// If the resource is missing, the stream is null and KeyStore.load then creates an empty
		// store, so getKey returns null and the cast passes null on to setKeyEntry.
		try (InputStream in = FordFHDSalesOWSTest.class.getResourceAsStream("/ford/dealer.p12")) {
			dealer.load(in, "changeit".toCharArray());
		}
		// The key is installed after the server has started, so it goes into the running key
		// management service under the service's own alias rather than into the repository.
		context.getKeyManagementService().setKeyEntry(FordService.OWN_KEY_ALIAS, (PrivateKey) dealer.getKey("dealer", "changeit".toCharArray()), dealer.getCertificateChain("dealer"));
		return context;
	}

	/**
	 * params alternate name and value: an odd count fails with ArrayIndexOutOfBoundsException at
	 * params[i + 1], and a non-String name fails the cast.
	 */
	static JSONObject fire(ServerContext context, String receiver, String method, Object... params) throws ServiceException {
		GenericRequest request = new GenericRequest(receiver, method);
		for (int i = 0; i < params.length; i += 2) {
			request.put((String) params[i], params[i + 1]);
		}
		// No client or login session is passed; a refusal comes back as ServiceException, which
		// the tests catch with assertThrows.
		return context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, request).getResponse();
	}

	static void writeTmp(ServerContext context, String name, String xml) throws Exception {
		// ISO-8859-1 stores umlauts as single bytes, so every file read back from the temp
		// directory must be decoded with the same charset, as the answer file check does.
		Files.writeString(new File(context.getDmsEngine().getDmsTmpPath(), name).toPath(), xml, StandardCharsets.ISO_8859_1);
	}

	/**
	 * Only the zip code varies: a five-digit code is accepted, while "2009x" must be refused with
	 * a message naming the ZipCode field.
	 */
	static String worksheet(String zip) {
		return "<WorksheetData xmlns=\"http://tempuri.org/\" xmlns:d=\"http://schemas.datacontract.org/2004/07/DMSInterface\"><d:CustomerNumber>10003</d:CustomerNumber>"
				+ "<d:LastName>Jäger</d:LastName><d:FirstName>Uwe</d:FirstName><d:ZipCode>" + zip + "</d:ZipCode></WorksheetData>";
	}

	@Test
	void fhdSalesInsertsCustomerAndServesOffersAndContracts() throws Exception {
		FHDSalesStandIn fhd = new FHDSalesStandIn();
		ServerContext context = start();
		try {
			// The peer's address is known only after fhd.start(), so it is set on the running
			// server's properties and not in the repository.
			context.getServerProperties().setProperty("ford.fhdsales.url", fhd.start());

			writeTmp(context, "kunde.xml", worksheet("20095"));
			// The response names an answer file written to the same temp directory.
			String answer = fire(context, "Ford::FHDSales", "insertCustomer", "company-code", 1, "dealer-code", "12345", "filename", "kunde.xml").getString("filename");
			assertTrue(Files.readString(new File(context.getDmsEngine().getDmsTmpPath(), answer).toPath(), StandardCharsets.ISO_8859_1).contains("Kunde angelegt"));
			// The peer records inserted customers keyed by customer number, here 10003 from the
			// worksheet.
			assertEquals("Jäger", fhd.getInsertedCustomers().get("10003").getLastName());

			writeTmp(context, "falsch.xml", worksheet("2009x"));
			ServiceException refused = assertThrows(ServiceException.class, () -> fire(context, "Ford::FHDSales", "insertCustomer", "company-code", 1, "dealer-code", "12345", "filename", "falsch.xml"));
			assertTrue(refused.getMessage().contains("Kommunikationsvorbereitung") && refused.getMessage().contains("ZipCode"), refused.getMessage());

			// From here on the test calls the sales context directly, without going through the
			// receiver.
			FHDSalesContext sales = context.getService(FordService.class).getFhdSalesContext();
			String offers = sales.getOffersByCustomerID(1, "12345", "10001");
			// Offers are looked up for customer 10001 from the peer's data, not for the customer
			// inserted above.
			assertTrue(offers.contains("OfferID>4711<") && offers.contains("OfferID>4712<"), offers);
			String offer = sales.getOfferByOfferID(1, "12345", 4711);
			// The doubled backslash makes the test expect line breaks as the two characters
			// backslash and n, not as real newlines.
			assertTrue(offer.contains("Winter-Paket\\nSitzheizung vorne\\nLenkradheizung"), offer);
			// Bold markup in the offer text must be dropped, neither kept as a tag nor
			// HTML-escaped.
			assertTrue(offer.contains("Müller") && !offer.contains("strong") && !offer.contains("&lt;b"), offer);

			// The arguments are positional and must follow offerSold's parameter order; the
			// returned contract id is then used for both contract lookups.
			assertEquals(9002, sales.offerSold(1, "12345", 4711, "CDS1", "10001", "2024-03-10", 33000, 500, 0, 900, 150, false, 0, false, 0, false, 0, false));
			assertTrue(sales.getContractsByCustomerID(1, "12345", "10001").contains("ContractID>9002<"));
			String contract = sales.getContractByContractID(1, "12345", 9002);
			assertTrue(contract.contains("OfferID>4711<") && contract.contains("33550"), contract);
			// encode(content, 'escape') is the PostgreSQL function that renders bytea as text;
			// only the first row by id is checked, which must be the traced insertCustomer request
			// for customer 10003.
			try (Connection c = context.getDatabaseEngine().getConnection(); ResultSet rs = c.createStatement().executeQuery("SELECT encode(content, 'escape') FROM srv_file WHERE name = 'soapRequest.xml' ORDER BY id")) {
				assertTrue(rs.next() && rs.getString(1).contains("CustomerNumber>10003<"), "Klartext-Trace der Anfrage");
			}
		} finally {
			// The server goes down before its peer, so no call is in flight to a stopped peer.
			context.shutdown();
			fhd.stop();
		}
	}

	static String repairOrder(String documentId, String laborCode) {
		return "<RepairOrder xmlns=\"urn:ford/warrantyclaim/extended/repairorder/v1.0\"><DocumentId>" + documentId + "</DocumentId><VIN>WF0XXXGCDX1234567</VIN>"
				+ "<Mileage>42000</Mileage><RepairDate>2024-03-01</RepairDate><Job><LaborCode>" + laborCode + "</LaborCode><Hours>1.5</Hours></Job></RepairOrder>";
	}

	/**
	 * Files.readString without a charset decodes UTF-8, unlike the ISO-8859-1 temp files.
	 */
	static JSONObject dms(ServerContext context) throws Exception {
		return new JSONObject(Files.readString(context.getDmsEngine().getBasePath().resolve("daten/ows-1.json")));
	}

	@Test
	void owsSendsRepairOrdersAndExchangesClaimStatusAndCodes() throws Exception {
		OWSStandIn ows = new OWSStandIn();
		ows.start();
		ServerContext context = start();
		try {
			context.getServerProperties().setProperty("ford.ows.warranty-claim.url", ows.getWarrantyClaimAddress());
			context.getServerProperties().setProperty("ford.ows.standard-codes.url", ows.getStandardCodesAddress());
			// Three orders with a known labor code are accepted; their document ids lose the
			// leading zero as keys, so "012345" is stored as "12345" with claim DEU12345-1.
			for (String order : new String[] {"012345", "012346", "012347"}) {
				writeTmp(context, order + ".xml", repairOrder(order, "12A01"));
				fire(context, "Ford::OWS", "pushRepairOrder", "company-code", 1, "employee-id", 7, "filename", order + ".xml");
			}
			// An unknown labor code does not make the push throw; the order is recorded with
			// status REJECTED and takes no claim number.
			writeTmp(context, "falsch.xml", repairOrder("012348", "99Z99"));
			fire(context, "Ford::OWS", "pushRepairOrder", "company-code", 1, "employee-id", 7, "filename", "falsch.xml");
			JSONObject auftraege = dms(context).getJSONObject("auftraege");
			assertEquals("DEU12345-1", auftraege.getJSONObject("12345").getString("antrag"));
			assertEquals("REJECTED", auftraege.getJSONObject("12348").getString("status"));

			// Fordstar not reachable: the order waits for the regular run
			context.getServerProperties().setProperty("ford.ows.warranty-claim.url", "http://127.0.0.1:" + TestRepository.freePort() + "/ows");
			writeTmp(context, "012349.xml", repairOrder("012349", "41B10"));
			ServiceException waiting = assertThrows(ServiceException.class, () -> fire(context, "Ford::OWS", "pushRepairOrder", "company-code", 1, "employee-id", 7, "filename", "012349.xml"));
			assertTrue(waiting.getMessage().contains("erneut gesendet"), waiting.getMessage());
			context.getServerProperties().setProperty("ford.ows.warranty-claim.url", ows.getWarrantyClaimAddress());

			// The regular job resends the waiting order, which gets claim number 4 because the
			// rejected order took none, and also updates the first claim to IN_REVIEW.
			new OWSRegularlyCronJob().execute(null);
			assertEquals("DEU12345-4", dms(context).getJSONObject("auftraege").getJSONObject("12349").getString("antrag"));
			assertEquals("IN_REVIEW", dms(context).getJSONObject("antraege").getJSONObject("DEU12345-1").getString("status"));

			new OWSDailyCronJob().execute(null);
			JSONObject antraege = dms(context).getJSONObject("antraege");
			// Four claims: the three accepted orders plus the one resent by the regular job.
			assertEquals(4, antraege.length());
			assertEquals("PAID", antraege.getJSONObject("DEU12345-1").getString("status"));
			assertEquals("142.500", antraege.getJSONObject("DEU12345-1").getString("betrag"));

			new OWSStandardCodesCronJob().execute(null);
			assertEquals("Bremsbeläge vorn ersetzen", dms(context).getJSONObject("standardcodes").getString("12A01"));

			// After shutdown the context refuses pushes with OWSException; start reopens it, and
			// the next order gets claim number 5.
			OWSContext owsContext = context.getService(FordService.class).getOwsContext();
			owsContext.shutdown();
			assertThrows(OWSException.class, () -> owsContext.pushRepairOrder(1, 7, "012345.xml"));
			owsContext.start();
			writeTmp(context, "012350.xml", repairOrder("012350", "66C20"));
			owsContext.pushRepairOrder(1, 7, "012350.xml");
			assertEquals("DEU12345-5", dms(context).getJSONObject("auftraege").getJSONObject("12350").getString("antrag"));
		} finally {
			context.shutdown();
			ows.stop();
		}
	}
}
