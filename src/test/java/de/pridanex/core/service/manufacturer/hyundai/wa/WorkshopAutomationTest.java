/*
 * Exercises the workshop automation SOAP endpoints end to end. Each test starts a server on a
 * fresh copy of the DMS tree and enables the interface for company 1 with user wa, password geheim
 * and dealer D100. The tests then call the OPCode, Parts and RepairOrder ports through CXF proxies
 * built by client. Every request carries a transaction header filled by header. repairOrders,
 * newOrder and job build the read and create/change requests, and their results are read back
 * through the same ports. Because the tree is copied per test, files a test appends or creates
 * never reach another test.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode.OPCodeGet;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode.OPCodeGetRequest;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode.OPCodeMaster;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode.OPCodeSoap;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.part.PartMaster;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.part.PartsGetRequest;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.part.PartsSoap;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.*;
import de.pridanex.core.statics.Environment;

class WorkshopAutomationTest {

	/**
	 * Server for the current test; it is started in start and shut down in stop, so every test
	 * gets its own instance.
	 */
	private ServerContext context;
	/**
	 * Copy of the DMS tree that the server reads as dms.path; tests write into its daten folder to
	 * change what the server sees.
	 */
	private File dms;

	@BeforeEach
	void start() throws Exception {

		// The copy is made before the server starts, so the server is pointed at the copy and
		// never at the shared tree.
		dms = TestRepository.copyDmsTree();
		context = TestRepository.start(Map.of("dms.path", dms.getPath()));
		// These credentials and this dealer are the values header is given in the tests; a request
		// with another password or dealer comes back as an error message instead of data.
		context.changeConfiguration("HYUNDAI", Map.of("wa.username", "wa", "wa.password", "geheim", "company[1].wa.enabled", "true", "company[1].wa.dealer-id", "D100",
				"company[1].wa.hersteller-code", "h", "company[1].wa.bereich-stundensatz", "1"), false);
	}

	@AfterEach
	void stop() {

		context.shutdown();
	}

	/**
	 * Builds a new CXF proxy on every call, addressed to the server's own HTTP port and the given
	 * service name; nothing is cached, so concurrent callers never share a proxy.
	 */
	private <T> T client(Class<T> port, String name) {

		JaxWsProxyFactoryBean factory = new JaxWsProxyFactoryBean();
		factory.setServiceClass(port);
		factory.setAddress("http://127.0.0.1:" + context.getServerProperties().getProperty(Environment.HTTP_SERVER_ENGINE_PORTS) + "/hyundai/wa/" + name);
		return port.cast(factory.create());
	}

	/**
	 * Each generated web service package has its own TransactionHeader class with the same three
	 * setters, so they are called by reflection; a type lacking one fails with
	 * NoSuchMethodException. The same object is returned so it can be passed inline.
	 */
	private static <H> H header(H header, String user, String password, String dealer) throws Exception {

		header.getClass().getMethod("setUsername", String.class).invoke(header, user);
		header.getClass().getMethod("setPassword", String.class).invoke(header, password);
		header.getClass().getMethod("setDealerID", String.class).invoke(header, dealer);
		return header;
	}

	/**
	 * With a null number the request is sent without an order number, and
	 * repairOrdersComeFromTheDms expects exactly the one order 60001 back in that case.
	 */
	private RepairOrderGetResponse repairOrders(String nummer) throws Exception {

		RepairOrderGetRequest request = new RepairOrderGetRequest();
		request.setTransactionHeader(header(new TransactionHeader(), "wa", "geheim", "D100"));
		request.setRepairOrderGet(new RepairOrderGet());
		request.getRepairOrderGet().setDMSRONo(nummer);
		return client(RepairOrderSoap.class, "RepairOrder").repairOrderGet(request);
	}

	@Test
	void opCodesAndPartsComeFromTheDmsAndCallersAreChecked() throws Exception {

		OPCodeGetRequest opRequest = new OPCodeGetRequest();
		opRequest.setTransactionHeader(header(new de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode.TransactionHeader(), "wa", "geheim", "D100"));
		opRequest.setOPCodeGet(new OPCodeGet());
		opRequest.getOPCodeGet().setOPDescription("inspektion");
		List<OPCodeMaster> opCodes = client(OPCodeSoap.class, "OPCode").opCodeGet(opRequest).getOPCodeMasters().getOPCodeMaster();
		assertEquals(1, opCodes.size());
		assertEquals("INSP01", opCodes.get(0).getOPCode());
		// compareTo is used because BigDecimal.equals also compares scale, so 300 and 300.00 would
		// differ; the gross 357 is 300 times 1.19.
		assertEquals(0, new BigDecimal("300").compareTo(opCodes.get(0).getUnitPrice()));
		assertEquals(0, new BigDecimal("357").compareTo(opCodes.get(0).getUnitPriceIncludeTax()));

		PartsGetRequest partsRequest = new PartsGetRequest();
		partsRequest.setTransactionHeader(header(new de.pridanex.core.service.manufacturer.hyundai.wa.ws.part.TransactionHeader(), "wa", "geheim", "D100"));
		PartsSoap parts = client(PartsSoap.class, "Parts");
		List<PartMaster> teile = parts.partsGet(partsRequest).getPartMasters().getPartMaster();
		// The order is fixed: the first part has a stock of 6 and the second has none, which the
		// index checks below rely on.
		assertEquals(List.of("58101-1HA00", "26300-35505"), teile.stream().map(PartMaster::getPartNumber).toList());
		assertEquals(0, new BigDecimal("6").compareTo(teile.get(0).getStockQuantity()));
		assertNull(teile.get(1).getStockQuantity());

		// The same request object is reused; changing its header in place is enough to resend it
		// with other credentials.
		header(partsRequest.getTransactionHeader(), "wa", "falsch", "D100");
		var error = parts.partsGet(partsRequest).getMessageHeaders().getMessageHeader().get(0);
		assertEquals(List.of("ERROR", "02", "Username or password wrong"), List.of(error.getResultStatus(), error.getCode(), error.getDetail()));
		header(partsRequest.getTransactionHeader(), "wa", "geheim", "D999");
		// A wrong dealer ID gives a different message from a wrong password.
		assertEquals("Aktivierungsfehler", parts.partsGet(partsRequest).getMessageHeaders().getMessageHeader().get(0).getMessage());
		// Map.of rejects null values, so singletonMap is used to clear the password; with no
		// password configured, even the correct one is refused with code 02.
		context.changeConfiguration("HYUNDAI", Collections.singletonMap("wa.password", null), false);
		header(partsRequest.getTransactionHeader(), "wa", "geheim", "D100");
		error = parts.partsGet(partsRequest).getMessageHeaders().getMessageHeader().get(0);
		assertEquals(List.of("ERROR", "02", "Username or password wrong"), List.of(error.getResultStatus(), error.getCode(), error.getDetail()));

		// the rate area is the configured text: "01" is not area 1
		Files.writeString(new File(dms, "daten/wa-1.properties").toPath(), "stundensatz.01=80.00\n", StandardOpenOption.APPEND);
		// The password is restored together with the area change, otherwise the next call would
		// already fail at the login check.
		context.changeConfiguration("HYUNDAI", Map.of("wa.password", "geheim", "company[1].wa.bereich-stundensatz", "01"), false);
		opCodes = client(OPCodeSoap.class, "OPCode").opCodeGet(opRequest).getOPCodeMasters().getOPCodeMaster();
		// With the area text 01 the price goes from 300 to 200, so the 80.00 rate appended above
		// is the one applied.
		assertEquals(0, new BigDecimal("200").compareTo(opCodes.get(0).getUnitPrice()));
	}

	@Test
	void repairOrdersComeFromTheDms() throws Exception {

		RepairOrderGetResponse response = repairOrders(null);
		assertEquals("SUCCESS", response.getMessageHeaders().getMessageHeader().get(0).getResultStatus());
		List<RepairOrder> orders = response.getRepairOrderDocuments().getRepairOrderDocument().get(0).getRepairOrders().getRepairOrder();
		assertEquals(1, orders.size());
		RepairOrder order = orders.get(0);
		assertEquals("60001", order.getDMSRONo());
		assertEquals("Müller", order.getCustomers().getCustomer().get(0).getLastName());
		assertEquals("WVWZZZ1JZXW000001", order.getVehicle().getVIN());
		RequestItem job = order.getRequestItems().getRequestItem().get(0);
		assertEquals("Kunde wartet", job.getDescriptions().getDescription().get(0).getDescriptionComment());
		ServicePackage paket = job.getServicePackages().getServicePackage().get(0);
		assertEquals("INSP01", paket.getOPCodes().getOPCode().get(0).getOPCode());
		// DisplayOrder is a wrapper type, so its number is read with getValue.
		assertEquals(2, paket.getParts().getPart().get(0).getDisplayOrder().getValue());

		assertEquals("12", repairOrders("60099").getRepairOrderDocuments().getRepairOrderDocument().get(0).getRepairOrders().getRepairOrder().get(0).getDMSROStatus());
		// Creating this file in the copied tree makes reading order 60002 answer with code 99
		// instead of the order.
		new File(dms, "daten/sperre-auftrag-60002").createNewFile();
		assertEquals("99", repairOrders("60002").getMessageHeaders().getMessageHeader().get(0).getCode());
	}

	/**
	 * Builds a request item with one service package that holds one op code of quantity 1,
	 * described as Job followed by the code.
	 */
	private static RequestItem job(String opCode) {

		RequestItem item = new RequestItem();
		item.setRequestDescription("Job " + opCode);
		item.setServicePackages(new ArrayOfServicePackage());
		ServicePackage paket = new ServicePackage();
		paket.setOPCodes(new ArrayOfOPCode());
		OPCode op = new OPCode();
		op.setOPCode(opCode);
		op.setQuantity(BigDecimal.ONE);
		paket.getOPCodes().getOPCode().add(op);
		item.getServicePackages().getServicePackage().add(paket);
		return item;
	}

	/** A new order for customer 10001 and his vehicle with one job. */
	private static RepairOrderCreateChangeRequest newOrder(int mileage, String opCode) throws Exception {

		// Only the customer number and the VIN are sent, and no order number is set, so the server
		// creates a new order and fills in the rest from its own records.
		RepairOrderCreateChangeRequest request = new RepairOrderCreateChangeRequest();
		request.setTransactionHeader(header(new TransactionHeader(), "wa", "geheim", "D100"));
		RepairOrder order = new RepairOrder();
		order.setCustomers(new ArrayOfCustomer());
		order.getCustomers().getCustomer().add(new Customer());
		order.getCustomers().getCustomer().get(0).setDMSCustomerNo("10001");
		order.setVehicle(new Vehicle());
		order.getVehicle().setVIN("WVWZZZ1JZXW000001");
		order.setInMileage(new BigDecimal(mileage));
		order.setRequestItems(new ArrayOfRequestItem());
		order.getRequestItems().getRequestItem().add(job(opCode));
		request.setRepairOrder(order);
		return request;
	}

	/**
	 * Reads the first op code of the first package of the first item; an empty list anywhere on
	 * that path throws IndexOutOfBoundsException.
	 */
	private static String opCode(RepairOrder order) {

		return order.getRequestItems().getRequestItem().get(0).getServicePackages().getServicePackage().get(0).getOPCodes().getOPCode().get(0).getOPCode();
	}

	@Test
	void repairOrdersAreCreatedAndChanged() throws Exception {

		RepairOrderCreateChangeRequest request = newOrder(46000, "BREMS02");
		// order is the object held inside request, so later changes to it alter what the next call
		// sends.
		RepairOrder order = request.getRepairOrder();
		RepairOrderSoap soap = client(RepairOrderSoap.class, "RepairOrder");
		MessageHeader created = soap.repairOrderCreateChange(request).getMessageHeaders().getMessageHeader().get(0);
		// For a create, the message field carries the new order number, 60003 in this tree.
		assertEquals(List.of("SUCCESS", "60003"), List.of(created.getResultStatus(), created.getMessage()));
		RepairOrder stored = repairOrders("60003").getRepairOrderDocuments().getRepairOrderDocument().get(0).getRepairOrders().getRepairOrder().get(0);
		// Hans and HH-AB 123 were not in the request; they come from the DMS data for customer
		// 10001 and the vehicle.
		assertEquals("Hans", stored.getCustomers().getCustomer().get(0).getFirstName());
		assertEquals("HH-AB 123", stored.getVehicle().getLicensePlateNo());
		assertEquals(46000, stored.getInMileage().intValue());
		assertEquals("BREMS02", opCode(stored));

		// Setting the number turns the same request into a change of order 60001.
		order.setDMSRONo("60001");
		// Replacing the only job means the stored order must list KLIMA01 alone, with BREMS02
		// gone.
		order.getRequestItems().getRequestItem().set(0, job("KLIMA01"));
		assertEquals("60001", soap.repairOrderCreateChange(request).getMessageHeaders().getMessageHeader().get(0).getMessage());
		List<OPCode> opCodes = repairOrders("60001").getRepairOrderDocuments().getRepairOrderDocument().get(0).getRepairOrders().getRepairOrder().get(0)
				.getRequestItems().getRequestItem().get(0).getServicePackages().getServicePackage().get(0).getOPCodes().getOPCode();
		assertEquals(List.of("KLIMA01"), opCodes.stream().map(OPCode::getOPCode).toList());

		// the DMS does not work with jobs (301KFZ parameter 9 is not 1): a second job is refused
		order.getRequestItems().getRequestItem().add(job("INSP01"));
		MessageHeader refused = soap.repairOrderCreateChange(request).getMessageHeaders().getMessageHeader().get(0);
		assertEquals(List.of("ERROR", "02"), List.of(refused.getResultStatus(), refused.getCode()));
	}

	@Test
	void lineBreakInOpDescriptionKeepsOneRecordALine() throws Exception {

		RepairOrderCreateChangeRequest request = newOrder(47000, "BREMS02");
		request.getRepairOrder().getRequestItems().getRequestItem().get(0).getServicePackages().getServicePackage().get(0).getOPCodes().getOPCode().get(0)
				.setOPDescription("Bremse\nvorne");
		String nummer = client(RepairOrderSoap.class, "RepairOrder").repairOrderCreateChange(request).getMessageHeaders().getMessageHeader().get(0).getMessage();
		RepairOrder stored = repairOrders(nummer).getRepairOrderDocuments().getRepairOrderDocument().get(0).getRepairOrders().getRepairOrder().get(0);
		// The line break comes back as a single space.
		assertEquals("Bremse vorne", stored.getRequestItems().getRequestItem().get(0).getServicePackages().getServicePackage().get(0).getOPCodes().getOPCode().get(0).getOPDescription());
	}

	@Test
	void concurrentNewRepairOrdersEachKeepTheirOwnData() throws Exception {

		// Six threads and six calls per round send all of a round's creates at once; five rounds
		// repeat the race.
		ExecutorService pool = Executors.newFixedThreadPool(6);
		for (int round = 0; round < 5; round++) {
			List<Callable<String>> calls = new ArrayList<>();
			for (int i = 0; i < 6; i++) {
				// Each call gets its own value: round 2 with i 3 gives 50023 and op code OP50023,
				// and since i stays below 10, no two calls share one.
				int mileage = 50000 + 10 * round + i;
				calls.add(() -> {
					// Every call builds its own proxy and request, so only the server side is
					// shared between threads.
					MessageHeader header = client(RepairOrderSoap.class, "RepairOrder").repairOrderCreateChange(newOrder(mileage, "OP" + mileage)).getMessageHeaders().getMessageHeader().get(0);
					// A failing assertion here is thrown inside the pool and surfaces as an
					// ExecutionException from get below, with the header detail as its message.
					assertEquals("SUCCESS", header.getResultStatus(), header.getDetail());
					return header.getMessage();
				});
			}
			// invokeAll waits for every call and returns the futures in the order of the calls, so
			// index i still matches the mileage built for i.
			List<Future<String>> numbers = pool.invokeAll(calls);
			for (int i = 0; i < 6; i++) {
				RepairOrder stored = repairOrders(numbers.get(i).get()).getRepairOrderDocuments().getRepairOrderDocument().get(0).getRepairOrders().getRepairOrder().get(0);
				// Mileage and op code must both belong to the same call, which catches orders
				// whose data got mixed between concurrent creates.
				assertEquals(List.of(50000 + 10 * round + i, "OP" + (50000 + 10 * round + i)), List.of(stored.getInMileage().intValue(), opCode(stored)));
			}
		}
		pool.shutdown();
	}
}
