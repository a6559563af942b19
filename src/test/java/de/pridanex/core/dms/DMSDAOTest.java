/*
 * Checks the DMS data access object against a copied test tree. Master data read from DMS files is
 * cached per company until a file's modification time changes. The DMS Employee and
 * accounting-user login paths are covered, along with session entries in a properties file. The
 * SMS log, customer and employee exports, and manufacturer report files are checked. Printing to a
 * PDF spool and a printer that reports a COBOL status code are covered as well.
 */
package de.pridanex.core.dms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.Properties;

import org.javatuples.Pair;
import org.junit.jupiter.api.Test;

import de.kfz3000plus.shared.dto.EmployeeDto;
import de.lanvotix.globals.Brand;
import de.pridanex.api.auth.AuthentificationException;
import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.core.ServerContext;
import de.pridanex.shared.security.FibuUser;
import de.pridanex.shared.security.User;
import de.pridanex.shared.security.UserRole;

class DMSDAOTest {

	/**
	 * DMS data files are Latin-1, so every comparison reads them that way.
	 */
	private static String read(File file) throws Exception {

		return Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
	}

	/**
	 * Session and mapping files are read as UTF-8 properties.
	 */
	private static Properties properties(File file) throws Exception {

		Properties properties = new Properties();
		try (FileReader in = new FileReader(file, StandardCharsets.UTF_8)) {
			properties.load(in);
		}
		return properties;
	}

	/** Rewrites a DMS data file: unchanged modification time keeps the cache, a new one refreshes it. */
	private static void rewrite(Path file, String content, boolean touch) throws Exception {

		FileTime time = Files.getLastModifiedTime(file);
		Files.writeString(file, content, StandardCharsets.ISO_8859_1);
		// Restoring the old time exactly hides the rewrite from the cache. Adding 2000 ms moves it
		// forward by two whole seconds, so the change is detected even where file times are kept
		// coarsely.
		Files.setLastModifiedTime(file, touch ? FileTime.fromMillis(time.toMillis() + 2000) : time);
	}

	@Test
	void modulesMasterDataAndDocumentNames() throws Exception {

		File tree = DMSTestTree.copy();
		ServerContext context = DMSTestTree.start(tree);
		try {
			DMSDAO dao = context.getDmsEngine().getDmsDAO();
			// The module string for company 1 is 2000 characters long, and modules are tested by
			// number.
			assertEquals(2000, dao.getModules(1).length());
			assertTrue(dao.isModuleEnabled(1, 8) && dao.isModuleEnabled(1, 128));
			assertFalse(dao.isModuleEnabled(1, 43));
			assertEquals(FibuType.DATEV, dao.getFibuType(1));
			assertEquals(FibuType.SAGE, dao.getFibuType(2));
			// Asking for module 9 throws instead of returning false.
			assertThrows(DMSRuntimeException.class, () -> dao.isModuleEnabled(1, 9));

			assertEquals(4, dao.getHersteller(1).length());
			assertEquals("KRONBERG", dao.getHersteller(1, "J").getString("ort"));
			assertEquals(Brand.JAGUAR, dao.getBrandFromHC(1, "J"));
			assertNull(dao.getBrandFromHC(1, "X"));
			assertEquals(0, dao.getHersteller(2).length());
			Path hest = tree.toPath().resolve("daten/hest-1r7.dat");
			// Same modification time: the cached list still resolves J to JAGUAR although the file
			// now only holds NISSAN.
			rewrite(hest, "code;interne-kennung;hersteller\nN;n;NISSAN\n", false);
			assertEquals(Brand.JAGUAR, dao.getBrandFromHC(1, "J"));
			// New modification time: the file is reread, so J is gone and N resolves to NISSAN.
			rewrite(hest, "code;interne-kennung;hersteller\nN;n;NISSAN\n", true);
			assertNull(dao.getHersteller(1, "J"));
			assertEquals(Brand.NISSAN, dao.getBrandFromHC(1, "N"));
			// Company 5 has no manufacturer file, so the lookup yields null.
			assertNull(dao.getBrandFromHC(5, "N"));
			String header = "code;interne-kennung;hersteller;name1;ort;land;email\n";
			Files.writeString(tree.toPath().resolve("daten/hest-3r7.dat"), header + "J;j;JAGUAR;JLR;KRONBERG;D;\nN;n;NISSAN;NISSAN;BRUEHL;D;\n");
			Files.writeString(tree.toPath().resolve("daten/hest-4r7.dat"), header + "J;j;JAGUAR;JLR NORD;HAMBURG;D;\n");
			// Companies 3 and 4 get manufacturer files written now; loading them first makes the
			// later lookups for company 3 come from its own file.
			dao.getHersteller(3);
			dao.getHersteller(4);
			assertEquals("KRONBERG", dao.getHersteller(3, "J").getString("ort"));
			assertEquals(Brand.NISSAN, dao.getBrandFromHC(3, "N"));

			// Parameter keys are matched without regard to case: 301kfz and 301KFZ both return 2
			// from column 9.
			assertEquals(2, dao.getParameter(1, "301kfz", 9));
			assertEquals(80, dao.getParameter(1).getJSONArray("001KUN").length());
			Path ppar = tree.toPath().resolve("daten/ppar-1r7.dat");
			rewrite(ppar, "301KFZ;0;0;0;0;0;0;0;0;7\n", false);
			assertEquals(2, dao.getParameter(1, "301KFZ", 9));
			rewrite(ppar, "301KFZ;0;0;0;0;0;0;0;0;7\n", true);
			assertEquals(7, dao.getParameter(1, "301KFZ", 9));
			// Company 2 has no readable parameter file, so loading it throws IOException.
			assertThrows(java.io.IOException.class, () -> dao.getParameter(2));

			assertEquals(Map.of(1, "Rechnung", 2, "Gutschrift", 5, "Kostenvoranschlag"), dao.getBelegbezeichnungenWerkstatt(1));
		} finally {
			context.shutdown();
		}
	}

	@Test
	void authenticationAndDmsLogin() throws Exception {

		File tree = DMSTestTree.copy();
		ServerContext context = DMSTestTree.start(tree);
		try {
			DMSDAO dao = context.getDmsEngine().getDmsDAO();
			// A DMS login yields both a User and the matching employee record; wrong passwords and
			// the $wF code are rejected.
			Pair<User, EmployeeDto> employee = dao.authUser("VK1", "verkauf", 1);
			assertEquals("Vera Verkauf", employee.getValue0().getUserName());
			assertEquals(UserRole.User, employee.getValue0().getUserRole());
			assertEquals(12, employee.getValue1().getId());
			assertThrows(AuthentificationException.class, () -> dao.authUser("VK1", "falsch", 1));
			assertThrows(AuthentificationException.class, () -> dao.authUser("$wF", "egal", 1));

			// Company -1 selects the accounting-user path, which returns a FibuUser with the Admin
			// role.
			User fibu = dao.authUser("FIBU1", "buchung", -1).getValue0();
			assertTrue(fibu instanceof FibuUser);
			assertEquals("Frieda Buchhalter", fibu.getUserName());
			assertEquals(UserRole.Admin, fibu.getUserRole());
			assertThrows(AuthentificationException.class, () -> dao.authUser("NIEMAND", "buchung", -1));
			assertThrows(AuthentificationException.class, () -> dao.authUser("FIBU1", "falsch", -1));

			File sessions = new File(tree, "daten/sitzungen-1.properties");
			// A successful login stores the session under its id, with a value beginning
			// user;process id; logout removes that entry again.
			assertNotNull(dao.login("ADM", "geheim", 1, "S-1", 4711));
			assertTrue(properties(sessions).getProperty("S-1").startsWith("ADM;4711;"));
			dao.logout(1, "S-1");
			assertFalse(properties(sessions).containsKey("S-1"));
			// Company 0 is not accepted for login, so null comes back instead of a session.
			assertNull(dao.login("ADM", "geheim", 0, "S-2", 4711));

			Files.writeString(new File(tree, "daten/firma-3.properties").toPath(), "name=Autohaus Drei\n");
			Files.writeString(new File(tree, "daten/mitarbeiter-3.json").toPath(), "[{\"id\": 31, \"kuerzel\": \"CHF\", \"name\": \"Carl Chef\", \"passwort\": \"STRAßE\"}]");
			// A company added while the server is running works at once. The stored password
			// STRAßE accepts the input straße.
			assertNotNull(dao.login("CHF", "straße", 3, "S-3-B", 5102));
		} finally {
			context.shutdown();
		}
	}

	@Test
	void smsLogAndExports() throws Exception {

		File tree = DMSTestTree.copy();
		ServerContext context = DMSTestTree.start(tree);
		try {
			DMSDAO dao = context.getDmsEngine().getDmsDAO();
			dao.insertSMSLog(1, 0, "PC01", "ADM", true, 10001, "0171555666", "SMSTERM", "Ihr Termin", "");
			// The timestamp is 14 digits. The boolean true is written as K, and the empty last
			// argument leaves an empty final field before CRLF.
			assertTrue(read(new File(tree, "daten/smslog-1.csv")).matches("\\d{14};PC01;ADM;K;10001;0171555666;SMSTERM;Ihr Termin;\r\n"));

			// Only the month and day are compared: 2024-04-12 finds the customer born 12.04.1970.
			assertEquals("10001;Müller Hans;040123456;12.04.1970\r\n", read(dao.exportBirthdaySMSCustomers(1, DMSDAO.CobolDate_yyyyMMdd.parse("20240412"))));
			assertEquals("3001;10001;Müller;040123456;15.03.2023 08:30;Inspektion\r\n",
					read(dao.exportAppointmentSMSCustomers(1, DMSDAO.CobolDate_yyyyMMdd.parse("20230315"))));
			String netconnect = read(dao.exportNetconnectionData(2));
			assertEquals(4, netconnect.split("\r\n").length);
			assertTrue(netconnect.contains("10003;Weber Anna;Gartenweg 12;21073;Hamburg;DE;0171555666;\r\n"));

			assertEquals("ADM", dao.exportMitarbeiter(1, null).getJSONObject(0).getString("kuerzel"));
		} finally {
			context.shutdown();
		}
	}

	@Test
	void manufacturerReportsAndPrinting() throws Exception {

		File tree = DMSTestTree.copy();
		ServerContext context = DMSTestTree.start(tree);
		try {
			DMSDAO dao = context.getDmsEngine().getDmsDAO();
			// The initial report has two files, the parts and a summary. The summary reads 2 lines
			// and 654.30, since 12 × 18.90 + 3 × 142.50 = 226.80 + 427.50.
			Pair<File, File> initial = dao.jlrRIMGenerateInitialReport(1, Brand.JAGUAR);
			assertEquals("C2Z31754;Oelfilter;12;18.90\r\nT2H7780;Bremsbelagsatz vorn;3;142.50\r\n", read(initial.getValue0()));
			assertEquals("2;654.30\r\n", read(initial.getValue1()));
			Files.writeString(new File(tree, "tmp/jlr-ab.csv").toPath(), "T2H7780;4\n");
			dao.jlrRIMImportOrderConfirmation(1, Brand.JAGUAR, "jlr-ab.csv");
			// The imported confirmation of 4 for T2H7780 appears in the third column of the daily
			// report.
			assertEquals("C2Z31754;12;0\r\nT2H7780;3;4\r\n", read(dao.jlrRIMGenerateDailyReport(1, Brand.JAGUAR)));
			assertEquals("LR073669;5;0;199.50\r\n", read(dao.jlrRIMGenerateWeeklyReport(1, Brand.LAND_ROVER)));

			// Since yesterday only the confirmed part T2H7780 qualifies, and its order is written
			// to the second file.
			Pair<File, File> prism = dao.snaponPrism(1, Brand.JAGUAR, LocalDateTime.now().minusDays(1));
			assertTrue(read(prism.getValue0()).contains("nummer=\"T2H7780\"") && !read(prism.getValue0()).contains("C2Z31754"));
			assertTrue(read(prism.getValue1()).contains("<bestellung nummer=\"T2H7780\" menge=\"4\"/>"));
			// For NISSAN there is a parts file but no order file, so the second value is null.
			prism = dao.snaponPrism(1, Brand.NISSAN, LocalDateTime.of(2023, 1, 1, 0, 0));
			assertTrue(read(prism.getValue0()).contains("nummer=\"15208-65F0E\""));
			assertNull(prism.getValue1());

			File xfi = new File(tree, "tmp/xfi.csv");
			Files.writeString(xfi.toPath(), "FORD-1;10002;Schmidt\nFORD-9;99999;Unbekannt\n");
			// Only rows whose customer number exists are kept: 10002 maps to FORD-1, and 99999 is
			// dropped.
			dao.fordCustomerUpdateImport(1, xfi.getPath());
			assertEquals(Map.of("10002", "FORD-1"), properties(new File(tree, "daten/xfi-1.properties")));

			Path qprcfg = Path.of(System.getenv("QPRCFG"));
			Files.deleteIfExists(qprcfg);
			// The printing code reads its configuration through the path in QPRCFG, which is
			// pointed at the tree's qpr.cfg.
			Files.createSymbolicLink(qprcfg, new File(tree, "qpr.cfg").toPath());
			dao.print(1, "ADM", () -> 7, "PDF", "Rechnung 90001", "rechnung=90001;kopie=1");
			File[] printed = context.getDmsEngine().getPDFSpoolPath().listFiles();
			assertEquals(1, printed.length);
			assertTrue(read(printed[0]).startsWith("%PDF") && read(printed[0]).contains("(Rechnung 90001) '"));
			// Printing to LASER1 fails with a COBOL runtime exception whose status code is 30.
			assertEquals(30, assertThrows(CobolRuntimeException.class, () -> dao.print(1, "ADM", () -> 7, "LASER1", "Titel", "x")).getStatusCode());
		} finally {
			context.shutdown();
		}
	}
}
