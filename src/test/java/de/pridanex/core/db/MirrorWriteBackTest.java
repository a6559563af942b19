/*
 * Checks write-back from the mirror to the DMS files. Customer rows marked with status U are
 * written into the customer file on the next update and then lose the mark. A lock file for one
 * record holds that record back until the lock is gone. Creating customers and contact persons,
 * deleting contacts and converting a prospect all show up in the mirror tables right away.
 */
package de.pridanex.core.db;

import static de.pridanex.core.TestRepository.query;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.hibernate.Session;
import org.junit.jupiter.api.Test;

import de.lanvotix.globals.Country;
import de.pridanex.api.db.dmsmirror.CustomerType;
import de.pridanex.api.db.dmsmirror.MirrorData;
import de.pridanex.api.db.dmsmirror.entity.MirrorCustomer;
import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;
import de.pridanex.core.db.dmsmirror.DMSMirrorEngine;
import de.pridanex.core.dms.cobol.CobolProxy;

class MirrorWriteBackTest {

	@Test
	void changesGoBackAndCreatedRecordsShowUp() throws Exception {

		File tree = TestRepository.copyDmsTree();
		ServerContext context = TestRepository.start(Map.of("dms.path", tree.getPath()));
		try {
			DatabaseEngine db = context.getDatabaseEngine();
			DMSMirrorEngine mirror = db.getDmsMirrorEngine();
			mirror.updateAll();
			Session s = db.getHibernateSession();
			s.beginTransaction();
			MirrorCustomer mueller = s.get(MirrorCustomer.class, 1001);
			mueller.setName1("Müller-Lüdenscheidt");
			// Status U marks a row for write-back; a successful write clears it to null, which the
			// coalesce turns into an empty string.
			mueller.setStatus('U');
			s.get(MirrorCustomer.class, 1002).setStatus('U');
			s.getTransaction().commit();
			// The lock file for customer 1002 makes that record be skipped, so 1001 is written and
			// cleared while 1002 keeps U.
			Path lock = Files.createFile(tree.toPath().resolve("daten/sperre-kunden-1002"));
			mirror.updataData(1, MirrorData.CUSTOMER);
			assertTrue(Files.readString(tree.toPath().resolve("daten/kunden-1.csv"), StandardCharsets.ISO_8859_1).contains(";Müller-Lüdenscheidt;"));
			assertEquals("1001:,1002:U", query(db, "SELECT id || ':' || coalesce(status, '') FROM mirror_customer WHERE id IN (1001, 1002) ORDER BY id"));
			Files.delete(lock);
			mirror.updataData(1, MirrorData.CUSTOMER);
			assertEquals("", query(db, "SELECT id FROM mirror_customer WHERE status = 'U'"));

			// Requested for company 2, the customer lands in company 1 with the next number after
			// 10003. In this fixture company 2 uses company 1's customer data.
			CobolProxy.CreateCustomerResult created = mirror.createCustomer(CustomerType.CUSTOMER, 2, "NEU", "Neu", null, "Weg 1", "20000", "Hamburg", Country.DE, "ADM");
			assertEquals("1:10004:Neu", query(db, "SELECT firma || ':' || kdnr || ':' || name1 FROM mirror_customer WHERE id = ?", created.getId()));
			int lfdnr = mirror.createContactPerson(CustomerType.CUSTOMER, 1, 10001, "VK", "Hans Junior", null, null, "0171", null, null, null, 'M');
			assertEquals("Hans Junior", query(db, "SELECT name1 FROM mirror_contact WHERE ctype = 1 AND nr = 10001 AND lfdnr = ?", lfdnr));
			mirror.deleteContactPerson(CustomerType.CUSTOMER, 1, 10001, lfdnr);
			assertEquals("0", query(db, "SELECT count(*) FROM mirror_contact WHERE nr = 10001"));
			// Conversion moves prospect 2001 into the customers under a new number and records a
			// processed entry in mirror_delp.
			int kdnr = mirror.convertProspectToCustomer(1, 2001, "ADM");
			assertEquals("Klein:20251", query(db, "SELECT name1 || ':' || plz_stadt FROM mirror_customer WHERE kdnr = ?", kdnr));
			assertEquals("0", query(db, "SELECT count(*) FROM mirror_prospect WHERE id = 2001"));
			assertEquals("5:1.1: Interessent in Kunden gewandelt", query(db, "SELECT processed_state || ':' || processed_log FROM mirror_delp"));
		} finally {
			context.shutdown();
		}
	}
}
