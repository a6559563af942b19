package de.pridanex.core.dms.cobol;

import static de.pridanex.core.dms.cobol.LocalACUCobolRuntime.companyFile;
import static de.pridanex.core.dms.cobol.LocalACUCobolRuntime.load;
import static de.pridanex.core.dms.cobol.LocalACUCobolRuntime.readJson;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

import de.fernausoft.csv.jlcp.EntityReader;
import de.fernausoft.csv.jlcp.JLCPContext;
import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.cobol.CobolString;
import de.pridanex.api.db.dmsmirror.csv.CSVCustomer;
import de.pridanex.api.db.dmsmirror.csv.CSVDelp;
import de.pridanex.api.db.dmsmirror.csv.CSVInvoiceHeader;
import de.pridanex.api.db.dmsmirror.csv.CSVInvoicePosition;
import de.pridanex.api.db.dmsmirror.csv.CSVProspect;

/**
 * Stand-in for the COBOL programs of the DMS that feed the mirror (exports since a time, change, create,
 * convert and delete programs). Their data are files under daten/ of the stand-in DMS: kunden-, interessenten-,
 * delp-, rechnungen-/rechnungspositionen-<firma>.csv (JLCP format of the CSV beans), termine-, kontakte-,
 * fahrzeuge-, anreden-, mitarbeiter-<firma>.json. A company sharing customers, vehicles or prospects
 * (firma-<n>.properties) uses the files of its master company. A file sperre-<satz>-<id> in daten/ locks
 * a record: changing it fails with status 99. Exports are written to tmp/ and their path returned.
 */
class MirrorCobolPrograms {

	private static final String JSON_DATE = "yyyy-MM-dd HH:mm:ss";

	private final File daten;
	private final File tmp;

	private MirrorCobolPrograms(File basePath) {

		this.daten = new File(basePath, "daten");
		this.tmp = new File(basePath, "tmp");
	}

	static void register(File basePath, Map<String, LocalACUCobolRuntime.Program> programs) {

		MirrorCobolPrograms m = new MirrorCobolPrograms(basePath);
		programs.put("getcustomers.cob", p -> m.exportCsv(p, CSVCustomer.class, "kunden", "gemeinsameKundenDaten",
				c -> key(c.getLetzteAenderungAmDatum(), c.getLetzteAenderungAmUhrzeit())));
		programs.put("getprospects.cob", p -> m.exportCsv(p, CSVProspect.class, "interessenten", "gemeinsameInteressenten",
				c -> key(c.getLetzteAenderungAmDatum(), String.format("%08d", c.getLetzteAenderungAmUhrzeit()))));
		programs.put("getdeletedrecords.cob", p -> m.exportCsv(p, CSVDelp.class, "delp", null,
				c -> c.getDate().replace("-", "") + String.format("%8s", c.getTime()).replace(' ', '0')));
		programs.put("changecustomer.cob", p -> m.changeCsv(p, CSVCustomer.class, "kunden", "gemeinsameKundenDaten", CSVCustomer::getId, c -> {
			c.setLetzteAenderungAmDatum(new Date());
			c.setLetzteAenderungAmUhrzeit(new SimpleDateFormat("HHmmss00").format(new Date()));
		}));
		programs.put("changeprospect.cob", p -> m.changeCsv(p, CSVProspect.class, "interessenten", "gemeinsameInteressenten", CSVProspect::getId, c -> {
			c.setLetzteAenderungAmDatum(new Date());
			c.setLetzteAenderungAmUhrzeit(Integer.parseInt(new SimpleDateFormat("HHmmss00").format(new Date())));
		}));
		programs.put("getinvoices.cob", m::invoices);
		programs.put("getappointments.cob", p -> m.exportJson(p, "termine", null, "letzte-aenderung-am", "ddMMyyyyHHmmssSSS", null, Charset.forName("ISO-8859-15")));
		programs.put("getcontactpersons.cob", m::exportContacts);
		programs.put("getcustomervehicles.cob", p -> m.exportJson(p, "fahrzeuge", "gemeinsameFahrzeugDaten", "letzteAenderungAm", JSON_DATE, o -> "K".equals(o.optString("lagerart")), StandardCharsets.UTF_8));
		programs.put("getsalesvehicles.cob", p -> m.exportJson(p, "fahrzeuge", "gemeinsameFahrzeugDaten", "letzteAenderungAm", JSON_DATE, o -> !"K".equals(o.optString("lagerart")), StandardCharsets.UTF_8));
		programs.put("getsalutationaddress.cob", p -> m.salutations(p, "adresse"));
		programs.put("getsalutationletter.cob", p -> m.salutations(p, "brief"));
		programs.put("changecontactperson.cob", m::changeContact);
		programs.put("createnewcontactperson.cob", m::createContact);
		programs.put("deletecontactperson.cob", m::deleteContact);
		programs.put("createcustomer.cob", m::createCustomer);
		programs.put("changeprospecttocustomer.cob", m::convertProspect);
		programs.putIfAbsent("getpersonal.cob", m::employees);
	}

	private static String key(Date datum, String uhrzeit) {

		return (datum == null ? "00000000" : new SimpleDateFormat("yyyyMMdd").format(datum)) + (uhrzeit == null ? "00000000" : uhrzeit);
	}

	/** lastSync of the export parameters (datum, uhrzeit) as yyyyMMddHHmmsshh, null for a full export. */
	private static String since(Object[] p) {

		String datum = p[1].toString().trim();
		return datum.isEmpty() ? null : datum + p[2].toString().trim();
	}

	/** The company whose files hold the data (the master if the company shares this data). */
	private int dataFirma(int firma, String sharing) throws CobolRuntimeException {

		if (sharing == null) {
			return firma;
		}
		Properties props = load(companyFile(daten, firma));
		int master = Integer.parseInt(props.getProperty("verweisAufFirma", "0").trim());
		return master != 0 && Boolean.parseBoolean(props.getProperty(sharing, "false").trim()) ? master : firma;
	}

	private <T> List<T> readCsv(Class<T> type, File file) throws IOException, CobolRuntimeException {

		List<T> rows = new ArrayList<>();
		if (!file.isFile()) {
			return rows;
		}
		try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
			EntityReader reader = JLCPContext.newInstance(type).createUnmarshaller().unmarshall(in);
			Object o;
			while ((o = reader.read()) != null) {
				rows.add(type.cast(o));
			}
		} catch (de.fernausoft.csv.jlcp.CSVProcessingException e) {
			throw new CobolRuntimeException(30, e.getMessage());
		}
		return rows;
	}

	private void writeCsv(List<?> rows, Class<?> type, File file) throws IOException, CobolRuntimeException {

		try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.ISO_8859_1)) {
			for (Object row : rows) {
				JLCPContext.newInstance(type).createMarshaller().marshall(row, out, false);
			}
		} catch (ReflectiveOperationException | de.fernausoft.csv.jlcp.CSVProcessingException e) {
			throw new CobolRuntimeException(30, e.toString());
		}
	}

	private File tmpFile(String name, int firma) {

		tmp.mkdirs();
		return new File(tmp, name + "-" + firma + "-" + System.nanoTime());
	}

	/** Sets the file parameter (index 3) to the written file, or blank when nothing was exported. */
	private static String result(Object[] p, File file) {

		p[3] = new CobolString(256, file == null ? "" : file.getAbsolutePath()).toString();
		return "";
	}

	private <T> String exportCsv(Object[] p, Class<T> type, String name, String sharing, Function<T, String> changed) throws CobolRuntimeException, IOException {

		int firma = dataFirma(((Number) p[0]).intValue(), sharing);
		String since = since(p);
		List<T> rows = new ArrayList<>();
		for (T row : readCsv(type, new File(daten, name + "-" + firma + ".csv"))) {
			if (since == null || changed.apply(row).compareTo(since) >= 0) {
				rows.add(row);
			}
		}
		File file = rows.isEmpty() ? null : tmpFile(name, firma);
		if (file != null) {
			writeCsv(rows, type, file);
		}
		return result(p, file);
	}

	private void checkLock(String record, Object id) throws CobolRuntimeException {

		if (new File(daten, "sperre-" + record + "-" + id).exists()) {
			throw new CobolRuntimeException(99, "Datensatz " + record + " " + id + " ist gesperrt");
		}
	}

	/** Change programs (firma, datei): the record of the file replaces the one with the same id; its change time becomes now. */
	private <T> String changeCsv(Object[] p, Class<T> type, String name, String sharing, Function<T, Integer> id, java.util.function.Consumer<T> touch)
			throws CobolRuntimeException, IOException {

		List<T> changes = readCsv(type, new File(p[1].toString().trim()));
		if (changes.size() != 1) {
			throw new CobolRuntimeException(30, "Die Änderungsdatei muss genau einen Datensatz enthalten");
		}
		T change = changes.get(0);
		checkLock(name, id.apply(change));
		File file = new File(daten, name + "-" + dataFirma(((Number) p[0]).intValue(), sharing) + ".csv");
		List<T> rows = readCsv(type, file);
		for (int i = 0; i < rows.size(); i++) {
			if (id.apply(rows.get(i)).equals(id.apply(change))) {
				touch.accept(change);
				rows.set(i, change);
				writeCsv(rows, type, file);
				return "";
			}
		}
		throw new CobolRuntimeException(23, "Datensatz " + id.apply(change) + " nicht gefunden");
	}

	/** getInvoices.cob: headers with an invoice date from lastSync on, and their positions (file + ".pos"). */
	private String invoices(Object[] p) throws CobolRuntimeException, IOException {

		int firma = ((Number) p[0]).intValue();
		String since = since(p);
		List<CSVInvoiceHeader> headers = new ArrayList<>();
		List<String> keys = new ArrayList<>();
		for (CSVInvoiceHeader h : readCsv(CSVInvoiceHeader.class, new File(daten, "rechnungen-" + firma + ".csv"))) {
			if (since == null || key(h.getRechnungsDatum(), null).compareTo(since.substring(0, 8) + "00000000") >= 0) {
				headers.add(h);
				keys.add(h.getNummer() + "/" + h.getDatum());
			}
		}
		if (headers.isEmpty()) {
			return result(p, null);
		}
		List<CSVInvoicePosition> positions = new ArrayList<>();
		for (CSVInvoicePosition pos : readCsv(CSVInvoicePosition.class, new File(daten, "rechnungspositionen-" + firma + ".csv"))) {
			if (keys.contains(pos.getNummer() + "/" + pos.getDatum())) {
				positions.add(pos);
			}
		}
		File file = tmpFile("rechnungen", firma);
		writeCsv(headers, CSVInvoiceHeader.class, file);
		writeCsv(positions, CSVInvoicePosition.class, new File(file + ".pos"));
		return result(p, file);
	}

	private void writeJson(Object json, File file, Charset charset) throws IOException {

		Files.writeString(file.toPath(), json.toString(), charset);
	}

	private String exportJson(Object[] p, String name, String sharing, String changeField, String format, Predicate<JSONObject> filter, Charset charset)
			throws CobolRuntimeException, IOException {

		int firma = dataFirma(((Number) p[0]).intValue(), sharing);
		String since = since(p);
		JSONArray out = new JSONArray();
		for (Object o : readJson(new File(daten, name + "-" + firma + ".json"), charset)) {
			JSONObject record = (JSONObject) o;
			try {
				String changed = new SimpleDateFormat("yyyyMMddHHmmssSS").format(new SimpleDateFormat(format).parse(record.getString(changeField)));
				if ((since == null || changed.compareTo(since) >= 0) && (filter == null || filter.test(record))) {
					out.put(record);
				}
			} catch (java.text.ParseException e) {
				throw new CobolRuntimeException(30, "Ungültiges Datum in " + name + ": " + record.opt(changeField));
			}
		}
		File file = out.isEmpty() ? null : tmpFile(name, firma);
		if (file != null) {
			writeJson(out, file, charset);
		}
		return result(p, file);
	}

	/** getContactPersons.cob (status X1, datei X40: name in tmp/, firma I, datum X8, uhrzeit X8). */
	private String exportContacts(Object[] p) throws CobolRuntimeException, IOException {

		Object[] export = {p[2], p[3], p[4], null};
		exportJson(export, "kontakte", "gemeinsameKundenDaten", "letzteAenderungAm", JSON_DATE, null, StandardCharsets.UTF_8);
		String file = export[3].toString().trim();
		p[0] = file.isEmpty() ? "N" : "J";
		p[1] = new CobolString(40, file.isEmpty() ? "" : new File(file).getName()).toString();
		return "";
	}

	private String salutations(Object[] p, String kind) throws IOException {

		int firma = ((Number) p[0]).intValue();
		File source = new File(daten, "anreden-" + firma + ".json");
		JSONArray list = source.isFile() ? new JSONObject(Files.readString(source.toPath())).optJSONArray(kind) : null;
		File file = list == null ? null : tmpFile("anreden-" + kind, firma);
		if (file != null) {
			writeJson(list, file, StandardCharsets.UTF_8);
		}
		return result(p, file);
	}

	private File contactsFile(int firma) throws CobolRuntimeException {

		return new File(daten, "kontakte-" + dataFirma(firma, "gemeinsameKundenDaten") + ".json");
	}

	private static JSONObject find(JSONArray contacts, int ctype, int nr, int lfdnr) throws CobolRuntimeException {

		for (Object o : contacts) {
			JSONObject c = (JSONObject) o;
			if (c.getInt("ctype") == ctype && c.getInt("nr") == nr && c.getInt("lfdnr") == lfdnr) {
				return c;
			}
		}
		throw new CobolRuntimeException(23, "Ansprechpartner " + ctype + "/" + nr + "/" + lfdnr + " nicht gefunden");
	}

	private static String now() {

		return new SimpleDateFormat(JSON_DATE).format(new Date());
	}

	/** changeContactPerson.cob (firma, datei): the contact of the JSON file replaces the stored one. */
	private String changeContact(Object[] p) throws CobolRuntimeException, IOException {

		JSONObject change = new JSONObject(Files.readString(new File(p[1].toString().trim()).toPath()));
		checkLock("kontakte", change.getInt("ctype") + "-" + change.getInt("nr") + "-" + change.getInt("lfdnr"));
		File file = contactsFile(((Number) p[0]).intValue());
		JSONArray contacts = readJson(file, StandardCharsets.UTF_8);
		JSONObject stored = find(contacts, change.getInt("ctype"), change.getInt("nr"), change.getInt("lfdnr"));
		for (String k : change.keySet()) {
			stored.put(k, change.get(k));
		}
		stored.put("letzteAenderungAm", now());
		writeJson(contacts, file, StandardCharsets.UTF_8);
		return "";
	}

	/** createNewContactPerson.cob (typ, firma, nr, bereich, name, telefon x3, geburtstag, bemerkungen, mail, geschlecht, lfdnr out). */
	private String createContact(Object[] p) throws CobolRuntimeException, IOException {

		int ctype = "K".equals(p[0].toString().trim()) ? 1 : 2, nr = ((Number) p[2]).intValue();
		File file = contactsFile(((Number) p[1]).intValue());
		JSONArray contacts = readJson(file, StandardCharsets.UTF_8);
		int lfdnr = 0;
		for (Object o : contacts) {
			JSONObject c = (JSONObject) o;
			if (c.getInt("ctype") == ctype && c.getInt("nr") == nr) {
				lfdnr = Math.max(lfdnr, c.getInt("lfdnr"));
			}
		}
		String geburtstag = p[8].toString().trim();
		contacts.put(new JSONObject().put("ctype", ctype).put("nr", nr).put("lfdnr", ++lfdnr).put("bereich", p[3].toString().trim())
				.put("name1", p[4].toString().trim()).put("telefonPrivat", p[5].toString().trim()).put("telefonGeschaeft", p[6].toString().trim())
				.put("telefonMobil", p[7].toString().trim()).put("geburtsdatum", geburtstag.isEmpty() ? JSONObject.NULL : geburtstag.substring(0, 4) + "-" + geburtstag.substring(4, 6) + "-" + geburtstag.substring(6) + " 00:00:00")
				.put("bemerkungen", p[9].toString().trim()).put("email", p[10].toString().trim()).put("geschlecht", p[11].toString().trim().isEmpty() ? JSONObject.NULL : p[11].toString().trim())
				.put("geloescht", false).put("letzteAenderungAm", now()));
		writeJson(contacts, file, StandardCharsets.UTF_8);
		p[12] = lfdnr;
		return "";
	}

	/** deleteContactPerson.cob (typ, firma, nr, lfdnr): marks the contact deleted. */
	private String deleteContact(Object[] p) throws CobolRuntimeException, IOException {

		File file = contactsFile(((Number) p[1]).intValue());
		JSONArray contacts = readJson(file, StandardCharsets.UTF_8);
		find(contacts, "K".equals(p[0].toString().trim()) ? 1 : 2, ((Number) p[2]).intValue(), ((Number) p[3]).intValue()).put("geloescht", true).put("letzteAenderungAm", now());
		writeJson(contacts, file, StandardCharsets.UTF_8);
		return "";
	}

	/** The next id over the files of all companies. */
	private <T> int nextId(Class<T> type, String name, Function<T, Integer> id) throws IOException, CobolRuntimeException {

		int max = 0;
		File[] files = daten.listFiles((d, n) -> n.startsWith(name + "-") && n.endsWith(".csv"));
		for (File f : files == null ? new File[0] : files) {
			for (T row : readCsv(type, f)) {
				max = Math.max(max, id.apply(row));
			}
		}
		return max + 1;
	}

	/** createCustomer.cob (typ K/I, firma, suchbegriff, name1, name2, strasse, plz, ort, land, kuerzel, id out, nummer out). */
	private String createCustomer(Object[] p) throws CobolRuntimeException, IOException {

		boolean customer = "K".equals(p[0].toString().trim());
		int firma = ((Number) p[1]).intValue();
		Date now = new Date();
		String time = new SimpleDateFormat("HHmmss00").format(now);
		if (customer) {
			File file = new File(daten, "kunden-" + dataFirma(firma, "gemeinsameKundenDaten") + ".csv");
			List<CSVCustomer> rows = readCsv(CSVCustomer.class, file);
			CSVCustomer c = new CSVCustomer();
			c.setId(nextId(CSVCustomer.class, "kunden", CSVCustomer::getId));
			c.setKdnr(rows.stream().mapToInt(CSVCustomer::getKdnr).max().orElse(10000) + 1);
			c.setSuchbegriff(p[2].toString().trim());
			c.setName1(p[3].toString().trim());
			c.setName2(p[4].toString().trim());
			c.setStrasse(p[5].toString().trim());
			c.setPlzStadt(p[6].toString().trim());
			c.setOrt(p[7].toString().trim());
			c.setLand(p[8].toString().trim());
			c.setLetzteAenderungDurch(p[9].toString().trim());
			c.setAnlageAmDatum(now);
			c.setAnlageAmUhrzeit(time);
			c.setLetzteAenderungAmDatum(now);
			c.setLetzteAenderungAmUhrzeit(time);
			c.setLetzterAuftragWert(java.math.BigDecimal.ZERO);
			rows.add(c);
			writeCsv(rows, CSVCustomer.class, file);
			p[10] = c.getId();
			p[11] = c.getKdnr();
		} else {
			File file = new File(daten, "interessenten-" + dataFirma(firma, "gemeinsameInteressenten") + ".csv");
			List<CSVProspect> rows = readCsv(CSVProspect.class, file);
			CSVProspect c = new CSVProspect();
			c.setId(nextId(CSVProspect.class, "interessenten", CSVProspect::getId));
			c.setNr(rows.stream().mapToInt(CSVProspect::getNr).max().orElse(0) + 1);
			c.setSuchbegriff(p[2].toString().trim());
			c.setName1(p[3].toString().trim());
			c.setName2(p[4].toString().trim());
			c.setStrasse(p[5].toString().trim());
			c.setPlz(p[6].toString().trim());
			c.setOrt(p[7].toString().trim());
			c.setLand(p[8].toString().trim());
			c.setLetzteAenderungDurch(p[9].toString().trim());
			c.setAnlageAmDatum(now);
			c.setAnlageAmUhrzeit(Integer.parseInt(time));
			c.setLetzteAenderungAmDatum(now);
			c.setLetzteAenderungAmUhrzeit(Integer.parseInt(time));
			rows.add(c);
			writeCsv(rows, CSVProspect.class, file);
			p[10] = c.getId();
			p[11] = c.getNr();
		}
		return "";
	}

	/**
	 * changeProspectToCustomer.cob (firma, nr, kuerzel, kdnr out): the prospect becomes a new customer with its
	 * id and data; the prospect is removed and the deletion log notes "gewandelt in kunde".
	 */
	private String convertProspect(Object[] p) throws CobolRuntimeException, IOException {

		int firma = ((Number) p[0]).intValue(), nr = ((Number) p[1]).intValue();
		String kuerzel = p[2].toString().trim();
		int prospectFirma = dataFirma(firma, "gemeinsameInteressenten");
		File prospectFile = new File(daten, "interessenten-" + prospectFirma + ".csv");
		List<CSVProspect> prospects = readCsv(CSVProspect.class, prospectFile);
		CSVProspect prospect = prospects.stream().filter(x -> x.getNr() == nr).findFirst()
				.orElseThrow(() -> new CobolRuntimeException(23, "Interessent " + nr + " nicht gefunden"));
		File customerFile = new File(daten, "kunden-" + dataFirma(firma, "gemeinsameKundenDaten") + ".csv");
		List<CSVCustomer> customers = readCsv(CSVCustomer.class, customerFile);
		CSVCustomer c = new CSVCustomer();
		try {
			for (PropertyDescriptor to : Introspector.getBeanInfo(CSVCustomer.class).getPropertyDescriptors()) {
				for (PropertyDescriptor from : Introspector.getBeanInfo(CSVProspect.class).getPropertyDescriptors()) {
					if (from.getName().equals(to.getName()) && from.getPropertyType() == to.getPropertyType() && to.getWriteMethod() != null) {
						to.getWriteMethod().invoke(c, from.getReadMethod().invoke(prospect));
					}
				}
			}
		} catch (ReflectiveOperationException | java.beans.IntrospectionException e) {
			throw new CobolRuntimeException(30, e.toString());
		}
		Date now = new Date();
		String time = new SimpleDateFormat("HHmmss00").format(now);
		c.setId(prospect.getId());
		c.setKdnr(customers.stream().mapToInt(CSVCustomer::getKdnr).max().orElse(10000) + 1);
		c.setPlzStadt(prospect.getPlz());
		c.setLetzteAenderungDurch(kuerzel);
		c.setAnlageAmDatum(now);
		c.setAnlageAmUhrzeit(time);
		c.setLetzteAenderungAmDatum(now);
		c.setLetzteAenderungAmUhrzeit(time);
		c.setLetzterAuftragWert(java.math.BigDecimal.ZERO);
		customers.add(c);
		prospects.remove(prospect);
		File delpFile = new File(daten, "delp-" + prospectFirma + ".csv");
		List<CSVDelp> delp = readCsv(CSVDelp.class, delpFile);
		CSVDelp d = new CSVDelp();
		d.setDate(new SimpleDateFormat("yyyy-MM-dd").format(now));
		d.setTime(time);
		d.setLdfnr(delp.size() + 1);
		d.setId(prospect.getId());
		d.setOrigin("INTR");
		d.setComment("Gewandelt in Kunde " + c.getKdnr());
		d.setRecord(String.valueOf(nr));
		d.setKuerzel(kuerzel);
		d.setProgram("changeProspectToCustomer");
		delp.add(d);
		writeCsv(customers, CSVCustomer.class, customerFile);
		writeCsv(prospects, CSVProspect.class, prospectFile);
		writeCsv(delp, CSVDelp.class, delpFile);
		p[3] = c.getKdnr();
		return "";
	}

	/** GetPersonal.cob (firma, datum, datei): the employees of the company as JSON array in tmp/ (name relative). */
	private String employees(Object[] p) throws IOException {

		int firma = ((Number) p[0]).intValue();
		File file = tmpFile("mitarbeiter", firma);
		writeJson(readJson(new File(daten, "mitarbeiter-" + firma + ".json"), StandardCharsets.UTF_8), file, StandardCharsets.ISO_8859_1);
		p[2] = new CobolString(256, file.getName()).toString();
		return "";
	}
}
