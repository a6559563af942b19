/*
 * Copies appointment records from the DMS into the mirror_appointment table. updateData calls
 * exportFromDMS, which has the COBOL proxy write the company's appointments since lastSync to a
 * JSON file. importData then streams that file's top-level array one object at a time, maps each
 * object onto a new or loaded MirrorAppointment, saves it and writes one log row per record. All
 * of this runs in a single Hibernate transaction that commits only after the whole array has been
 * read. exportOnly runs just the export step. main repeats the mapping over a local file without
 * any session, so it stores nothing.
 */
package de.pridanex.core.db.dmsmirror.importer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.db.dmsmirror.entity.MirrorAppointment;
import de.pridanex.api.utils.LoggerUtils;
import de.pridanex.core.db.dmsmirror.DMSMirrorEngine;
import de.pridanex.core.dms.cobol.CobolProxy;
import de.pridanex.core.utils.DateUtils;
import de.pridanex.core.utils.GsonParameterException;
import de.pridanex.core.utils.GsonUtils;
import de.pridanex.core.utils.GsonUtils.FieldCharakteristic;
import de.pridanex.core.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;
import org.postgresql.shaded.com.ongres.scram.common.bouncycastle.pbkdf2.RuntimeCryptoException;

/**
 * Overrides updateData and exportOnly of AbstractDatabaseImporter. It relies on the inherited
 * dmsMirrorEngine, saveIntoDatabase and log for engine access, file storage and the per-record log
 * rows.
 */
public class AppointmentImporter extends AbstractDatabaseImporter {

	private static final Logger logger = Logger.getLogger(AppointmentImporter.class);
	/**
	 * Parses the "termin" field: 14 digits with no separators, in day, month, four-digit year,
	 * hour, minute, second order; the seconds are later zeroed by withSecond(0).
	 */
	private static final DateTimeFormatter datum_formatter = DateTimeFormatter.ofPattern("ddMMyyyyHHmmss");
	/**
	 * Four-digit 24-hour clock time, for example "0730" parses to 07:30. A value such as "0960"
	 * has an out-of-range minute and makes LocalTime.parse throw DateTimeParseException.
	 */
	private static final DateTimeFormatter time_formatter = DateTimeFormatter.ofPattern("HHmm");

	/**
	 * Konstruktor
	 * @param databaseContext Datenbankkontext, der benötigt wird
	 */
	public AppointmentImporter(DMSMirrorEngine databaseContext) {
		super(databaseContext);
	}

	/**
	 * Runs the record-mapping steps of importData over a fixed local export file for company 2. It
	 * builds a MirrorAppointment per object but never opens a session, so nothing is saved. Any
	 * exception ends the loop and is reported together with the record position reached.
	 */
	public static void main(String[] args) {
		
		final String filename = "/home/user/Downloads/export.json";
		
		Path jsonFile = Paths.get(filename);
		MirrorAppointment mirrorEntity = null;
		JsonReader jsonReader = null;
		int count = 0;
		JsonObject appointment = null;
		LocalDateTime lastSync = null;
		// Company number stamped on every entity built here and shown in the summary log line.
		short firma = 2;
		
		// The export is read as ISO-8859-15, the same as in importData; the charset must match the
		// encoding the DMS export is written in, or non-ASCII text is misread.
		try (BufferedReader reader = Files.newBufferedReader(jsonFile, Charset.forName("ISO8859-15"))) {
			jsonReader = new JsonReader(reader);
			
			// Start des Arrays
			jsonReader.beginArray();

			// Tupel für Tupel...
			while (jsonReader.hasNext()) {
				
				// Incremented before the object is parsed, so when a record fails the catch block
				// reports its 1-based position in the array.
				count++;
				
				// Flag, ob der Datensatz neu angelegt werden muss
				boolean createNew = false;
				
				// Nächstes JSON-Objekt auslesen
				appointment = JsonParser.parseReader(jsonReader).getAsJsonObject();
				
				int id = GsonUtils.getIntegerPrimitive(appointment, "id");

				if (lastSync != null) {
					throw new RuntimeCryptoException("nä");
				}
				// With no lastSync, each record is built as a fresh entity carrying only the id
				// and company, like the first-load branch of importData.
				createNew = true;
				mirrorEntity = new MirrorAppointment();
				mirrorEntity.setId(id);
				mirrorEntity.setFirma(firma);
				
				String anlageBediener = GsonUtils.getString(appointment, "anlage-durch", FieldCharakteristic.NULL);
				String anlageDatum = GsonUtils.getString(appointment, "anlage-am", FieldCharakteristic.NULL);
				String aenderungBediener = GsonUtils.getString(appointment, "letzte-aenderung-durch", FieldCharakteristic.NULL);
				String aenderungDatum = GsonUtils.getString(appointment, "letzte-aenderung-am", FieldCharakteristic.NULL);
				
				// Daten konvertieren
				Date anlageDatumDate = null;
				Date aenderungDatumDate = null;
				// Missing or null strings leave the Date null; a malformed string throws
				// java.text.ParseException, which stops the whole run rather than just this
				// record.
				if (anlageDatum != null) {
					anlageDatumDate = DateUtils.createDateFormat_ddMMyyyyHHmmssSSS().parse(anlageDatum);
				}
				if (aenderungDatum != null) {
					aenderungDatumDate = DateUtils.createDateFormat_ddMMyyyyHHmmssSSS().parse(aenderungDatum);
				}

				// Mögliche Fehler prüfen
				if (!createNew) {
					
					// Prüfe das Flag gelöscht
					if (mirrorEntity.isDeleted()) {
						throw new ImportException("Der Termin mit der ID " + mirrorEntity.getId() + " wurde als gelöscht markiert. Dies muss ein Fehler sein!");
					}

					// Prüfe die Firma
					if (mirrorEntity.getFirma() != firma) {
						throw new ImportException("Der Termin mit der ID " + mirrorEntity.getId() + " existiert in der Datenbank innerhalb einer anderen Firma. Dies muss ein Fehler sein!");
					}
					
					// Änderungsdatum überprüfen
					if (Utils.equals(aenderungDatumDate, mirrorEntity.getLetzteAenderungAm())) {
						logger.debug("Überlappende Abfrage. Datensatz " + mirrorEntity.getId() + " hat sich nicht geändert und wird übersprungen");
						count--;
						continue; // Weiter mit dem nächsten Datensatz
					}
				}

				// Daten an das Objekt binden
				mirrorEntity.setAnlageAm(anlageDatumDate);
				mirrorEntity.setAnlageDurch(anlageBediener);
				mirrorEntity.setLetzteAenderungAm(aenderungDatumDate);
				mirrorEntity.setLetzteAenderungDurch(aenderungBediener);

				// Zeroing the seconds stores the appointment at minute precision, e.g. a parsed
				// 14:30:45 becomes 14:30:00; the SMS reminder time below is derived from this
				// truncated value.
				LocalDateTime termin = GsonUtils.getLocalDateTime(appointment, "termin", datum_formatter, FieldCharakteristic.MANDATORY).withSecond(0);
				mirrorEntity.setTermin(DateUtils.asDate(termin));

				mirrorEntity.setSplitTermin(GsonUtils.getBooleanPrimitive(appointment, "aufgeteilt"));
				mirrorEntity.setSplitTermin(GsonUtils.getBoolean(appointment, "aufgeteilt", false));

				mirrorEntity.setNummer(GsonUtils.getShortPrimitive(appointment, "laufende-nummer"));

				mirrorEntity.setKundeId(GsonUtils.getInteger(appointment, "kunde-id", FieldCharakteristic.NULL));

				mirrorEntity.setKundeNummer(GsonUtils.getInteger(appointment, "kunde-nummer", FieldCharakteristic.NULL));

				mirrorEntity.setKundeName(GsonUtils.getString(appointment, "kunde-name", FieldCharakteristic.NULL));

				mirrorEntity.setKundeSuchbegriff(GsonUtils.getString(appointment, "kunde-suchbegriff", FieldCharakteristic.NULL));

				mirrorEntity.setFahrzeugId(GsonUtils.getInteger(appointment, "fahrzeug-id", FieldCharakteristic.NULL));

				mirrorEntity.setFahrzeugFahrgestellnummer(GsonUtils.getString(appointment, "fahrzeug-fahrgestellnummer", FieldCharakteristic.NULL));

				mirrorEntity.setFahrzeugKennzeichen(GsonUtils.getString(appointment, "fahrzeug-kennzeichen", FieldCharakteristic.NULL));

				mirrorEntity.setFahrzeugTyp(GsonUtils.getString(appointment, "fahrzeug-typ", FieldCharakteristic.NULL));

				mirrorEntity.setFlagErsatzfahrzeug(GsonUtils.getBooleanPrimitive(appointment, "flag-ersatzfahrzeug"));

				mirrorEntity.setFlagMechanik(GsonUtils.getBooleanPrimitive(appointment, "flag-mechanik"));

				mirrorEntity.setFlagLack(GsonUtils.getBooleanPrimitive(appointment, "flag-lack"));

				mirrorEntity.setFlagElektrik(GsonUtils.getBooleanPrimitive(appointment, "flag-elektrik"));

				mirrorEntity.setFlagWartekunde(GsonUtils.getBooleanPrimitive(appointment, "flag-kunde-wartet"));

				mirrorEntity.setFlagHolbringservice(GsonUtils.getBooleanPrimitive(appointment, "flag-holbringservice"));

				mirrorEntity.setFlagKarosserie(GsonUtils.getBooleanPrimitive(appointment, "flag-karosserie"));

				mirrorEntity.setFlagReifenwechsel(GsonUtils.getBooleanPrimitive(appointment, "flag-reifenwechsel"));

				mirrorEntity.setFlagAbholtermin(GsonUtils.getBooleanPrimitive(appointment, "flag-abholtermin"));

				// Only the time of day is taken from holbringservice-uhrzeit; it is attached to
				// the date the import runs, via LocalDate.now(), not to the appointment date.
				if (mirrorEntity.isFlagHolbringservice()) {
					String holbringUhrzeit = GsonUtils.getString(appointment, "holbringservice-uhrzeit", FieldCharakteristic.NULL);
					if (holbringUhrzeit != null) {
						LocalTime time = LocalTime.parse(holbringUhrzeit, time_formatter);
						LocalDateTime holbringDate = LocalDate.now().atTime(time);
						mirrorEntity.setHolbringserviceUhrzeit(DateUtils.asDate(holbringDate));
					}
				} else {
					mirrorEntity.setHolbringserviceUhrzeit(null);
				}
				
				mirrorEntity.setDauer(GsonUtils.getBigDecimal(appointment, "dauer", FieldCharakteristic.NULL));

				mirrorEntity.setBemerkung(GsonUtils.getString(appointment, "bemerkung", FieldCharakteristic.NULL));

				mirrorEntity.setText(GsonUtils.getString(appointment, "text", FieldCharakteristic.NULL));

				mirrorEntity.setWerkstattAuftragNummer(GsonUtils.getInteger(appointment, "werkstatt-auftrag", FieldCharakteristic.NULL));
				
				mirrorEntity.setMietwagenAuftragNummer(GsonUtils.getString(appointment, "mietwagen-auftrag", FieldCharakteristic.NULL));

				mirrorEntity.setAnnehmerId(GsonUtils.getInteger(appointment, "annehmer-id", FieldCharakteristic.NULL));

				mirrorEntity.setAnnehmerNummer(GsonUtils.getInteger(appointment, "annehmer-nummer", FieldCharakteristic.NULL));

				mirrorEntity.setAnnehmerName(GsonUtils.getString(appointment, "annehmer-name", FieldCharakteristic.NULL));

				mirrorEntity.setMonteurId(GsonUtils.getInteger(appointment, "monteur-id", FieldCharakteristic.NULL));

				mirrorEntity.setMonteurNummer(GsonUtils.getInteger(appointment, "monteur-nummer", FieldCharakteristic.NULL));

				mirrorEntity.setSmsErinnerung(GsonUtils.getBooleanPrimitive(appointment, "sms-erinnerung"));

				// sms_erinnerung_tag: Character(1) mandatory
				if (mirrorEntity.isSmsErinnerung()) {
					mirrorEntity.setSmsErinnerungTag(GsonUtils.getCharacter(appointment, "sms-erinnerung-tag", FieldCharakteristic.MANDATORY));
					mirrorEntity.setSmsErinnerungUhrzeit(GsonUtils.getString(appointment, "sms-erinnerung-uhrzeit", FieldCharakteristic.MANDATORY));
					LocalTime time = LocalTime.parse(mirrorEntity.getSmsErinnerungUhrzeit(), time_formatter);
					LocalDateTime smsErinnerung = null;
					// 'S' subtracts the configured hours and minutes from the appointment, 'T'
					// sets that clock time on the appointment day, and 'V' sets it on the previous
					// day; any other character throws.
					switch (mirrorEntity.getSmsErinnerungTag()) {
						case 'S':
							smsErinnerung = DateUtils.asLocalDateTime(mirrorEntity.getTermin());
							smsErinnerung = smsErinnerung.minusHours(time.getHour()).minusMinutes(time.getMinute());
							break;
						case 'T':
							smsErinnerung = DateUtils.asLocalDateTime(mirrorEntity.getTermin());
							smsErinnerung = smsErinnerung.withHour(time.getHour()).withMinute(time.getMinute());
							break;
						case 'V':
							smsErinnerung = DateUtils.asLocalDateTime(mirrorEntity.getTermin()).minusDays(1);
							smsErinnerung = smsErinnerung.withHour(time.getHour()).withMinute(time.getMinute());
							break;
						default:
							throw new GsonParameterException("Unbekannte Ausprägung von sms-erinnerung-tag: " + mirrorEntity.getSmsErinnerungTag());
					}
					System.out.println(smsErinnerung);
					mirrorEntity.setSmsErinnerungDatum(DateUtils.asDate(smsErinnerung));
				} else {
					mirrorEntity.setSmsErinnerungTag(null);
					mirrorEntity.setSmsErinnerungUhrzeit(null);
					mirrorEntity.setSmsErinnerungDatum(null);
				}

				mirrorEntity.setEmailErinnerung(GsonUtils.getBooleanPrimitive(appointment, "email-erinnerung"));

				// Here the deletion flag is read after all other fields, so a deleted record is
				// still mapped in full, unlike importData.
				mirrorEntity.setDeleted(GsonUtils.getBooleanPrimitive(appointment, "geloescht"));
				
			}
			
			// Ende des Arrays
			jsonReader.endArray();
			
			// The summary is logged only if at least one object was read from the array.
			if (count > 0) {
				LoggerUtils.info(logger, "[importData] firma:{0} - {1} Datensätze importiert", firma, count);
			}
		} catch (Exception e) {
			// Any exception, including a malformed array or date, ends the run; count is then the
			// position of the record being processed, not a number of successfully mapped records.
			System.err.println("Fehler in Datensatz " + count);
			e.printStackTrace();
		}
		// Printed after success and after failure alike, so on failure it shows how far the loop
		// got.
		System.out.println("Abgeschlossen. Anzahl Datensätze: " + count);
	}
	
	/**
	 * Ruft die Exportschnittstelle im DMS auf, schreibt die Daten direkt in eine Exportdatei
	 * und gibt diese zurück.
	 * @throws ImportException
	 */
	private Path exportFromDMS(short firma, LocalDateTime lastSync) throws ImportException {
		// Asks the engine's COBOL proxy for the export file. updateData treats a null path as no
		// export. IOException and CobolRuntimeException are both wrapped in ImportException, so
		// callers handle a single checked type.
		try {
			CobolProxy cobolProxy = dmsMirrorEngine.getCobolEngine().getCobolProxy();
			return cobolProxy.getAppointments(firma, lastSync);
		} catch (IOException e) {
			throw new ImportException(e);
		} catch (CobolRuntimeException e) {
			throw new ImportException(e);
		}
	}
	
	/**
	 * Importiert die Daten aus der der JSON Datei  in die Datenbanktabelle "mirror_appointment".
	 * @param jsonFile Pfad zur JSON-Datei
	 * @param lastSync Zeitpunkt der letzten Synchronisation
	 * @throws ImportException
	 */
	private void importData(Path jsonFile, short firma, LocalDateTime lastSync) throws ImportException {

		LoggerUtils.debug(logger, "[importData] firma:{0} - Starte Importvorgang in die Datenbank. Quelle:{1}", firma, jsonFile.toAbsolutePath().toString());

		// One session and one transaction cover the entire file: the records are committed
		// together at the end, or rolled back together in finally if anything fails before the
		// commit.
		Session s = dmsMirrorEngine.getDatabaseEngine().getHibernateSession();
		Transaction transaction = s.beginTransaction();

		// Counts records actually written; skipped unchanged records are subtracted again before
		// continue.
		int count = 0;
		// 0 means the export file has not been stored yet. The IOException/ParseException handler
		// checks this same value and stores the file if the failure came before the first record.
		int fileId = 0;
		MirrorAppointment mirrorEntity = null;
		JsonReader jsonReader = null;
		JsonObject appointment = null;
		try (BufferedReader reader = Files.newBufferedReader(jsonFile, Charset.forName("ISO8859-15"))) {
			jsonReader = new JsonReader(reader);
			
			// Start des Arrays
			jsonReader.beginArray();

			// Tupel für Tupel...
			while (jsonReader.hasNext()) {
	
				count++;
				
				// Beim ersten Datensatz wird die JSON-Datei in der Datenbank gespeichert.
				// Alle Logeinträge werden auf dieselbe fileId verbucht.
				if (fileId == 0) {
					// Because this runs inside the loop, an empty array stores no file and writes
					// no log rows.
					fileId = saveIntoDatabase(logger, jsonFile, "GetAppointments.json", firma, "Export von Terminen (DMS -> DB)", "text/json");
				}
				
				// Flag, ob der Datensatz neu angelegt werden muss
				boolean createNew = false;
				
				// Nächstes JSON-Objekt auslesen
				appointment = JsonParser.parseReader(jsonReader).getAsJsonObject();
				
				int id = GsonUtils.getIntegerPrimitive(appointment, "id");

				// Keine Daten mehr in DB: Vorgang schneller als beim Verfahren über Hibernate
				if (lastSync == null) {
					createNew = true;
					mirrorEntity = new MirrorAppointment();
					mirrorEntity.setId(id);
					mirrorEntity.setFirma(firma);
				} else { // Daten in DB vorhanden
					
					// Bestehende Daten abfragen
					Query<MirrorAppointment> query = s.createQuery("from MirrorAppointment WHERE id = :id", MirrorAppointment.class);
					query.setParameter("id", id);
					mirrorEntity = query.uniqueResult();
					
					// Kein Ergebnis: Datensatz neu anlegen
					if (mirrorEntity == null) {
						// Even in incremental mode, an id unknown to the table is inserted as a
						// new record.
						createNew = true;
						mirrorEntity = new MirrorAppointment();
						mirrorEntity.setId(id);
						mirrorEntity.setFirma(firma);
					}
				}
				
				String anlageBediener = GsonUtils.getString(appointment, "anlage-durch", FieldCharakteristic.NULL);
				String anlageDatum = GsonUtils.getString(appointment, "anlage-am", FieldCharakteristic.NULL);
				String aenderungBediener = GsonUtils.getString(appointment, "letzte-aenderung-durch", FieldCharakteristic.NULL);
				String aenderungDatum = GsonUtils.getString(appointment, "letzte-aenderung-am", FieldCharakteristic.NULL);
				
				// Daten konvertieren
				Date anlageDatumDate = null;
				Date aenderungDatumDate = null;
				if (anlageDatum != null) {
					anlageDatumDate = DateUtils.createDateFormat_ddMMyyyyHHmmssSSS().parse(anlageDatum);
				}
				if (aenderungDatum != null) {
					aenderungDatumDate = DateUtils.createDateFormat_ddMMyyyyHHmmssSSS().parse(aenderungDatum);
				}

				// Mögliche Fehler prüfen
				if (!createNew) {
					
					// Prüfe Anlagedatum
					if (mirrorEntity.getAnlageAm() != null && anlageDatumDate != null) {
						// Both timestamps are compared at whole-second precision, so 10:15:30.250
						// and 10:15:30.000 both become 10:15:30 and count as equal.
						LocalDateTime d1 = DateUtils.asLocalDateTime(mirrorEntity.getAnlageAm()).withNano(0);
						LocalDateTime d2 = DateUtils.asLocalDateTime(anlageDatumDate).withNano(0);
						if (!d1.equals(d2)) {
							throw new ImportException("Der Termin mit der ID " + mirrorEntity.getId() + " hat ein anderes Anlagedatum als mit diesem Datensatz gemeldet wurde. Dies muss ein Fehler sein!");							
						}
					} else {
						// This branch is reached only when at least one side is null. The
						// reference comparison passes only when both are null, so a stored date
						// with none reported, or the reverse, aborts the import.
						if (mirrorEntity.getAnlageAm() != (anlageDatumDate)) {
							throw new ImportException("Der Termin mit der ID " + mirrorEntity.getId() + " hat ein anderes Anlagedatum als mit diesem Datensatz gemeldet wurde. Dies muss ein Fehler sein!");							
						}
					}
					
					// Prüfe die Firma
					if (mirrorEntity.getFirma() != firma) {
						// The thrown exception leaves the loop before the commit, so the records
						// already saved from this file are rolled back in finally.
						throw new ImportException("Der Termin mit der ID " + mirrorEntity.getId() + " existiert in der Datenbank innerhalb einer anderen Firma. Dies muss ein Fehler sein!");
					}
					
					// Änderungsdatum überprüfen
					if (Utils.equals(aenderungDatumDate, mirrorEntity.getLetzteAenderungAm())) {
						logger.debug("Überlappende Abfrage. Datensatz " + mirrorEntity.getId() + " hat sich nicht geändert und wird übersprungen");
						count--;
						continue; // Weiter mit dem nächsten Datensatz
					}
				}

				// Daten an das Objekt binden
				mirrorEntity.setAnlageAm(anlageDatumDate);
				mirrorEntity.setAnlageDurch(anlageBediener);
				mirrorEntity.setLetzteAenderungAm(aenderungDatumDate);
				mirrorEntity.setLetzteAenderungDurch(aenderungBediener);

				// Same truncation to whole minutes as in main; the SMS reminder computation below
				// reads this stored value through getTermin().
				LocalDateTime termin = GsonUtils.getLocalDateTime(appointment, "termin", datum_formatter, FieldCharakteristic.MANDATORY).withSecond(0);
				mirrorEntity.setTermin(DateUtils.asDate(termin));

				mirrorEntity.setNummer(GsonUtils.getShortPrimitive(appointment, "laufende-nummer"));

				mirrorEntity.setDauer(GsonUtils.getBigDecimal(appointment, "dauer", FieldCharakteristic.MANDATORY));				
				
				// The deletion flag is read before the detail fields. A deleted record updates
				// only id, company, audit fields, termin, nummer and dauer; every other column
				// keeps the entity's previous value, or its default for a new entity.
				mirrorEntity.setDeleted(GsonUtils.getBooleanPrimitive(appointment, "geloescht"));

				// Nur wenn keine Löschmarkierung gesetzt ist müssen weitere Daten gesetzt werden
				if (!mirrorEntity.isDeleted()) {

					mirrorEntity.setSplitTermin(GsonUtils.getBooleanPrimitive(appointment, "aufgeteilt"));
					mirrorEntity.setSplitTermin(GsonUtils.getBoolean(appointment, "aufgeteilt", false));

					mirrorEntity.setKundeId(GsonUtils.getInteger(appointment, "kunde-id", FieldCharakteristic.NULL));

					mirrorEntity.setKundeNummer(GsonUtils.getInteger(appointment, "kunde-nummer", FieldCharakteristic.NULL));

					mirrorEntity.setKundeName(GsonUtils.getString(appointment, "kunde-name", FieldCharakteristic.NULL));

					mirrorEntity.setKundeSuchbegriff(GsonUtils.getString(appointment, "kunde-suchbegriff", FieldCharakteristic.NULL));

					mirrorEntity.setFahrzeugId(GsonUtils.getInteger(appointment, "fahrzeug-id", FieldCharakteristic.NULL));

					mirrorEntity.setFahrzeugFahrgestellnummer(GsonUtils.getString(appointment, "fahrzeug-fahrgestellnummer", FieldCharakteristic.NULL));

					mirrorEntity.setFahrzeugKennzeichen(GsonUtils.getString(appointment, "fahrzeug-kennzeichen", FieldCharakteristic.NULL));

					mirrorEntity.setFahrzeugTyp(GsonUtils.getString(appointment, "fahrzeug-typ", FieldCharakteristic.NULL));

					mirrorEntity.setFlagErsatzfahrzeug(GsonUtils.getBooleanPrimitive(appointment, "flag-ersatzfahrzeug"));

					mirrorEntity.setFlagMechanik(GsonUtils.getBooleanPrimitive(appointment, "flag-mechanik"));

					mirrorEntity.setFlagLack(GsonUtils.getBooleanPrimitive(appointment, "flag-lack"));

					mirrorEntity.setFlagElektrik(GsonUtils.getBooleanPrimitive(appointment, "flag-elektrik"));

					mirrorEntity.setFlagWartekunde(GsonUtils.getBooleanPrimitive(appointment, "flag-kunde-wartet"));

					mirrorEntity.setFlagHolbringservice(GsonUtils.getBooleanPrimitive(appointment, "flag-holbringservice"));

					mirrorEntity.setFlagKarosserie(GsonUtils.getBooleanPrimitive(appointment, "flag-karosserie"));

					mirrorEntity.setFlagReifenwechsel(GsonUtils.getBooleanPrimitive(appointment, "flag-reifenwechsel"));

					mirrorEntity.setFlagAbholtermin(GsonUtils.getBooleanPrimitive(appointment, "flag-abholtermin"));

					// For example "0745" becomes 07:45 on the day the import runs. If the flag is
					// set but no time is sent, the entity keeps its previous value; the value is
					// cleared only when the flag is off.
					if (mirrorEntity.isFlagHolbringservice()) {
						String holbringUhrzeit = GsonUtils.getString(appointment, "holbringservice-uhrzeit", FieldCharakteristic.NULL);
						if (holbringUhrzeit != null) {
							LocalTime time = LocalTime.parse(holbringUhrzeit, time_formatter);
							LocalDateTime holbringDate = LocalDate.now().atTime(time);
							mirrorEntity.setHolbringserviceUhrzeit(DateUtils.asDate(holbringDate));
						}
					} else {
						mirrorEntity.setHolbringserviceUhrzeit(null);
					}

					mirrorEntity.setBemerkung(GsonUtils.getString(appointment, "bemerkung", FieldCharakteristic.NULL));

					mirrorEntity.setText(GsonUtils.getString(appointment, "text", FieldCharakteristic.NULL));

					mirrorEntity.setWerkstattAuftragNummer(GsonUtils.getInteger(appointment, "werkstatt-auftrag", FieldCharakteristic.NULL));
					
					mirrorEntity.setMietwagenAuftragNummer(GsonUtils.getString(appointment, "mietwagen-auftrag", FieldCharakteristic.NULL));

					mirrorEntity.setAnnehmerId(GsonUtils.getInteger(appointment, "annehmer-id", FieldCharakteristic.NULL));

					mirrorEntity.setAnnehmerNummer(GsonUtils.getInteger(appointment, "annehmer-nummer", FieldCharakteristic.NULL));

					mirrorEntity.setAnnehmerName(GsonUtils.getString(appointment, "annehmer-name", FieldCharakteristic.NULL));

					mirrorEntity.setMonteurId(GsonUtils.getInteger(appointment, "monteur-id", FieldCharakteristic.NULL));

					mirrorEntity.setMonteurNummer(GsonUtils.getInteger(appointment, "monteur-nummer", FieldCharakteristic.NULL));
					
					// team
					mirrorEntity.setTeam(GsonUtils.getString(appointment, "team", FieldCharakteristic.NULL));

					mirrorEntity.setSmsErinnerung(GsonUtils.getBooleanPrimitive(appointment, "sms-erinnerung"));

					// sms_erinnerung_tag: Character(1) mandatory
					if (mirrorEntity.isSmsErinnerung()) {
						mirrorEntity.setSmsErinnerungTag(GsonUtils.getCharacter(appointment, "sms-erinnerung-tag", FieldCharakteristic.MANDATORY));
						mirrorEntity.setSmsErinnerungUhrzeit(GsonUtils.getString(appointment, "sms-erinnerung-uhrzeit", FieldCharakteristic.MANDATORY));
						// Only a malformed clock time is tolerated here: it disables the reminder
						// for this record and the import goes on. An unknown tag character is not
						// caught and ends the import, with a rollback in finally.
						try {
							LocalTime time = LocalTime.parse(mirrorEntity.getSmsErinnerungUhrzeit(), time_formatter);
							LocalDateTime smsErinnerung = null;
							// Example with the appointment at 10:00 and uhrzeit "0130": 'S' gives
							// 08:30 the same day, 'T' gives 01:30 the same day and 'V' gives 01:30
							// the day before. With 'S', the appointment at 00:30 and "0100", the
							// result falls on the previous day at 23:30.
							switch (mirrorEntity.getSmsErinnerungTag()) {
								case 'S':
									smsErinnerung = DateUtils.asLocalDateTime(mirrorEntity.getTermin());
									smsErinnerung = smsErinnerung.minusHours(time.getHour()).minusMinutes(time.getMinute());
									break;
								case 'T':
									smsErinnerung = DateUtils.asLocalDateTime(mirrorEntity.getTermin());
									smsErinnerung = smsErinnerung.withHour(time.getHour()).withMinute(time.getMinute());
									break;
								case 'V':
									smsErinnerung = DateUtils.asLocalDateTime(mirrorEntity.getTermin()).minusDays(1);
									smsErinnerung = smsErinnerung.withHour(time.getHour()).withMinute(time.getMinute());
									break;
								default:
									throw new GsonParameterException("Unbekannte Ausprägung von sms-erinnerung-tag: " + mirrorEntity.getSmsErinnerungTag());
							}
							mirrorEntity.setSmsErinnerungDatum(DateUtils.asDate(smsErinnerung));
						} catch (DateTimeParseException e) {
							// Resets all four reminder fields together, so an entity never keeps a
							// reminder flag without a matching tag, time and date.
							logger.error("Fehler bei der Interpretation der Uhrzeit '" + mirrorEntity.getSmsErinnerungUhrzeit() + "' für ID " + mirrorEntity.getId() + ". Setze SMS-Erinnerung auf null", e);
							mirrorEntity.setSmsErinnerung(false);
							mirrorEntity.setSmsErinnerungTag(null);
							mirrorEntity.setSmsErinnerungUhrzeit(null);
							mirrorEntity.setSmsErinnerungDatum(null);
						}
					} else {
						// Clears the reminder details so that stale values from an existing row do
						// not survive an update that turned the reminder off.
						mirrorEntity.setSmsErinnerungTag(null);
						mirrorEntity.setSmsErinnerungUhrzeit(null);
						mirrorEntity.setSmsErinnerungDatum(null);
					}

					mirrorEntity.setEmailErinnerung(GsonUtils.getBooleanPrimitive(appointment, "email-erinnerung"));

				}
					
				// save
				s.saveOrUpdate(mirrorEntity);

				// Log
				LogType logType = null;
				// A new record is logged as INSERT even if it arrives already marked geloescht. An
				// existing record is logged as DELETE when the flag is set, otherwise as UPDATE.
				if (createNew) {
					logType = LogType.INSERT;
				} else {
					if (mirrorEntity.isDeleted()) {
						logType = LogType.DELETE;
					} else {
						logType = LogType.UPDATE;
					}
				}
				// The log row gets the same session and the file id shared by every record of this
				// file.
				log(s, firma, "mirror_appointment", mirrorEntity.getId(), logType, new Date(), fileId);
				
			}
			
			// Ende des Arrays
			jsonReader.endArray();
			
			if (count > 0) {
				LoggerUtils.info(logger, "[importData] firma:{0} - {1} Datensätze importiert", firma, count);
			}
			
			// Reached only after the closing bracket of the array has been read. Any exception
			// before this point leaves the transaction active, and finally rolls it back.
			transaction.commit();
		} catch (RuntimeException e) {
			// Logs the last parsed object so the failing record can be located, then rethrows
			// wrapped in ImportException.
			logger.error("Daten konnten nicht eingeladen werden. Die Quelldatei wird in die Datenbank gespeichert", e);
			if (appointment != null) {
				logger.error("letzter verarbeiteter Datensatz: " + appointment.toString());
			}
			throw new ImportException(e.getLocalizedMessage(), e);
		} catch (IOException | ParseException e) {
			// Stores the export file when the failure happened before the first record could store
			// it, e.g. an IOException at beginArray.
			if (fileId == 0) {
				fileId = saveIntoDatabase(logger, jsonFile, "GetAppointments.json", firma, "Export von Terminen (DMS -> DB)", "text/json");
			}
			logger.error("Daten konnten nicht eingeladen werden. Die Quelldatei wird in die Datenbank gespeichert", e);
			if (appointment != null) {
				logger.error("letzter verarbeiteter Datensatz: " + appointment.toString());
			}
			throw new ImportException(e);
		} finally {
			// Errors while closing are ignored; the try-with-resources has already closed the
			// underlying reader before finally runs.
			if (jsonReader != null) {
				try {
					jsonReader.close();
				} catch (IOException ex) {
				}
			}
			try {
				// The export file is deleted after success and after failure alike; once deleted,
				// only a stored copy made through saveIntoDatabase remains.
				Files.delete(jsonFile);
			} catch (IOException e) {
				logger.error("Fehler beim löschen der Exportdatei", e);
			}
			// After a successful commit the transaction is no longer active, so the rollback runs
			// only on failure paths.
			if (transaction.isActive()) {
				try {
					transaction.rollback();
				} catch (HibernateException e2) {
					logger.error("Fehler während der Ausführung von commit/rollback!!", e2);
				}
			}
		}
		// Reached only on success, because every catch block above rethrows.
		LoggerUtils.debug(logger, "[importData] firma:{0} - Importvorgang abgeschlossen", firma);
	}

	@Override
	public void updateData(short company, Date lastSync) throws ImportException {
		// The runtime logged at the end covers both the DMS export and the database import.
		long start = System.currentTimeMillis();
		LoggerUtils.debug(logger, "[updateData] firma:{0} Starte Update der Termine", company);
		// Export der Daten durchführen
		Path exportFile = exportFromDMS(company, DateUtils.asLocalDateTime(lastSync));
		// Import der Daten durchführen (NULL: vom DMS wurden keine Daten exportiert)
		if (exportFile != null) {
			importData(exportFile, company, DateUtils.asLocalDateTime(lastSync));
		}
		LoggerUtils.debug(logger, "[updateData] firma:{0} Update abgeschlossen. Laufzeit: {1}", company, Duration.ofMillis(System.currentTimeMillis() - start).toString());
	}
	
	/* (non-Javadoc)
	 * @see de.pridanex.core.db.dmsmirror.importer.AbstractDatabaseImporter#exportOnly(short, java.util.Date)
	 */
	@Override
	public void exportOnly(short company, Date lastSync) throws ImportException {
		long start = System.currentTimeMillis();
		LoggerUtils.debug(logger, "[exportOnly] firma:{0} Starte reinen Export der Termine", company);
		// Export der Daten durchführen
		Path exportFile = exportFromDMS(company, DateUtils.asLocalDateTime(lastSync));
		// A null path from the DMS is logged as "keine Daten" instead of a file path.
		logger.info("Export der Termine abgeschlossen [Firma " + company + "]: " + (exportFile != null ? exportFile.toAbsolutePath().toString() : "keine Daten"));
		LoggerUtils.debug(logger, "[exportOnly] firma:{0} Export abgeschlossen. Laufzeit: {1}", company, Duration.ofMillis(System.currentTimeMillis() - start).toString());
	}

}
