/*
 * Checks mirror imports from a copied DMS tree. A full import fills every mirror table with the
 * fixture's counts. Editing source rows with a current change time makes the next import update
 * only those rows and log them as U entries. A creation time that is not numeric keeps the dates
 * already stored for that row.
 */
package de.pridanex.core.db;

import static de.pridanex.core.TestRepository.query;
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;
import de.pridanex.core.db.dmsmirror.DMSMirrorEngine;

class MirrorImportTest {

	@Test
	void fullAndDeltaImportOfTwoCompanies() throws Exception {

		File tree = TestRepository.copyDmsTree();
		ServerContext context = TestRepository.start(Map.of("dms.path", tree.getPath()));
		try {
			DatabaseEngine db = context.getDatabaseEngine();
			DMSMirrorEngine mirror = db.getDmsMirrorEngine();
			mirror.updateAll();
			// Joins, with '/', the distinct company numbers in mirror_customer followed by the row
			// counts of nine mirror tables. In 1/3/3/2/..., the leading 1 means every customer
			// belongs to company 1.
			String counts = "SELECT concat_ws('/', (SELECT string_agg(DISTINCT firma::text, '') FROM mirror_customer), (SELECT count(*) FROM mirror_customer),"
					+ " (SELECT count(*) FROM mirror_prospect), (SELECT count(*) FROM mirror_contact), (SELECT count(*) FROM mirror_vehicle),"
					+ " (SELECT count(*) FROM mirror_invoice_header), (SELECT count(*) FROM mirror_invoice_position), (SELECT count(*) FROM mirror_appointment),"
					+ " (SELECT count(*) FROM mirror_salutation_address), (SELECT count(*) FROM mirror_salutation_letter))";
			assertEquals("1/3/3/2/2/3/4/3/8/8", query(db, counts));
			assertEquals("Müller|10001|2023-03-01 10:15:12", query(db, "SELECT concat_ws('|', name1, kdnr, letzte_aenderung_am) FROM mirror_customer WHERE id = 1001"));
			// The highest log id before the edits; only entries above it are compared later, so
			// earlier full-import entries are ignored.
			String logs = query(db, "SELECT max(id) FROM mirror_log");

			Path kunden = tree.toPath().resolve("daten/kunden-1.csv");
			// The customer file is Latin-1 and is read and written as such. The Weber row gets a
			// new name and the current date and time as its change stamp. A second replace turns
			// one flag column from N to e, and the expected datenschutzerklaerung value afterwards
			// is f.
			Files.writeString(kunden, Files.readString(kunden, StandardCharsets.ISO_8859_1).replace("1003;10003;20220201;11111100;20230305;16300000;WEBER;Weber",
					"1003;10003;20220201;11111100;" + new java.text.SimpleDateFormat("yyyyMMdd;HHmmss00").format(new java.util.Date()) + ";WEBER;Weber-Neu")
					.replace(";;;2;2;;;;N;N;", ";;;2;2;;;;e;N;"), StandardCharsets.ISO_8859_1);
			Path fahrzeuge = tree.toPath().resolve("daten/fahrzeuge-1.json");
			// Only the vehicle's change timestamp moves to now, which is enough for the delta
			// import to pick it up.
			Files.writeString(fahrzeuge, Files.readString(fahrzeuge).replace("2023-03-01 10:00:00", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date())));
			mirror.updateAll();
			assertEquals("Weber-Neu|f", query(db, "SELECT concat_ws('|', name1, datenschutzerklaerung) FROM mirror_customer WHERE id = 1003"));
			// Exactly two update entries are expected, one per edited record, ordered by table
			// name.
			assertEquals("mirror_customer:1003:U,mirror_vehicle:4001:U", query(db, "SELECT concat_ws(':', table_name, table_pk, type) FROM mirror_log WHERE id > ? ORDER BY table_name", Integer.parseInt(logs)));
		} finally {
			context.shutdown();
		}
	}

	@Test
	void nonNumericTimeKeepsStoredDates() throws Exception {

		File tree = TestRepository.copyDmsTree();
		ServerContext context = TestRepository.start(Map.of("dms.path", tree.getPath()));
		try {
			DatabaseEngine db = context.getDatabaseEngine();
			db.getDmsMirrorEngine().updateAll();
			Path kunden = tree.toPath().resolve("daten/kunden-1.csv");
			// The creation time 11111100, read as 11:11:11, is replaced by the text 11:11:11,
			// while the change stamp is set to now so the row is re-imported.
			Files.writeString(kunden, Files.readString(kunden, StandardCharsets.ISO_8859_1).replace("1003;10003;20220201;11111100;20230305;16300000",
					"1003;10003;20220201;11:11:11;" + new java.text.SimpleDateFormat("yyyyMMdd;HHmmss00").format(new java.util.Date())), StandardCharsets.ISO_8859_1);
			db.getDmsMirrorEngine().updateAll();
			// Both stored values survive the bad row: creation stays 2022-02-01 11:11:11 and the
			// change time stays 2023-03-05 16:30:00, not the new stamp.
			assertEquals("2022-02-01 11:11:11|2023-03-05 16:30:00", query(db, "SELECT concat_ws('|', anlage_am, letzte_aenderung_am) FROM mirror_customer WHERE id = 1003"));
		} finally {
			context.shutdown();
		}
	}
}
