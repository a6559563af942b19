/*
 * Tests for the DMS engine, run against a copied DMS tree started through DMSTestTree. Each test
 * copies a fresh tree, may change files in it, starts a server context and shuts it down in a
 * finally block. The tests cover detection of the environment and version, company lists and
 * registration keys, the lock file, and the writing of versions. Two tests start a second context
 * on the same repository to show that state is read back after a restart.
 */
package de.pridanex.core.dms;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import de.fernausoft.commons.config.AbstractConfig;
import de.kfz3000plus.shared.config.ServerConfigurationParameter;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.pridanex.api.client.ApplicationSession;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.plugin.Version;
import de.pridanex.core.ServerContext;
import de.pridanex.core.client.LocalClientSession;
import de.pridanex.core.client.LocalLoginSession;
import de.pridanex.core.engine.EngineState;
import de.pridanex.services.dmsupdates.types.DMSUpdate;
import de.pridanex.shared.security.DMSUser;

class DMSEngineTest {

	/**
	 * Checks the state after start: the engine is started, the path is valid, and the version and
	 * build come from the tree. After start, CBLCONFI has no CALL_HASH_SIZE entry and sp2.cfg
	 * holds exactly two lines.
	 */
	@Test
	void startOnStandInTree() throws Exception {

		File tree = DMSTestTree.copy();
		ServerContext context = DMSTestTree.start(tree);
		try {
			DMSEngine dms = context.getDmsEngine();
			assertEquals(EngineState.STARTED, dms.getEngineState());
			assertTrue(dms.isACUEnvironment() && dms.isDmsPathValid());
			assertEquals("7.28.0", dms.getDmsVersion().toString());
			assertEquals(5120, dms.getDmsVersion().getBuild());
			assertTrue(new File(tree, "001kund.cob").isFile() && new File(tree, "001modul.cob").isFile());
			assertFalse(Files.readString(new File(tree, "CBLCONFI").toPath()).contains("CALL_HASH_SIZE"));
			assertEquals("SP2DIR=.\nSP2FONT=Arial\n", Files.readString(new File(tree, "sp2.cfg").toPath()));
			assertTrue(context.getCobolEngine().isRunning());
			// An unknown method on the "dms" receiver surfaces as a ServiceException whose cause
			// is a GenericException carrying NO_SUCH_METHOD.
			ServiceException e = assertThrows(ServiceException.class,
					() -> context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, new GenericRequest("dms", "unbekannt")));
			assertEquals(ErrorCode.NO_SUCH_METHOD, ((GenericException) e.getCause()).getErrorCode());
		} finally {
			context.shutdown();
		}
	}

	/**
	 * Company data is read from the tree's properties files and kept in order. Each entry is
	 * flattened to "number,name" so the whole list can be compared in one assertion.
	 */
	@Test
	void companiesAndRegistrationFromStandInData() throws Exception {

		File tree = DMSTestTree.copy();
		ServerContext context = DMSTestTree.start(tree);
		try {
			List<String> firmen = new ArrayList<>();
			context.getDmsEngine().getFirmen().forEach(f -> firmen.add(f.getFirmenNr() + "," + f.getBezeichnung()));
			assertEquals(List.of("1,Autohaus Beispiel Nord", "2,Autohaus Beispiel Süd"), firmen);
			DMSDAO dao = context.getDmsEngine().getDmsDAO();
			assertEquals(10001, dao.getDmsKdnr());
			assertEquals("DMS10001K", dao.getDmsKey());
			assertEquals("Autohaus Beispiel GmbH", dao.getDmsKunde());
			GenericRequest request = new GenericRequest("Grundeinstellung::Firma", "getGemeinsameDaten").put("firma", 2);
			// Company 2's shared data refers back to company 1, so the COBOL engine answers with 1
			// here.
			assertEquals(1, context.getCobolEngine().genericRequest(request).getResponse().getInt("verweisAufFirma"));
		} finally {
			context.shutdown();
		}
	}

	/**
	 * With dms.kdnrkey.override set, the customer number and key come from configuration and not
	 * from the tree. The key is stored encrypted with the PSK, and getDmsKey returns the decrypted
	 * text. The customer name still comes from the tree.
	 */
	@Test
	void keyOverrideFromConfigurationWins() throws Exception {

		ServerContext context = DMSTestTree.start(DMSTestTree.copy(), "dms.kdnrkey.override", "true", "dms.kdnr", "4711",
				"dms.key", AbstractConfig.encrypt("GEHEIM".getBytes(), ServerConfigurationParameter.PSK));
		try {
			DMSDAO dao = context.getDmsEngine().getDmsDAO();
			assertEquals(4711, dao.getDmsKdnr());
			assertEquals("GEHEIM", dao.getDmsKey());
			assertEquals("Autohaus Beispiel GmbH", dao.getDmsKunde());
		} finally {
			context.shutdown();
		}
	}

	/**
	 * With no company files, getFirmen gives an empty list rather than failing. Moving firma-1
	 * back afterwards proves that the empty answer was not cached, because the next call finds one
	 * company.
	 */
	@Test
	void noCompanyAnswerGivesEmptyListAndIsAskedAgain() throws Exception {

		File tree = DMSTestTree.copy();
		File firma1 = new File(tree, "daten/firma-1.properties");
		File moved = new File(tree, "firma-1.properties");
		Files.move(firma1.toPath(), moved.toPath());
		Files.delete(new File(tree, "daten/firma-2.properties").toPath());
		ServerContext context = DMSTestTree.start(tree);
		try {
			assertEquals(List.of(), context.getDmsEngine().getFirmen());
			assertFalse(context.getDmsEngine().isFirmaExistent(1));
			Files.move(moved.toPath(), firma1.toPath());
			assertEquals(1, context.getDmsEngine().getFirmen().size());
			assertTrue(context.getDmsEngine().isFirmaExistent(1));
		} finally {
			context.shutdown();
		}
	}

	/**
	 * Covers the lock file both ways. An own lock writes its reason into .lock and removes the
	 * file on release. A .lock written by someone else makes requestDMSLock throw with a code tied
	 * to the holder text.
	 */
	@Test
	void dmsLock() throws Exception {

		File tree = DMSTestTree.copy();
		File lockFile = new File(tree, ".lock");
		ServerContext context = DMSTestTree.start(tree);
		try {
			DMSEngine dms = context.getDmsEngine();
			dms.requestDMSLock("Test");
			assertTrue(dms.isLocked());
			assertEquals("Test", Files.readString(lockFile.toPath()));
			dms.releaseDMSLock();
			assertFalse(lockFile.exists());

			// Each row pairs the text of a foreign lock with the LockException code expected for
			// it.
			String[][] holders = { { "Nachtroutine Firma 1", "1412" }, { "Update auf 7.30", "1413" }, { "Datensicherung", "1410" } };
			for (String[] holder : holders) {
				Files.writeString(lockFile.toPath(), holder[0]);
				assertEquals(Integer.parseInt(holder[1]), assertThrows(LockException.class, () -> dms.requestDMSLock("Test")).getCode());
				assertFalse(dms.isLocked());
				// Releasing while the lock belongs to someone else leaves the file and its text
				// untouched, as the next line checks.
				dms.releaseDMSLock();
				assertEquals(holder[0], Files.readString(lockFile.toPath()));
			}
			Files.delete(lockFile.toPath());

			LocalClientSession client = new LocalClientSession("Arbeitsplatz 1");
			context.getClientEngine().addClientSession(client);
			DMSUser user = new DMSUser();
			user.setFirma(1);
			LocalLoginSession login = client.login(user, null);
			// A logged-in client without an open application refuses the lock with 1411, and no
			// lock file is created. Once an application is open, the same request succeeds.
			assertEquals(1411, assertThrows(LockException.class, () -> dms.requestDMSLock("Update")).getCode());
			assertFalse(lockFile.exists());

			login.openApplication(new ApplicationSession(20, "Zeiterfassung"));
			dms.requestDMSLock("Update");
			assertTrue(dms.isLocked());
		} finally {
			context.shutdown();
		}
	}

	/**
	 * Writes a daten/version.dat whose content differs from the program version. The path is then
	 * reported as invalid, and the lock is refused with 1410.
	 */
	@Test
	void differingDataVersionMakesPathInvalidAndLockRefused() throws Exception {

		File tree = DMSTestTree.copy();
		Files.write(new File(tree, "daten/version.dat").toPath(), new byte[] { 0, 0, 0, 7, 0, 0, 0, 27, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1 });
		ServerContext context = DMSTestTree.start(tree);
		try {
			assertFalse(context.getDmsEngine().isDmsPathValid());
			assertEquals(1410, assertThrows(LockException.class, () -> context.getDmsEngine().requestDMSLock("Test")).getCode());
		} finally {
			context.shutdown();
		}
	}

	/**
	 * setDmsVersion writes both version.dat and daten/version.dat. Each file holds six big-endian
	 * ints: major, minor, patch, two zeros, and the build, as read back with DataInputStream. A
	 * fired update event reaches the registered listener exactly once.
	 */
	@Test
	void dmsVersionWrittenToBothFilesAndListenersTold() throws Exception {

		File tree = DMSTestTree.copy();
		ServerContext context = DMSTestTree.start(tree);
		Version version = new Version(7, 29, 1);
		version.setBuild(5130);
		try {
			DMSEngine dms = context.getDmsEngine();
			List<DMSUpdateListener.DMSUpdateEvent> events = new ArrayList<>();
			dms.addDMSUpdateListener(events::add);
			Version previous = dms.getDmsVersion();
			dms.setDmsVersion(version);
			assertEquals(version, dms.getDmsVersion());
			for (String file : new String[] { "version.dat", "daten/version.dat" }) {
				try (DataInputStream in = new DataInputStream(new FileInputStream(new File(tree, file)))) {
					assertArrayEquals(new int[] { 7, 29, 1, 0, 0, 5130 }, new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readInt() });
				}
			}
			DMSUpdateListener.DMSUpdateEvent event = new DMSUpdateListener.DMSUpdateEvent(new DMSUpdate(), previous, version);
			dms.fireDMSUpdatedInstalled(event);
			assertEquals(List.of(event), events);
		} finally {
			context.shutdown();
		}
		// A new context on the same repository reads back the version that was written before
		// shutdown.
		ServerContext restarted = ServerContext.start(context.getRepositoryDir());
		try {
			assertEquals(version, restarted.getDmsEngine().getDmsVersion());
		} finally {
			restarted.shutdown();
		}
	}

	/**
	 * Deleting wrun32.exe and adding bin and lib switches detection to the IS layout, and the
	 * engine still reaches STARTED.
	 */
	@Test
	void startOnIsCobolLayout() throws Exception {

		File tree = DMSTestTree.copy();
		new File(tree, "wrun32.exe").delete();
		new File(tree, "bin").mkdir();
		new File(tree, "lib").mkdir();
		ServerContext context = DMSTestTree.start(tree);
		try {
			assertTrue(context.getDmsEngine().isISEnvironment());
			assertEquals(EngineState.STARTED, context.getDmsEngine().getEngineState());
		} finally {
			context.shutdown();
		}
	}
}
