/*
 * Fetches the address and the letter salutation exports of one company. In one transaction it
 * deletes that company's rows of each table and inserts the exported ones. lastSync is not used,
 * so each run takes the full lists. A table whose export path is null keeps its rows unchanged.
 */
package de.pridanex.core.db.dmsmirror.importer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.db.dmsmirror.entity.MirrorSalutationAddress;
import de.pridanex.api.db.dmsmirror.entity.MirrorSalutationAddressId;
import de.pridanex.api.db.dmsmirror.entity.MirrorSalutationLetter;
import de.pridanex.api.db.dmsmirror.entity.MirrorSalutationLetterId;
import de.pridanex.core.db.dmsmirror.DMSMirrorEngine;

/**
 * Salutations (Anreden, Briefanreden): the small tables are replaced completely on every sync.
 */
public class SalutationImporter extends AbstractDatabaseImporter {

	private static final Logger logger = Logger.getLogger(SalutationImporter.class);

	public SalutationImporter(DMSMirrorEngine dmsMirrorEngine) {

		super(dmsMirrorEngine);
	}

	private Path exportFromDMS(boolean letter, short firma) throws ImportException {

		try {
			return dmsMirrorEngine.getCobolEngine().getCobolProxy().getSalutations(letter, firma);
		} catch (IOException | CobolRuntimeException e) {
			throw new ImportException(e);
		}
	}

	@Override
	public void updateData(short companyCode, Date lastSync) throws ImportException {

		Path addresses = exportFromDMS(false, companyCode);
		Path letters;
		try {
			letters = exportFromDMS(true, companyCode);
		} catch (ImportException | RuntimeException e) {
			if (addresses != null) {
				addresses.toFile().delete();
			}
			throw e;
		}
		Session s = dmsMirrorEngine.getDatabaseEngine().getHibernateSession();
		Transaction transaction = s.beginTransaction();
		boolean allFine = false;
		try {
			// Delete and inserts share the transaction, so a failure while reading or saving also
			// rolls back the delete and the old rows stay.
			if (addresses != null) {
				s.createQuery("delete from MirrorSalutationAddress where id.firma = :firma").setParameter("firma", companyCode).executeUpdate();
				for (JsonElement e : JsonParser.parseString(Files.readString(addresses, StandardCharsets.UTF_8)).getAsJsonArray()) {
					JsonObject o = e.getAsJsonObject();
					// The key is the company plus the JSON id, e.g. an entry with id 3 becomes the
					// key (company, 3).
					MirrorSalutationAddress a = new MirrorSalutationAddress(new MirrorSalutationAddressId(companyCode, o.get("id").getAsShort()));
					a.setAnrede(o.get("anrede").getAsString());
					// A duplicate id in one file makes the second save fail and rolls back the
					// whole run.
					s.save(a);
				}
			}
			if (letters != null) {
				s.createQuery("delete from MirrorSalutationLetter where id.firma = :firma").setParameter("firma", companyCode).executeUpdate();
				for (JsonElement e : JsonParser.parseString(Files.readString(letters, StandardCharsets.UTF_8)).getAsJsonArray()) {
					JsonObject o = e.getAsJsonObject();
					MirrorSalutationLetter l = new MirrorSalutationLetter(new MirrorSalutationLetterId(companyCode, o.get("id").getAsShort()));
					l.setAnrede(o.get("anrede").getAsString());
					s.save(l);
				}
			}
			allFine = true;
		} catch (IOException | RuntimeException e) {
			throw new ImportException(e);
		} finally {
			if (allFine) {
				transaction.commit();
			} else {
				transaction.rollback();
			}
			if (addresses != null) {
				addresses.toFile().delete();
			}
			if (letters != null) {
				letters.toFile().delete();
			}
		}
		// Logged only after a commit; an error has already left through the throw above.
		logger.debug("[updateData] firma:" + companyCode + " - Anreden importiert");
	}

	@Override
	public void exportOnly(short companyCode, Date lastSync) throws ImportException {

		// Runs both exports one after the other and only logs their paths; the files are left in
		// place.
		logger.info("Export der Anreden [Firma " + companyCode + "]: " + exportFromDMS(false, companyCode) + ", " + exportFromDMS(true, companyCode));
	}
}
