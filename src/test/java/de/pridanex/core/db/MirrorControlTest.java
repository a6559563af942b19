/*
 * Checks control of the DMS mirror. A failed import puts the mirror into an error state that
 * blocks further imports, even after the source data is fixed, until a clearErrorState generic
 * message resets it. The mirror HTTP servlet and the refresh cron job each advance the stored
 * last-sync time. A second test shows that requesting company-shared data stores the shared-data
 * configuration, empties the customer mirror and clears its sync time.
 */
package de.pridanex.core.db;

import static de.pridanex.core.TestRepository.query;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import de.lanvotix.generic.GenericRequest;
import de.pridanex.api.db.dmsmirror.MirrorData;
import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;
import de.pridanex.core.db.dmsmirror.DMSMirrorEngine;
import de.pridanex.core.db.dmsmirror.cronjobs.RefreshCronJob;
import de.pridanex.core.dms.CompanyJointlyData;
import de.pridanex.core.dms.DMSEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.statics.Environment;

class MirrorControlTest {

	/**
	 * Configuration key whose {company} placeholder is filled with the company number given to
	 * getDate and setDate.
	 */
	private static final String CUSTOMER_SYNC = "mirror.last-sync.customer[{company}]";

	@Test
	void failedImportHaltsUntilClearedAndTriggersRun() throws Exception {

		File tree = TestRepository.copyDmsTree();
		ServerContext context = TestRepository.start(Map.of("dms.path", tree.getPath()));
		try {
			DatabaseEngine db = context.getDatabaseEngine();
			DMSMirrorEngine mirror = db.getDmsMirrorEngine();
			Path kunden = tree.toPath().resolve("daten/kunden-1.csv");
			byte[] good = Files.readAllBytes(kunden);
			// Appending an unparsable line makes the next customer import fail.
			Files.writeString(kunden, "kaputt\r\n", StandardOpenOption.APPEND);
			assertThrows(EngineException.class, () -> mirror.updataData(1, MirrorData.CUSTOMER));
			Files.write(kunden, good);
			// The file is good again, yet the import still fails with the halted message, because
			// the error state persists.
			assertTrue(assertThrows(EngineException.class, () -> mirror.updataData(1, MirrorData.CUSTOMER)).getMessage().contains("angehalten"));
			context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, new GenericRequest("Core::MirrorEngine", "clearErrorState"));
			mirror.updataData(1, MirrorData.CUSTOMER);
			assertEquals("3", query(db, "SELECT count(*) FROM mirror_customer"));

			Date synced = db.getDatabaseConfig().getDate(1, CUSTOMER_SYNC);
			// A short pause so that each later sync time is strictly after the one before it.
			Thread.sleep(5);
			// Requesting the mirror servlet for customers runs a sync; the body OK confirms it and
			// the stored sync time must move forward.
			URL url = new URL("http://127.0.0.1:" + context.getServerProperties().getProperty(Environment.HTTP_SERVER_ENGINE_PORTS) + "/core/dmsmirror?type=customers");
			try (InputStream in = url.openStream()) {
				assertEquals("OK", new String(in.readAllBytes()));
			}
			Date servlet = db.getDatabaseConfig().getDate(1, CUSTOMER_SYNC);
			assertTrue(servlet.after(synced));
			Thread.sleep(5);
			new RefreshCronJob().execute(null);
			assertTrue(db.getDatabaseConfig().getDate(1, CUSTOMER_SYNC).after(servlet));
		} finally {
			context.shutdown();
		}
	}

	@Test
	void companySharedDataIsStoredAndResetsTheMirror() throws Exception {

		File tree = TestRepository.copyDmsTree();
		ServerContext context = TestRepository.start(Map.of("dms.path", tree.getPath()));
		try {
			DatabaseEngine db = context.getDatabaseEngine();
			try (Connection c = db.getConnection()) {
				// A stray customer row and a sync time are set up so that the reset below can be
				// seen: afterwards the table is empty and the time is null.
				c.createStatement().executeUpdate("INSERT INTO mirror_customer (id, firma, kdnr) VALUES (999, 1, 999)");
				c.commit();
			}
			db.getDatabaseConfig().setDate(1, CUSTOMER_SYNC, new Date());
			CompanyJointlyData shared = context.getDmsEngine().getCompanyJointlyDataForCompany(2);
			assertTrue(shared.isSlaveData(DMSEngine.DataType.CUSTOMER) && !shared.isSlaveData(DMSEngine.DataType.PROSPECT));
			assertEquals(1, shared.getMasterDataCompanyNumber());
			// Company 2 takes its customer data from company 1, so company 1's dependants are
			// exactly {2}.
			assertEquals(Set.of(2), context.getDmsEngine().getCompaniesUsingDataFromCompany(1));
			assertTrue(db.getDatabaseConfig().getString("dms.DMSEngine#companyJointlyDataConfiguration").contains("gemeinsameKundenDaten"));
			assertEquals("0", query(db, "SELECT count(*) FROM mirror_customer"));
			assertNull(db.getDatabaseConfig().getDate(1, CUSTOMER_SYNC));
		} finally {
			context.shutdown();
		}
	}
}
