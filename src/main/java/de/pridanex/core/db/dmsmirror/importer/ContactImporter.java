/*
 * updateData runs both directions in order for one company. Pending mirror edits go out first, and
 * each edit the DMS accepts has its U status cleared. Then the DMS export since lastSync is merged
 * into the mirror. Each direction uses its own transaction on the engine's Hibernate session, and
 * each temporary file is deleted once it has been processed.
 */
package de.pridanex.core.db.dmsmirror.importer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.db.dmsmirror.entity.MirrorContact;
import de.pridanex.api.db.dmsmirror.entity.MirrorContactId;
import de.pridanex.core.db.dmsmirror.DMSMirrorEngine;

/**
 * Contact persons of customers and prospects. Contacts changed in the mirror (status U) are written back to
 * the DMS first (changeContactPerson.cob, status 99 = record locked: retried next time); then the contacts
 * changed in the DMS are imported (getContactPersons.cob, JSON), contacts deleted there are removed.
 */
public class ContactImporter extends AbstractDatabaseImporter {

	private static final Logger logger = Logger.getLogger(ContactImporter.class);

	/**
	 * Date properties of MirrorContact are written to and read from the DMS JSON as text in the
	 * yyyy-MM-dd HH:mm:ss pattern.
	 */
	private final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();

	public ContactImporter(DMSMirrorEngine dmsMirrorEngine) {

		super(dmsMirrorEngine);
	}

	private void exportIntoDMS(short firma) throws ImportException {

		Session s = dmsMirrorEngine.getDatabaseEngine().getHibernateSession();
		// The transaction is committed in finally even after an error, so contacts sent before the
		// failure keep their cleared status.
		s.beginTransaction();
		try {
			for (MirrorContact c : s.createQuery("from MirrorContact WHERE firma = :firma AND status = :status", MirrorContact.class)
					.setParameter("firma", firma).setParameter("status", 'U').list()) {
				// The key goes out flat as ctype, nr and lfdnr instead of the nested id, and
				// status is not sent.
				JsonObject o = gson.toJsonTree(c).getAsJsonObject();
				o.remove("id");
				o.remove("status");
				o.addProperty("ctype", c.getId().getCtype());
				o.addProperty("nr", c.getId().getNr());
				o.addProperty("lfdnr", c.getId().getLfdnr());
				File file = File.createTempFile("contact", ".json");
				try {
					Files.writeString(file.toPath(), o.toString(), StandardCharsets.UTF_8);
					saveIntoDatabase(logger, file.toPath(), "UpdateContactPerson.json", firma, "Import von Ansprechpartnern (DB -> DMS)", "application/json");
					dmsMirrorEngine.getCobolEngine().getCobolProxy().updateContactPerson(file, firma);
					// c is managed by the session, so the cleared status reaches the database at
					// commit without an explicit save.
					c.setStatus(null);
				} catch (CobolRuntimeException e) {
					// Status 99 leaves the contact at U so the next run sends it again; any other
					// status aborts the loop.
					if (e.getStatusCode() != 99) {
						throw new ImportException(e);
					}
					logger.warn("DMS meldet Datensatzsperre beim Update von Ansprechpartner " + o + ". Update-Flag bleibt bestehen");
				} finally {
					// The temp file is removed in every case, on status 99 and on errors as well.
					file.delete();
				}
			}
		} catch (IOException | RuntimeException e) {
			throw new ImportException(e);
		} finally {
			s.getTransaction().commit();
		}
	}

	private Path exportFromDMS(short firma, Date lastSync) throws ImportException {

		try {
			return dmsMirrorEngine.getCobolEngine().getCobolProxy().getContactPersons(firma, lastSync);
		} catch (IOException | CobolRuntimeException e) {
			throw new ImportException(e);
		}
	}

	private void importIntoDatabase(Path file, short firma) throws ImportException {

		Session s = dmsMirrorEngine.getDatabaseEngine().getHibernateSession();
		// Unlike exportIntoDMS, this commits only if every entry was processed; any error rolls
		// back the whole file.
		Transaction transaction = s.beginTransaction();
		boolean allFine = false;
		try {
			saveIntoDatabase(logger, file, "GetContactPersons.json", firma, "Export von Ansprechpartnern (DMS -> DB)", "application/json");
			for (JsonElement e : JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonArray()) {
				JsonObject o = e.getAsJsonObject();
				// A missing ctype, nr or lfdnr makes get return null and the call throw, which
				// rolls back the run.
				MirrorContactId id = new MirrorContactId(firma, o.get("ctype").getAsInt(), o.get("nr").getAsInt(), o.get("lfdnr").getAsInt());
				MirrorContact stored = s.get(MirrorContact.class, id);
				// A deleted entry removes the stored contact if there is one and is never merged;
				// a deleted entry with an unknown key is ignored.
				if (o.has("geloescht") && o.get("geloescht").getAsBoolean()) {
					if (stored != null) {
						s.delete(stored);
					}
					continue;
				}
				MirrorContact contact = gson.fromJson(o, MirrorContact.class);
				// The id is replaced by the key built above, whatever the JSON parsed into it.
				contact.setId(id);
				// eine noch nicht übertragene, neuere Änderung der Datenbank bleibt erhalten
				if (stored != null && stored.getStatus() != null && stored.getStatus() == 'U' && stored.getLetzteAenderungAm() != null
						&& (contact.getLetzteAenderungAm() == null || stored.getLetzteAenderungAm().after(contact.getLetzteAenderungAm()))) {
					// E.g. a stored contact at U changed at 10:05 and an incoming one changed at
					// 10:00 is skipped; an incoming change at 10:10, or a stored row not at U, is
					// merged.
					continue;
				}
				// merge copies the incoming state onto the stored row or inserts a new one, so a
				// stored status is replaced by the parsed status.
				s.merge(contact);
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
			// The export file is deleted after commit and after rollback alike.
			file.toFile().delete();
		}
	}

	@Override
	public void updateData(short companyCode, Date lastSync) throws ImportException {

		exportIntoDMS(companyCode);
		Path file = exportFromDMS(companyCode, lastSync);
		// A null path means the DMS gave no file, and the import is skipped.
		if (file != null) {
			importIntoDatabase(file, companyCode);
		}
	}

	@Override
	public void exportOnly(short companyCode, Date lastSync) throws ImportException {

		// Only triggers the DMS export and logs the returned path; the file is neither imported
		// nor deleted here.
		logger.info("Export der Ansprechpartner [Firma " + companyCode + "]: " + exportFromDMS(companyCode, lastSync));
	}
}
