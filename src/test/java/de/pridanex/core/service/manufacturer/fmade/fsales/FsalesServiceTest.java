/*
 * Runs the server on a copy of the DMS tree, fills its mirror tables with updateAll, and calls the
 * SOAP service at /ws/fsales on the HTTP port through a CXF client proxy. Requests carry paging as
 * arg0 and arg1 or an XML document as arg0, and replies are XML strings that data and message turn
 * back into InterfaceData or Message through JAXB. The read test depends on call order: a count
 * call opens an export, and a page that reaches the end records it, so a later count only sees
 * later changes. The write tests check the DMS files directly and the mirror tables through SQL,
 * and each test shuts down its own context in finally.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.xml.bind.JAXB;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.junit.jupiter.api.Test;

import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.ChangeContactPerson;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.ChangeCustomer;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.CreateNewContactPerson;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.CreateNewCustomer;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.DeleteContactPerson;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.Exception_Exception;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.FsalesWebService;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetAllInvoiceCount;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetAllInvoices;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetContactPersonCount;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetContactPersons;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetCustomerCount;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetCustomerVehicleCount;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetCustomerVehicles;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetCustomers;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetNewInvoice;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetNewInvoicesCount;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetSalesVehicleDetail;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.SearchSalesVehicles;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.ContactPersonType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.CustomerNumberType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.CustomerType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.EmailType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.FromToDateType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.FromToType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.InterfaceData;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.VehicleTypeType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.response.Message;
import de.pridanex.core.statics.Environment;

/**
 * The fSales web service through a SOAP client on loopback, on the mirror of the stand-in DMS (company 1).
 */
class FsalesServiceTest {

	/**
	 * Copy of the DMS tree made by the latest start; dmsFile reads the written-back files from it,
	 * so it must be the copy the running context uses.
	 */
	private File dms;

	/**
	 * Mirrors all DMS data before any call; enabled switches the service on for company 1 in the
	 * M109 configuration, while start(false) leaves it off so that the refusal can be checked.
	 */
	private ServerContext start(boolean enabled) throws Exception {
		dms = TestRepository.copyDmsTree();
		ServerContext context = TestRepository.start(Map.of("dms.path", dms.getPath()));
		context.getDatabaseEngine().getDmsMirrorEngine().updateAll();
		if (enabled) {
			context.changeConfiguration("M109", Map.of("company[1].fsales.enabled", "true"), false);
		}
		return context;
	}

	private static FsalesWebService client(ServerContext context) {
		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(FsalesWebService.class);
		factory.setAddress("http://127.0.0.1:" + context.getServerProperties().getProperty(Environment.HTTP_SERVER_ENGINE_PORTS) + "/ws/fsales");
		return (FsalesWebService) factory.create();
	}

	private static GetCustomers customers(int start, int count) {
		GetCustomers request = new GetCustomers();
		request.setArg0(start);
		request.setArg1(count);
		return request;
	}

	/**
	 * The generated request classes share no paging type, so setArg0 and setArg1 are found by
	 * reflection; a class without int setters throws NoSuchMethodException.
	 */
	private static <T> T page(T request, int start, int count) throws Exception {
		request.getClass().getMethod("setArg0", int.class).invoke(request, start);
		request.getClass().getMethod("setArg1", int.class).invoke(request, count);
		return request;
	}

	/**
	 * Marshals data with JAXB and sets the text as the String arg0 by reflection, the form that
	 * the write and search operations take.
	 */
	private static <T> T xml(T request, Object data) throws Exception {
		StringWriter out = new StringWriter();
		JAXB.marshal(data, out);
		request.getClass().getMethod("setArg0", String.class).invoke(request, out.toString());
		return request;
	}

	private static InterfaceData data(String xml) {
		return JAXB.unmarshal(new StringReader(xml), InterfaceData.class);
	}

	private static Message message(String xml) {
		return JAXB.unmarshal(new StringReader(xml), Message.class);
	}

	/**
	 * Reads a file under daten in the DMS copy; json files are read as UTF-8 and any other file as
	 * ISO-8859-1.
	 */
	private static String dmsFile(File dms, String name) throws Exception {
		return Files.readString(new File(dms, "daten/" + name).toPath(), name.endsWith(".json") ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
	}

	/**
	 * Runs one update and commits it before the connection closes, so the change is in place
	 * before the next service call reads the mirror.
	 */
	private static void sql(ServerContext context, String sql) throws Exception {
		try (Connection c = context.getDatabaseEngine().getConnection()) {
			c.createStatement().executeUpdate(sql);
			c.commit();
		}
	}

	/**
	 * Parses the single value that TestRepository.query returns for the SQL and its bound values;
	 * a value that is not a number throws NumberFormatException.
	 */
	private static int count(ServerContext context, String sql, Object... values) throws Exception {
		return Integer.parseInt(TestRepository.query(context.getDatabaseEngine(), sql, values));
	}

	/**
	 * number is the mirror id rather than the DMS number, as the reads show with 1001 for extern
	 * id 10001; type chooses customer or prospect.
	 */
	private static CustomerType customer(int location, int number, String type) {
		CustomerType customer = new CustomerType();
		customer.setCustomerNumber(new CustomerNumberType());
		customer.getCustomerNumber().setLocation(location);
		customer.getCustomerNumber().setNumber(number);
		customer.setCustomerType(type);
		return customer;
	}

	/**
	 * The customer number is always at location 1 with customerId as the mirror id, lfdnr picks
	 * the contact person, and a null name adds no name element.
	 */
	private static ContactPersonType contact(int customerId, int lfdnr, String name) {
		ContactPersonType contact = new ContactPersonType();
		contact.setCustomerNumber(new CustomerNumberType());
		contact.getCustomerNumber().setLocation(1);
		contact.getCustomerNumber().setNumber(customerId);
		contact.setContactPersonNumber(lfdnr);
		if (name != null) {
			ContactPersonType.Name n = new ContactPersonType.Name();
			n.setName(name);
			contact.getName().add(n);
		}
		return contact;
	}

	@Test
	void readsCustomersVehiclesContactsInvoicesAndSalesVehicles() throws Exception {
		ServerContext context = start(true);
		try {
			FsalesWebService fsales = client(context);

			// customers, full export in pages: customers first, then prospects; the last page records the export
			assertEquals(5, fsales.getCustomerCount(new GetCustomerCount()).getReturn());
			// Paging starts at 1: start 1 with count 3 returns the first three of the five
			// records.
			InterfaceData first = data(fsales.getCustomers(customers(1, 3)).getReturn());
			assertEquals("10001,10002,10003", first.getCustomer().stream().map(CustomerType::getExternId).sorted().collect(Collectors.joining(",")));
			CustomerType mueller = first.getCustomer().stream().filter(c -> "10001".equals(c.getExternId())).findFirst().get();
			assertEquals(1001, mueller.getCustomerNumber().getNumber());
			assertEquals("Müller", mueller.getName().get(0).getName());
			assertEquals("customer", mueller.getCustomerType());
			// Start 4 with count 3 asks past the fifth record and returns only records four and
			// five, both prospects, which ends the export and stores its date.
			InterfaceData last = data(fsales.getCustomers(customers(4, 3)).getReturn());
			assertEquals("prospect,prospect", last.getCustomer().stream().map(CustomerType::getCustomerType).collect(Collectors.joining(",")));
			assertNotNull(context.getDatabaseEngine().getDatabaseConfig("M109").getString("export.customers.last-export-date"));
			// With the export recorded, a page without a fresh count call is refused.
			assertEquals("Es muss zuvor eine der Count-Methoden aufgerufen werden",
					assertThrows(Exception_Exception.class, () -> fsales.getCustomers(customers(1, 3))).getMessage());

			// delta: only the customer changed since; a page past the end is refused
			sql(context, "UPDATE mirror_customer SET letzte_aenderung_am = NOW() + INTERVAL '1 MINUTE' WHERE kdnr = 10002");
			assertEquals(1, fsales.getCustomerCount(new GetCustomerCount()).getReturn());
			// With one record in the list, start 2 lies beyond it.
			assertEquals("StartIndex ist Größer als die Liste",
					assertThrows(Exception_Exception.class, () -> fsales.getCustomers(customers(2, 1))).getMessage());
			assertEquals("10002", data(fsales.getCustomers(customers(1, 1)).getReturn()).getCustomer().get(0).getExternId());

			// customer vehicles: count and list agree, the delta after a complete export is empty
			assertEquals(1, fsales.getCustomerVehicleCount(new GetCustomerVehicleCount()).getReturn());
			// One page of 10 takes the single vehicle, which completes the vehicle export.
			InterfaceData vehicles = data(fsales.getCustomerVehicles(page(new GetCustomerVehicles(), 1, 10)).getReturn());
			assertEquals("WVWZZZ1JZXW000001", vehicles.getCustomerVehicle().get(0).getVin());
			assertEquals(1001, vehicles.getCustomerVehicle().get(0).getCustomerNumber().getNumber());
			assertEquals("2018-05-01", vehicles.getCustomerVehicle().get(0).getFirstRegistration().toXMLFormat());
			assertEquals(0, fsales.getCustomerVehicleCount(new GetCustomerVehicleCount()).getReturn());

			// contact persons of customer 10002 and prospect 1, known by their mirror ids
			assertEquals(2, fsales.getContactPersonCount(new GetContactPersonCount()).getReturn());
			InterfaceData contacts = data(fsales.getContactPersons(page(new GetContactPersons(), 1, 10)).getReturn());
			assertEquals(Set.of(1002, 2001), contacts.getContactPerson().stream().map(c -> c.getCustomerNumber().getNumber()).collect(Collectors.toSet()));

			// invoices: all, then new ones until their list was taken up
			assertEquals(2, fsales.getAllInvoiceCount(new GetAllInvoiceCount()).getReturn());
			assertEquals(2, data(fsales.getAllInvoices(page(new GetAllInvoices(), 1, 10)).getReturn()).getInvoice().size());
			// New invoices count 2 until their list is fetched, after which the count drops to 0.
			assertEquals(2, fsales.getNewInvoicesCount(new GetNewInvoicesCount()).getReturn());
			InterfaceData invoices = data(fsales.getNewInvoice(page(new GetNewInvoice(), 1, 10)).getReturn());
			assertEquals(Set.of(5001, 5002), invoices.getInvoice().stream().map(i -> i.getInvoiceNumber()).collect(Collectors.toSet()));
			assertEquals(0, fsales.getNewInvoicesCount(new GetNewInvoicesCount()).getReturn());

			// sales vehicles: detail, search by order number and by criteria (first registration as LocalDateTime)
			GetSalesVehicleDetail detail = new GetSalesVehicleDetail();
			// The sales vehicle key is passed as a string.
			detail.setArg0("4002");
			InterfaceData polo = data(fsales.getSalesVehicleDetail(detail).getReturn());
			assertEquals("N-4711", polo.getSalesVehicle().get(0).getOrderNumber());
			assertEquals(VehicleTypeType.USED, polo.getSalesVehicle().get(0).getVehicleType());
			InterfaceData search = new InterfaceData();
			search.setSearchSalesVehicle(new InterfaceData.SearchSalesVehicle());
			search.getSearchSalesVehicle().setMatchcode("N-4711");
			assertEquals(4002, data(fsales.searchSalesVehicles(xml(new SearchSalesVehicles(), search)).getReturn()).getSalesVehicle().get(0).getSalesVehicleKey());
			// Giving the vehicle a first registration lets the date range of the criteria search
			// below match it.
			sql(context, "UPDATE mirror_vehicle SET erstzulassung = '2022-06-01' WHERE id = 4002");
			search.getSearchSalesVehicle().setMatchcode(null);
			search.getSearchSalesVehicle().setVehicleTypes(new InterfaceData.SearchSalesVehicle.VehicleTypes());
			search.getSearchSalesVehicle().getVehicleTypes().getVehicleType().add(VehicleTypeType.USED);
			search.getSearchSalesVehicle().setPrice(new FromToType());
			search.getSearchSalesVehicle().getPrice().setFrom(10000);
			search.getSearchSalesVehicle().getPrice().setTo(20000);
			search.getSearchSalesVehicle().setFirstRegistration(new FromToDateType());
			// GregorianCalendar counts months from 0, so 0 and 11 are the first and the last month
			// of the year.
			search.getSearchSalesVehicle().getFirstRegistration().setFrom(new java.util.GregorianCalendar(2022, 0, 1));
			search.getSearchSalesVehicle().getFirstRegistration().setTo(new java.util.GregorianCalendar(2022, 11, 31));
			InterfaceData hits = data(fsales.searchSalesVehicles(xml(new SearchSalesVehicles(), search)).getReturn());
			assertEquals(1, hits.getSalesVehicle().size());
			// The single hit of the criteria search comes back without an order number.
			assertNull(hits.getSalesVehicle().get(0).getOrderNumber());
			search.getSearchSalesVehicle().getFirstRegistration().setFrom(new java.util.GregorianCalendar(2023, 0, 1));
			search.getSearchSalesVehicle().getFirstRegistration().setTo(new java.util.GregorianCalendar(2023, 11, 31));
			// A range over the following year excludes the vehicle.
			assertEquals(0, data(fsales.searchSalesVehicles(xml(new SearchSalesVehicles(), search)).getReturn()).getSalesVehicle().size());
			// a price bound of 0 leaves that side open, the other bound still filters
			search.getSearchSalesVehicle().setFirstRegistration(null);
			search.getSearchSalesVehicle().getPrice().setFrom(0);
			search.getSearchSalesVehicle().getPrice().setTo(10000);
			// From 0 to 10000 excludes the vehicle and 15000 to 0 keeps it; together with the
			// earlier 10000 to 20000 hit, its price lies from 15000 to 20000.
			assertEquals(0, data(fsales.searchSalesVehicles(xml(new SearchSalesVehicles(), search)).getReturn()).getSalesVehicle().size());
			search.getSearchSalesVehicle().getPrice().setFrom(15000);
			search.getSearchSalesVehicle().getPrice().setTo(0);
			assertEquals(1, data(fsales.searchSalesVehicles(xml(new SearchSalesVehicles(), search)).getReturn()).getSalesVehicle().size());
			// so does a PS bound of 0; a firm that is not enabled is refused
			SearchSalesVehicles byPs = new SearchSalesVehicles();
			// Raw XML that sets only ps; 70 to 0 means at least 70 with no upper bound.
			byPs.setArg0("<interfaceData><searchSalesVehicle><ps><from>70</from><to>0</to></ps></searchSalesVehicle></interfaceData>");
			assertEquals(1, data(fsales.searchSalesVehicles(byPs).getReturn()).getSalesVehicle().size());
			SearchSalesVehicles otherFirm = new SearchSalesVehicles();
			// Location 2 asks for a company whose service is not switched on, which is answered
			// with a fault.
			otherFirm.setArg0("<interfaceData><searchSalesVehicle><location>2</location></searchSalesVehicle></interfaceData>");
			assertThrows(Exception_Exception.class, () -> fsales.searchSalesVehicles(otherFirm));

			// every operation leaves its request and response as trace files
			assertEquals(1, count(context, "SELECT count(*) FROM srv_file WHERE name = 'getSalesVehicleDetail_request.xml' AND trace_file"));
			assertEquals(1, count(context, "SELECT count(*) FROM srv_file WHERE name = 'getSalesVehicleDetail_response.xml' AND trace_file"));
		} finally {
			context.shutdown();
		}
	}

	@Test
	void writesCustomersAndContactPersonsBackToTheDms() throws Exception {
		ServerContext context = start(true);
		try {
			FsalesWebService fsales = client(context);

			// two records in one request: a customer and a prospect, both written back to the DMS
			InterfaceData change = new InterfaceData();
			CustomerType mueller = customer(1, 1001, "customer");
			mueller.setAddress(new CustomerType.Address());
			mueller.getAddress().setStreet("Neue Straße 5");
			mueller.getAddress().setCountry("D");
			CustomerType klein = customer(1, 2001, "prospect");
			klein.setAddress(new CustomerType.Address());
			klein.getAddress().setCity("Lübeck");
			change.getCustomer().add(mueller);
			change.getCustomer().add(klein);
			// Code 0 in the success element follows both writes; the customer and prospect files
			// of company 1 then hold the new values.
			assertEquals("0", message(fsales.changeCustomer(xml(new ChangeCustomer(), change)).getReturn()).getSuccess().getCode());
			assertTrue(dmsFile(dms, "kunden-1.csv").contains("Neue Straße 5"));
			assertTrue(dmsFile(dms, "interessenten-1.csv").contains("Lübeck"));
			// IS DISTINCT FROM also counts a row whose status is null, so only a status of U fails
			// the check.
			assertEquals(1, count(context, "SELECT count(*) FROM mirror_customer WHERE id = 1001 AND strasse = 'Neue Straße 5' AND status IS DISTINCT FROM 'U'"));

			// a new customer: created in the DMS, answered with its mirror id and customer number
			InterfaceData create = new InterfaceData();
			// Number 0 asks for a new record; the reply carries DMS number 10004 as extern number
			// and the mirror id as number, which the query below binds.
			CustomerType neu = customer(1, 0, "customer");
			CustomerType.Name name = new CustomerType.Name();
			name.setSequence(1);
			name.setName("Neumann");
			neu.getName().add(name);
			create.getCustomer().add(neu);
			Message created = message(fsales.createNewCustomer(xml(new CreateNewCustomer(), create)).getReturn());
			assertEquals("0", created.getSuccess().getCode());
			assertEquals("10004", created.getSuccess().getCustomerNumber().getExternNumber());
			assertEquals(1, count(context, "SELECT count(*) FROM mirror_customer WHERE kdnr = 10004 AND name1 = 'Neumann' AND id = ?", created.getSuccess().getCustomerNumber().getNumber()));
			assertTrue(dmsFile(dms, "kunden-1.csv").contains("Neumann"));

			// contact persons: changed, created and deleted in the DMS
			InterfaceData contacts = new InterfaceData();
			// Contact 1 of mirror id 1002 is renamed; the contact mirror keys it by the DMS number
			// 10002.
			contacts.getContactPerson().add(contact(1002, 1, "Frau Dr. Schmidt"));
			fsales.changeContactPerson(xml(new ChangeContactPerson(), contacts));
			assertTrue(dmsFile(dms, "kontakte-1.json").contains("Frau Dr. Schmidt"));
			assertEquals(1, count(context, "SELECT count(*) FROM mirror_contact WHERE nr = 10002 AND name1 = 'Frau Dr. Schmidt'"));

			// lfdnr 0 creates a new contact person, and the reply names the customer's mirror id.
			contacts.getContactPerson().set(0, contact(1001, 0, "Herr Müller jun."));
			Message contact = message(fsales.createNewContactPerson(xml(new CreateNewContactPerson(), contacts)).getReturn());
			assertEquals("0", contact.getSuccess().getCode());
			assertEquals(1001, contact.getSuccess().getCustomerNumber().getNumber());
			assertTrue(dmsFile(dms, "kontakte-1.json").contains("Herr Müller jun."));

			contacts.getContactPerson().set(0, contact(1002, 1, null));
			fsales.deleteContactPerson(xml(new DeleteContactPerson(), contacts));
			// The contact mirror of company 1 is refreshed from the DMS before the count checks
			// that the deleted contact is gone.
			context.getDatabaseEngine().getDmsMirrorEngine().updataData(1, de.pridanex.api.db.dmsmirror.MirrorData.CONTACT);
			assertEquals(0, count(context, "SELECT count(*) FROM mirror_contact WHERE nr = 10002"));

			// a prospect sent as customer: the DMS converts it, the customer keeps the prospect's id and takes the sent e-mail
			change.getCustomer().set(0, customer(1, 2001, "customer"));
			change.getCustomer().get(0).getEmail().add(new EmailType());
			change.getCustomer().get(0).getEmail().get(0).setAddress("peter.klein@example.com");
			change.getCustomer().remove(1);
			assertEquals("0", message(fsales.changeCustomer(xml(new ChangeCustomer(), change)).getReturn()).getSuccess().getCode());
			assertTrue(dmsFile(dms, "kunden-1.csv").contains("peter.klein@example.com"));
		} finally {
			context.shutdown();
		}
	}

	@Test
	void namesTheTraceFilesOfConcurrentCallsAfterTheirOperation() throws Exception {
		ServerContext context = start(true);
		// Eight threads run 24 calls, 12 of each count operation, each through its own client
		// proxy.
		ExecutorService pool = Executors.newFixedThreadPool(8);
		try {
			List<Future<?>> calls = new ArrayList<>();
			for (int i = 0; i < 12; i++) {
				calls.add(pool.submit(() -> client(context).getAllInvoiceCount(new GetAllInvoiceCount())));
				calls.add(pool.submit(() -> client(context).getContactPersonCount(new GetContactPersonCount())));
			}
			for (Future<?> call : calls) {
				call.get();
			}
			// Each call leaves a request file and a response file, so 24 calls give 48 trace
			// files.
			assertEquals(48, count(context, "SELECT count(*) FROM srv_file WHERE trace_file AND name LIKE '%.xml'"));
			// The part of each trace name before the first underscore, encoded as UTF-8, must
			// occur in that file's bytes, so no file carries the name of the other operation
			// running at the same time.
			assertEquals(0, count(context, "SELECT count(*) FROM srv_file WHERE trace_file AND name LIKE '%.xml' AND position(convert_to(split_part(name, '_', 1), 'UTF8') in content) = 0"));
		} finally {
			pool.shutdown();
			context.shutdown();
		}
	}

	@Test
	void answersErrorsWithTheirCodes() throws Exception {
		// The service is off here, so the first call fails with the company assignment message.
		ServerContext context = start(false);
		try {
			FsalesWebService fsales = client(context);
			assertTrue(assertThrows(Exception_Exception.class, () -> fsales.getCustomerCount(new GetCustomerCount())).getMessage()
					.startsWith("Die Firmenzuordnung wurde noch nicht durchgeführt"));
			// From here on the test runs with the service switched on.
			context.changeConfiguration("M109", Map.of("company[1].fsales.enabled", "true"), false);

			ChangeCustomer bad = new ChangeCustomer();
			// Cut-off XML cannot be read and is answered with a fault rather than a Message.
			bad.setArg0("<interfaceData><customer>");
			assertEquals("Interner Fehler während der Verarbeitung der Daten", assertThrows(Exception_Exception.class, () -> fsales.changeCustomer(bad)).getMessage());

			InterfaceData unknown = new InterfaceData();
			unknown.getCustomer().add(customer(1, 9999, "customer"));
			// Mirror id 9999 has no customer and gets code 20; a known customer with country XX
			// below gets code 15.
			assertEquals("20", message(fsales.changeCustomer(xml(new ChangeCustomer(), unknown)).getReturn()).getError().get(0).getCode());
			unknown.getCustomer().set(0, customer(1, 1001, "customer"));
			unknown.getCustomer().get(0).setAddress(new CustomerType.Address());
			unknown.getCustomer().get(0).getAddress().setCountry("XX");
			assertEquals("15", message(fsales.changeCustomer(xml(new ChangeCustomer(), unknown)).getReturn()).getError().get(0).getCode());

			// a contact person of an unknown customer is not created
			String before = dmsFile(dms, "kontakte-1.json");
			unknown.getCustomer().clear();
			unknown.getContactPerson().add(contact(9999, 0, "Niemand"));
			assertEquals("20", message(fsales.createNewContactPerson(xml(new CreateNewContactPerson(), unknown)).getReturn()).getError().get(0).getCode());
			// The contacts file must match its earlier text exactly.
			assertEquals(before, dmsFile(dms, "kontakte-1.json"));

			GetSalesVehicleDetail detail = new GetSalesVehicleDetail();
			detail.setArg0("x");
			// The key x is answered with code 15 in a Message, not with a fault.
			assertEquals("15", message(fsales.getSalesVehicleDetail(detail).getReturn()).getError().get(0).getCode());
		} finally {
			context.shutdown();
		}
	}
}
