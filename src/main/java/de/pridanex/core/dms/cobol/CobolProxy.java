/*
 * Wraps DMS Cobol programs in typed Java methods. Mirror exports hand the program the company plus
 * the date and time of the last sync, and return the path of the written file or null. Change
 * programs get the company and the path of a file with the record to apply. Create methods read
 * the numbers the program writes into integer outputs. getAuftrag instead sends a generic request
 * and builds the order, customer, vehicle, jobs and nested positions from the JSON answer. Most
 * methods first compare the program's meta version with a minimum and throw CobolRuntimeException
 * when it is lower.
 */
package de.pridanex.core.dms.cobol;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import de.kfz3000plus.shared.entity.Fahrzeug;
import de.kfz3000plus.shared.entity.Kunde;
import de.kfz3000plus.shared.entity.werkstatt.Auftrag;
import de.kfz3000plus.shared.entity.werkstatt.Job;
import de.kfz3000plus.shared.entity.werkstatt.position.Komplettpaket;
import de.kfz3000plus.shared.entity.werkstatt.position.Position;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.CobolProgramDefinition;
import de.lanvotix.globals.Country;
import de.pridanex.api.cobol.CobolParameter;
import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.cobol.CobolString;
import de.pridanex.api.db.dmsmirror.CustomerType;
import de.pridanex.core.ServerContext;

/**
 * Typisierte Aufrufe von Cobol-Programmen des DMS über die Cobol-Engine.
 */
public class CobolProxy {

	/**
	 * Every call in this class goes through this engine.
	 */
	protected final CobolEngine cobolEngine;

	public CobolProxy(CobolEngine cobolEngine) {

		this.cobolEngine = cobolEngine;
	}

	// --- Spiegelung (DMS-Mirror) ------------------------------------------------------------------

	/** An exported file. */
	public static class FileResult {

		private final File file;

		public FileResult(File file) {

			this.file = file;
		}

		public File getFile() {
			return file;
		}
	}

	/** Two exported files (invoices: headers and positions). */
	public static class DoubleFileResult {

		private final File file1;
		private final File file2;

		public DoubleFileResult(File file1, File file2) {

			this.file1 = file1;
			this.file2 = file2;
		}

		public File getFile1() {
			return file1;
		}

		public File getFile2() {
			return file2;
		}
	}

	/** A number the DMS assigned. */
	public static class NumberResult {

		private final int nummer;

		public NumberResult(int nummer) {

			this.nummer = nummer;
		}

		public int getNummer() {
			return nummer;
		}
	}

	/** Record id and number of a new customer or prospect. */
	public static class CreateCustomerResult extends NumberResult {

		/**
		 * The record id of the new customer or prospect, next to the number kept by NumberResult.
		 */
		private final int id;

		public CreateCustomerResult(int id, int nummer) {

			super(nummer);
			this.id = id;
		}

		public int getId() {
			return id;
		}
	}

	/** Export programs (firma I, datum X8, uhrzeit X8, datei X256): records changed since lastSync (null: all); the file or null. */
	private Path export(String program, int minVersion, short firma, Date lastSync) throws CobolRuntimeException {

		// A minVersion of 0 skips the meta query entirely, as getAppointments, getSalutations and
		// updateContactPerson do.
		if (minVersion > 0 && cobolEngine.getMetaVersion(program) < minVersion) {
			throw new CobolRuntimeException("Das Programm " + program + " benötigt mindestens die Version " + minVersion);
		}
		// A null lastSync sends eight blanks for date and time, meaning all records. Otherwise the
		// time uses the pattern HHmmss00, whose trailing zeros are literal digits in
		// SimpleDateFormat, so 14:05:09 becomes "14050900".
		CobolParameter params = new CobolParameter("firma", "datum", "uhrzeit", "datei").setParameter("firma", (int) firma)
				.setParameter("datum", lastSync == null ? "        " : new SimpleDateFormat("yyyyMMdd").format(lastSync))
				.setParameter("uhrzeit", lastSync == null ? "        " : new SimpleDateFormat("HHmmss00").format(lastSync))
				.setParameter("datei", new CobolString(256));
		// This overload passes no timeout argument.
		cobolEngine.callProgram(program, params);
		String file = params.getParameter("datei").toString().trim();
		// An empty name means the program wrote no file, which is reported as null.
		return file.isEmpty() ? null : Paths.get(file);
	}

	/** Change programs (firma I, datei X256): applies the one record of the file. */
	private void change(String program, int minVersion, File file, short firma) throws CobolRuntimeException {

		if (minVersion > 0 && cobolEngine.getMetaVersion(program) < minVersion) {
			throw new CobolRuntimeException("Das Programm " + program + " benötigt mindestens die Version " + minVersion);
		}
		// The absolute path is passed as a plain string, not as a fixed-width CobolString.
		cobolEngine.callProgram(program, new CobolParameter("firma", "datei").setParameter("firma", (int) firma).setParameter("datei", file.getAbsolutePath()));
	}

	private static FileResult fileResult(Path path) {

		// Passes the null of an empty export through instead of wrapping it.
		return path == null ? null : new FileResult(path.toFile());
	}

	public FileResult getCustomers(short firma, Date lastSync) throws IOException, CobolRuntimeException {

		return fileResult(export(CobolProgramDefinition.GetCustomers, CobolProgramDefinition.GetCustomers_INTERFACE$VERSION, firma, lastSync));
	}

	public void updateCustomers(File csv, short firma) throws CobolRuntimeException {

		change(CobolProgramDefinition.ChangeCustomer, CobolProgramDefinition.ChangeCustomer_INTERFACE$VERSION, csv, firma);
	}

	public FileResult getProspects(short firma, Date lastSync) throws IOException, CobolRuntimeException {

		return fileResult(export(CobolProgramDefinition.GetProspectes, CobolProgramDefinition.GetProspectes_INTERFACE$VERSION, firma, lastSync));
	}

	public void updateProspects(File csv, short firma) throws CobolRuntimeException {

		change(CobolProgramDefinition.ChangeProspect, CobolProgramDefinition.ChangeProspect_INTERFACE$VERSION, csv, firma);
	}

	public FileResult getDeletedRecords(short firma, Date lastSync) throws IOException, CobolRuntimeException {

		return fileResult(export(CobolProgramDefinition.GetDeletedRecords, CobolProgramDefinition.GetDeletedRecords_INTERFACE$VERSION, firma, lastSync));
	}

	/** Headers and positions; null if no invoice was exported. The positions file is the headers file with the suffix ".pos". */
	public DoubleFileResult getInvoices(short firma, Date lastSync) throws CobolRuntimeException, IOException {

		Path headers = export(CobolProgramDefinition.GetInvoices, CobolProgramDefinition.GetInvoices$VERSION, firma, lastSync);
		// The positions file is derived by appending ".pos" to the whole headers path, so
		// "inv.csv" gives "inv.csv.pos"; whether that file exists is not checked here.
		return headers == null ? null : new DoubleFileResult(headers.toFile(), new File(headers + ".pos"));
	}

	/** JSON array of the appointments (ISO-8859-15); null if nothing changed. */
	public Path getAppointments(short firma, LocalDateTime lastSync) throws IOException, CobolRuntimeException {

		// The LocalDateTime is turned into a Date through the system zone, and export formats it
		// again in the system zone, so the program receives the same wall-clock date and time.
		return export(CobolProgramDefinition.GetAppointments, 0, firma, lastSync == null ? null : Date.from(lastSync.atZone(ZoneId.systemDefault()).toInstant()));
	}

	/**
	 * getContactPersons.cob (status X1 out: J when a file was written, datei X40 out: its name in the DMS tmp folder,
	 * firma I, datum X8, uhrzeit X8): contacts changed since lastSync (null: all); the file or null.
	 */
	public Path getContactPersons(short firma, Date lastSync) throws IOException, CobolRuntimeException {

		// Checked here instead of in export because this program has its own layout, with status
		// and datei first and a 40-character file name.
		if (cobolEngine.getMetaVersion(CobolProgramDefinition.GetContactPersons) < CobolProgramDefinition.GetContactPersons_INTERFACE$VERSION) {
			throw new CobolRuntimeException("Das Programm " + CobolProgramDefinition.GetContactPersons + " benötigt mindestens die Version "
					+ CobolProgramDefinition.GetContactPersons_INTERFACE$VERSION);
		}
		CobolParameter params = new CobolParameter("status", "datei", "firma", "datum", "uhrzeit").setParameter("status", new CobolString(1))
				.setParameter("datei", new CobolString(40)).setParameter("firma", (int) firma)
				.setParameter("datum", lastSync == null ? "        " : new SimpleDateFormat("yyyyMMdd").format(lastSync))
				.setParameter("uhrzeit", lastSync == null ? "        " : new SimpleDateFormat("HHmmss00").format(lastSync));
		cobolEngine.callProgram(CobolProgramDefinition.GetContactPersons, CobolProgramDefinition.GetContactPersons_INTERFACE$LINKAGE_SIGNATURE, params, 0);
		// Only an untrimmed status of exactly "J" counts as a written file. The name is resolved
		// against the tmp path of the DMS engine taken from the ServerContext singleton, not from
		// a field of this class.
		return "J".equals(params.getParameter("status").toString()) ? ServerContext.getSingleInstance().getDmsEngine().getTmpPath()
				.resolve(params.getParameter("datei").toString().trim()) : null;
	}

	public void updateContactPerson(File json, short firma) throws CobolRuntimeException {

		// Version 0, so this change runs without a version check.
		change(CobolProgramDefinition.ChangeContactPerson, 0, json, firma);
	}

	/** JSON array of customer (lagerart K) or sales vehicles; null if nothing changed. */
	public Path getVehicles(boolean salesVehicles, short firma, Date lastSync) throws IOException, CobolRuntimeException {

		// Both programs share the export layout; the flag only chooses which one runs and which
		// minimum version applies.
		return salesVehicles ? export(CobolProgramDefinition.GetSalesVehicles, CobolProgramDefinition.GetSalesVehicles$VERSION, firma, lastSync)
				: export(CobolProgramDefinition.GetCustomerVehicles, CobolProgramDefinition.GetCustomerVehicles$VERSION, firma, lastSync);
	}

	/** JSON array of the address (letter false) or letter salutations (id, anrede). */
	public Path getSalutations(boolean letter, short firma) throws IOException, CobolRuntimeException {

		// Always a full export: lastSync is null and no version is checked.
		return export(letter ? CobolProgramDefinition.GetSalutationLetter : CobolProgramDefinition.GetSalutationAddress, 0, firma, null);
	}

	/** New customer (changeProspectToCustomer.cob: firma I, nr I, kuerzel X3, kdnr I out). */
	public NumberResult convertProspectToCustomer(int firma, int prospectNr, String kuerzel) throws CobolRuntimeException, IOException {

		// kdnr starts at 0 and receives the new customer number; kuerzel goes into a 3-character
		// field.
		CobolParameter params = new CobolParameter("firma", "nr", "kuerzel", "kdnr").setParameter("firma", firma).setParameter("nr", prospectNr)
				.setParameter("kuerzel", new CobolString(3, kuerzel)).setParameter("kdnr", 0);
		cobolEngine.callProgram(CobolProgramDefinition.ChangeProspectToCustomer, params);
		// The cast expects the program to leave an Integer in kdnr.
		return new NumberResult((Integer) params.getParameter("kdnr"));
	}

	/** deleteContactPerson.cob (typ X1 K/I, firma I, nr I, lfdnr I). */
	public void deleteContactPerson(CustomerType customerType, int firma, int nr, int lfdnr) throws CobolRuntimeException, IOException {

		// Any customer type other than CUSTOMER is sent as "I"; this call checks no version.
		cobolEngine.callProgram(CobolProgramDefinition.DeleteContactPerson, new CobolParameter("typ", "firma", "nr", "lfdnr")
				.setParameter("typ", customerType == CustomerType.CUSTOMER ? "K" : "I").setParameter("firma", firma).setParameter("nr", nr).setParameter("lfdnr", lfdnr));
	}

	/** createNewContactPerson.cob; the running number of the new contact. */
	public NumberResult createContactPerson(CustomerType customerType, int firma, int kdnr, String bereich, String name, String telefonPrivat, String telefonGeschaeft,
			String telefonMobil, Date geburtstag, String bemerkungen, String mail, Character gender) throws CobolRuntimeException {

		if (cobolEngine.getMetaVersion(CobolProgramDefinition.CreateNewContactPerson) < CobolProgramDefinition.CreateNewContactPerson_INTERFACE$VERSION) {
			throw new CobolRuntimeException("Das Programm " + CobolProgramDefinition.CreateNewContactPerson + " ist zu alt");
		}
		// A null birthday is sent as eight blanks and a null gender as one blank; lfdnr starts at
		// 0 and receives the running number of the new contact.
		CobolParameter params = new CobolParameter("typ", "firma", "nr", "bereich", "name", "telPrivat", "telGeschaeft", "telMobil", "geburtstag", "bemerkungen", "mail", "geschlecht", "lfdnr")
				.setParameter("typ", customerType == CustomerType.CUSTOMER ? "K" : "I").setParameter("firma", firma).setParameter("nr", kdnr)
				.setParameter("bereich", new CobolString(6, bereich)).setParameter("name", new CobolString(40, name))
				.setParameter("telPrivat", new CobolString(15, telefonPrivat)).setParameter("telGeschaeft", new CobolString(15, telefonGeschaeft))
				.setParameter("telMobil", new CobolString(15, telefonMobil)).setParameter("geburtstag", geburtstag == null ? "        " : new SimpleDateFormat("yyyyMMdd").format(geburtstag))
				.setParameter("bemerkungen", new CobolString(200, bemerkungen)).setParameter("mail", new CobolString(60, mail))
				.setParameter("geschlecht", gender == null ? " " : gender.toString()).setParameter("lfdnr", 0);
		cobolEngine.callProgram(CobolProgramDefinition.CreateNewContactPerson, params);
		return new NumberResult((Integer) params.getParameter("lfdnr"));
	}

	/** createCustomer.cob; id and number of the new customer or prospect. */
	public CreateCustomerResult createCustomer(CustomerType customerType, int firma, String suchbegriff, String name1, String name2, String strasse, String plz, String ort,
			Country land, String anlegerKuerzel) throws CobolRuntimeException {

		if (cobolEngine.getMetaVersion(CobolProgramDefinition.CreateCustomer) < CobolProgramDefinition.CreateCustomer_INTERFACE$VERSION) {
			throw new CobolRuntimeException("Das Programm " + CobolProgramDefinition.CreateCustomer + " ist zu alt");
		}
		// A null country becomes an empty field, otherwise its alpha-2 code in a 3-character
		// field; id and nummer start at 0 and are filled by the program.
		CobolParameter params = new CobolParameter("typ", "firma", "suchbegriff", "name1", "name2", "strasse", "plz", "ort", "land", "kuerzel", "id", "nummer")
				.setParameter("typ", customerType == CustomerType.CUSTOMER ? "K" : "I").setParameter("firma", firma)
				.setParameter("suchbegriff", new CobolString(15, suchbegriff)).setParameter("name1", new CobolString(30, name1))
				.setParameter("name2", new CobolString(30, name2)).setParameter("strasse", new CobolString(30, strasse))
				.setParameter("plz", new CobolString(10, plz)).setParameter("ort", new CobolString(30, ort))
				.setParameter("land", new CobolString(3, land == null ? "" : land.getAlpha2())).setParameter("kuerzel", new CobolString(3, anlegerKuerzel))
				.setParameter("id", 0).setParameter("nummer", 0);
		cobolEngine.callProgram(CobolProgramDefinition.CreateCustomer, params);
		// Both outputs are read back after the call and cast to Integer.
		return new CreateCustomerResult((Integer) params.getParameter("id"), (Integer) params.getParameter("nummer"));
	}

	// --- Werkstatt --------------------------------------------------------------------------------

	/**
	 * The workshop order of the company through the generic request Werkstatt::Auftrag/getAuftrag (firma,
	 * auftragsnummer, auftragsdatum ddMMyyyy when given). The answer holds auftragsdaten (auftragsdatum
	 * ddMMyyyy, termin-werkstatt and termin-fertig ddMMyyyyHHmmss or null, jobs with positionen; a position
	 * with positionen is a complete package), kundendaten and fahrzeugdaten (null without vehicle).
	 */
	public Auftrag getAuftrag(int firma, int auftragsnummer, LocalDate auftragsdatum) throws CobolRuntimeException, GenericException {

		// Plain dates use ddMMyyyy and appointments a 14-digit ddMMyyyyHHmmss.
		DateTimeFormatter date = DateTimeFormatter.ofPattern("ddMMyyyy");
		DateTimeFormatter dateTime = DateTimeFormatter.ofPattern("ddMMyyyyHHmmss");
		GenericRequest request = new GenericRequest("Werkstatt::Auftrag", "getAuftrag");
		request.put("firma", firma);
		request.put("auftragsnummer", auftragsnummer);
		// Without a date only company and order number identify the order.
		if (auftragsdatum != null) {
			request.put("auftragsdatum", auftragsdatum.format(date));
		}
		JSONObject response = cobolEngine.genericRequest(request).getResponse();
		// org.json's getJSONObject throws JSONException when auftragsdaten or kundendaten is
		// missing, so both are required in the answer.
		JSONObject auftragsdaten = response.getJSONObject("auftragsdaten");
		JSONObject kunde = response.getJSONObject("kundendaten");
		List<Job> jobs = new ArrayList<>();
		for (Object job : auftragsdaten.getJSONArray("jobs")) {
			// Each job keeps its number and its positions, parsed recursively by positionen.
			jobs.add(new Job(((JSONObject) job).getInt("nummer"), positionen(((JSONObject) job).getJSONArray("positionen"))));
		}
		Fahrzeug fahrzeug = null;
		// isNull is also true when the key is absent, so a missing or JSON-null fahrzeugdaten
		// leaves the vehicle null.
		if (!response.isNull("fahrzeugdaten")) {
			JSONObject f = response.getJSONObject("fahrzeugdaten");
			// optString with a null default turns a missing field into null; erstzulassung is
			// parsed as ddMMyyyy only when present.
			fahrzeug = new Fahrzeug(f.optString("hersteller", null), f.optString("fahrgestellnummer", null), f.optString("kennzeichen", null), f.optString("typenbezeichnung", null),
					f.isNull("erstzulassung") ? null : LocalDate.parse(f.getString("erstzulassung"), date));
		}
		// The two appointments stay null when they are JSON null; the order date is required and
		// parsed as ddMMyyyy.
		return new Auftrag(LocalDate.parse(auftragsdaten.getString("auftragsdatum"), date),
				auftragsdaten.isNull("termin-werkstatt") ? null : LocalDateTime.parse(auftragsdaten.getString("termin-werkstatt"), dateTime),
				auftragsdaten.isNull("termin-fertig") ? null : LocalDateTime.parse(auftragsdaten.getString("termin-fertig"), dateTime),
				new Kunde(kunde.optString("name-1", null), kunde.optString("name-2", null), kunde.optString("plz", null), kunde.optString("ort", null), kunde.optString("strasse", null),
						kunde.optString("telefon-privat", null), kunde.optString("telefon-geschaeft", null), kunde.optString("telefon-mobil", null), kunde.optString("email", null)),
				fahrzeug, jobs);
	}

	/**
	 * Recursive: each nested positionen array is parsed by the same method, to whatever depth the
	 * answer has.
	 */
	private static List<Position> positionen(JSONArray array) {

		List<Position> positionen = new ArrayList<>();
		for (Object p : array) {
			JSONObject position = (JSONObject) p;
			// menge becomes null when the field is JSON null or absent.
			java.math.BigDecimal menge = position.isNull("menge") ? null : position.getBigDecimal("menge");
			// The mere presence of the key makes a complete package, even with an empty array.
			if (position.has("positionen")) {
				positionen.add(new Komplettpaket(menge, position.optString("nummer", null), position.getString("text"), positionen(position.getJSONArray("positionen"))));
			} else {
				// A plain position requires text; getString throws if it is missing.
				positionen.add(new Position(menge, position.optString("nummer", null), position.getString("text")));
			}
		}
		return positionen;
	}

	/**
	 * speeder.cob (firma I, marke X1, modus X1): PSA Speeder of the company and brand (internal key). Modes 1 to 4
	 * write the report files into daten/psa/speeder, mode 5 loads daten/psa/speeder/CDEAPPRO.
	 */
	public void psaSpeeder(int company, Brand brand, char mode) throws CobolRuntimeException {

		// The minimum version comes from CobolProgramDefinition; an older program fails before
		// anything runs.
		if (cobolEngine.getMetaVersion(CobolProgramDefinition.PSA_SPEEDER) < CobolProgramDefinition.PSA_SPEEDER$VERSION) {
			throw new CobolRuntimeException("Das Programm " + CobolProgramDefinition.PSA_SPEEDER + " benötigt mindestens die Version " + CobolProgramDefinition.PSA_SPEEDER$VERSION);
		}
		// Uses the call without a time limit; the mode character is sent as a one-character string
		// and the brand as its internal key.
		cobolEngine.callLongRunningProgram(CobolProgramDefinition.PSA_SPEEDER, new CobolParameter("firma", "marke", "modus").setParameter("firma", company)
				.setParameter("marke", brand.getInternalKey()).setParameter("modus", String.valueOf(mode)));
	}
}
