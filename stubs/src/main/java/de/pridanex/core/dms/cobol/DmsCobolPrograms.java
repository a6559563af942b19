/*
 * Answers DMS program calls from plain files: register maps lower-case program names to methods of
 * one shared instance, and each method takes the call's parameter array, reads or writes files
 * under daten/ and tmp/ of the base path, and hands results back through set on an output slot or
 * as the returned string. The genericrequest.cob entry wraps whatever program was already
 * registered under that name and answers only the Belegbezeichnungen request itself. Any other
 * request goes on to that earlier program, so register has to run after that entry is in the map.
 * Failures reach the caller as CobolRuntimeException with a status number or as IOException.
 */
package de.pridanex.core.dms.cobol;

import static de.pridanex.core.dms.cobol.LocalACUCobolRuntime.companyFile;
import static de.pridanex.core.dms.cobol.LocalACUCobolRuntime.load;
import static de.pridanex.core.dms.cobol.LocalACUCobolRuntime.readJson;
import static de.pridanex.core.dms.cobol.LocalACUCobolRuntime.records;
import static de.pridanex.core.dms.cobol.LocalACUCobolRuntime.set;
import static de.pridanex.core.dms.cobol.LocalACUCobolRuntime.store;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;

import de.fernausoft.csv.jlcp.CSVProcessingException;
import de.fernausoft.csv.jlcp.EntityReader;
import de.fernausoft.csv.jlcp.JLCPContext;
import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.db.dmsmirror.csv.CSVCustomer;

/**
 * Stand-in for the COBOL programs of the DMS behind the DMS DAO: modules (001modul.cob), manufacturers
 * (getHersteller.cob), program parameters (001param.cob), Fibu users (001auth.cob), DMS sessions
 * (login.cob, logout.cob), SMS log and exports (insertsmslog.cob, GetGeburtstage.cob, GetTermine.cob),
 * the Netconnection export (createNetconnectFile.cob), printing (001druck.cob), JLR RIM (001JPRS6.cob to
 * 004JPRS6.cob), Snap-on PRISM (001PRISM.cob), the Ford XFI customer import (C66XFIR6.COB) and the generic
 * request Stammdaten::Tabellen/getBelegbezeichnungenWerkstatt. Their data are files under daten/ of the
 * stand-in DMS: firma-<n>.properties (modul.<pos>, beleg.<nr>), hest-<n>r7.dat and ppar-<n>r7.dat (';'
 * records), fibu-benutzer.properties, mitarbeiter-<n>.json, kunden-<n>.csv, termine-<n>.json, teile-<n>.csv
 * (hc;teilenummer;bezeichnung;bestand;bestellt;preis;geaendert). What the programs record goes to daten/
 * (sitzungen-, smslog-, xfi-<n>.*), their exports to tmp/, printouts to the directory of the printer in
 * qpr.cfg (QPR<drucker>, relative to the working directory).
 */
class DmsCobolPrograms {

	private static final String STAMP = "yyyyMMddHHmmss";

	private final File basePath;
	private final File daten;
	private final File tmp;
	private final Supplier<File> workingDirectory;

	private DmsCobolPrograms(File basePath, Supplier<File> workingDirectory) {

		this.basePath = basePath;
		this.daten = new File(basePath, "daten");
		this.tmp = new File(basePath, "tmp");
		this.workingDirectory = workingDirectory;
	}

	static void register(File basePath, Map<String, LocalACUCobolRuntime.Program> programs, Supplier<File> workingDirectory) {

		DmsCobolPrograms d = new DmsCobolPrograms(basePath, workingDirectory);
		programs.put("001modul.cob", d::modules);
		programs.put("gethersteller.cob", d::hersteller);
		programs.put("001param.cob", d::parameter);
		programs.put("001auth.cob", d::auth);
		programs.put("login.cob", d::login);
		programs.put("logout.cob", d::logout);
		programs.put("insertsmslog.cob", d::smsLog);
		programs.put("getgeburtstage.cob", d::birthdays);
		programs.put("gettermine.cob", d::appointments);
		programs.put("createnetconnectfile.cob", d::netconnection);
		programs.put("001druck.cob", d::print);
		programs.put("001jprs6.cob", p -> d.rim(p, "initial"));
		programs.put("002jprs6.cob", p -> d.rim(p, "tag"));
		programs.put("003jprs6.cob", p -> d.rim(p, "woche"));
		programs.put("004jprs6.cob", d::rimOrderConfirmation);
		programs.put("001prism.cob", d::prism);
		programs.put("c66xfir6.cob", d::xfi);
		LocalACUCobolRuntime.Program generic = programs.get("genericrequest.cob");
		programs.put("genericrequest.cob", p -> {
			JSONObject request = new JSONObject(p[0].toString());
			if ("Stammdaten::Tabellen".equals(request.optString("target")) && "getBelegbezeichnungenWerkstatt".equals(request.optString("method"))) {
				return d.belegbezeichnungen(request.getJSONObject("params").getInt("firma"));
			}
			return generic.call(p);
		});
	}

	// --- Programme -------------------------------------------------------------------------------

	/** 001modul.cob (modules X2000, firma I): '0' an jeder Position, außer den Werten modul.<pos> der Firma */
	private String modules(Object[] p) throws CobolRuntimeException {

		Properties firma = company(((Number) p[1]).intValue());
		char[] modules = "0".repeat(2000).toCharArray();
		for (String key : firma.stringPropertyNames()) {
			if (key.startsWith("modul.")) {
				modules[Integer.parseInt(key.substring(6))] = firma.getProperty(key).trim().charAt(0);
			}
		}
		set(p, 0, new String(modules));
		return "";
	}

	/** getHersteller.cob (firma I, data X10000): die Sätze von hest-<firma>r7.dat als JSON-Array */
	private String hersteller(Object[] p) throws CobolRuntimeException, IOException {

		int firma = ((Number) p[0]).intValue();
		List<String[]> records = records(new File(daten, "hest-" + firma + "r7.dat"));
		JSONArray hersteller = new JSONArray();
		for (int i = 1; i < records.size(); i++) {
			JSONObject h = new JSONObject();
			for (int c = 0; c < records.get(0).length; c++) {
				String value = c < records.get(i).length ? records.get(i)[c] : "";
				if (!value.isEmpty() || !"interne-kennung".equals(records.get(0)[c])) {
					h.put(records.get(0)[c], value);
				}
			}
			hersteller.put(h);
		}
		set(p, 1, hersteller.toString());
		return "";
	}

	/** 001param.cob (firma I): schreibt die Programmparameter (je 80, fehlende 0) nach tmp/ und gibt den Dateinamen zurück */
	private String parameter(Object[] p) throws CobolRuntimeException, IOException {

		int firma = ((Number) p[0]).intValue();
		StringBuilder csv = new StringBuilder();
		for (String[] record : records(new File(daten, "ppar-" + firma + "r7.dat"))) {
			csv.append(record[0]);
			for (int i = 1; i <= 80; i++) {
				csv.append(';').append(i < record.length ? Integer.parseInt(record[i].trim()) : 0);
			}
			csv.append(";\r\n");
		}
		File file = tmpFile("ppar", firma, ".csv");
		Files.writeString(file.toPath(), csv, StandardCharsets.ISO_8859_1);
		return file.getName();
	}

	/** 001auth.cob (name X35, kuerzel X6, passwort X20, admin X1, firma I): Fibu-Benutzer; Status 6 unbekannt, 7 falsches Passwort */
	private String auth(Object[] p) throws CobolRuntimeException {

		String kuerzel = p[1].toString().trim().toUpperCase();
		String benutzer = load(new File(daten, "fibu-benutzer.properties")).getProperty(kuerzel);
		if (benutzer == null) {
			throw new CobolRuntimeException(6, "Unbekannter Benutzer " + kuerzel);
		}
		String[] fields = benutzer.split(";");
		if (!fields[0].trim().equals(p[2].toString().trim())) {
			throw new CobolRuntimeException(7, "Falsches Passwort für " + kuerzel);
		}
		set(p, 0, fields[1].trim());
		set(p, 3, fields[2].trim());
		return "";
	}

	/** login.cob (kuerzel X6, passwort X20, firma I, session X50, port I, data X2000): meldet den Mitarbeiter im DMS an */
	private String login(Object[] p) throws CobolRuntimeException, IOException {

		int firma = ((Number) p[2]).intValue();
		String kuerzel = p[0].toString().trim();
		String passwort = p[1].toString().trim();
		JSONObject mitarbeiter = null;
		for (Object o : readJson(new File(daten, "mitarbeiter-" + firma + ".json"), StandardCharsets.UTF_8)) {
			if (((JSONObject) o).getString("kuerzel").equalsIgnoreCase(kuerzel)) {
				mitarbeiter = (JSONObject) o;
			}
		}
		if (mitarbeiter == null) {
			throw new CobolRuntimeException(6, "Unbekannter Benutzer " + kuerzel);
		}
		if (!mitarbeiter.optString("passwort").equalsIgnoreCase(passwort.length() > 10 ? passwort.substring(0, 10) : passwort)) {
			throw new CobolRuntimeException(7, "Falsches Passwort für " + kuerzel);
		}
		String session = p[3].toString().trim();
		String angemeldet = new SimpleDateFormat(STAMP).format(new Date());
		File file = new File(daten, "sitzungen-" + firma + ".properties");
		Properties sitzungen = file.isFile() ? load(file) : new Properties();
		sitzungen.setProperty(session, mitarbeiter.getString("kuerzel") + ";" + ((Number) p[4]).intValue() + ";" + angemeldet);
		store(sitzungen, file);
		set(p, 5, new JSONObject().put("session", session).put("firma", firma).put("kuerzel", mitarbeiter.getString("kuerzel")).put("name", mitarbeiter.optString("name"))
				.put("port", ((Number) p[4]).intValue()).put("angemeldetAm", angemeldet).put("nachtroutine", company(firma).getProperty("nachtroutine", "ok")).toString());
		return "";
	}

	/** logout.cob (firma I, session X50): beendet die DMS-Sitzung */
	private String logout(Object[] p) throws CobolRuntimeException, IOException {

		File file = new File(daten, "sitzungen-" + ((Number) p[0]).intValue() + ".properties");
		Properties sitzungen = file.isFile() ? load(file) : new Properties();
		if (sitzungen.remove(p[1].toString().trim()) == null) {
			throw new CobolRuntimeException(23, "Sitzung " + p[1].toString().trim() + " nicht angemeldet");
		}
		store(sitzungen, file);
		return "";
	}

	/** insertsmslog.cob (firma, zeit, station, kürzel, K/I, kdnr, telefon, programm, nachricht, fehler): eine Zeile im SMS-Protokoll der Firma */
	private String smsLog(Object[] p) throws IOException {

		StringBuilder line = new StringBuilder();
		for (int i = 1; i < p.length; i++) {
			line.append(i > 1 ? ";" : "").append(p[i].toString().trim().replace(';', ',').replace("\r", "").replace('\n', ' '));
		}
		Files.writeString(new File(daten, "smslog-" + ((Number) p[0]).intValue() + ".csv").toPath(), line.append("\r\n"), StandardCharsets.ISO_8859_1,
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return "";
	}

	/** GetGeburtstage.cob (firma, datum yyyyMMdd, datei out): Kunden mit Geburtstag an dem Tag, Einwilligung und Telefon */
	private String birthdays(Object[] p) throws CobolRuntimeException, IOException {

		int firma = ((Number) p[0]).intValue();
		String tag = p[1].toString().trim().substring(4);
		StringBuilder csv = new StringBuilder();
		for (CSVCustomer c : customers(firma)) {
			String telefon = telefon(c);
			if (c.getGeburtsdatum() != null && new SimpleDateFormat("MMdd").format(c.getGeburtsdatum()).equals(tag) && c.isDatenschutzerklaerung() && !telefon.isEmpty()) {
				csv.append(c.getKdnr()).append(';').append(name(c)).append(';').append(telefon).append(';')
						.append(new SimpleDateFormat("dd.MM.yyyy").format(c.getGeburtsdatum())).append("\r\n");
			}
		}
		return export(p, "geburtstage", firma, csv);
	}

	/** GetTermine.cob (firma, datum yyyyMMdd, datei out): Termine des Tages mit SMS-Erinnerung und die Telefonnummer des Kunden */
	private String appointments(Object[] p) throws CobolRuntimeException, IOException {

		int firma = ((Number) p[0]).intValue();
		String datum = p[1].toString().trim();
		String ddMMyyyy = datum.substring(6, 8) + datum.substring(4, 6) + datum.substring(0, 4);
		List<CSVCustomer> customers = customers(firma);
		StringBuilder csv = new StringBuilder();
		for (Object o : readJson(new File(daten, "termine-" + firma + ".json"), Charset.forName("ISO-8859-15"))) {
			JSONObject t = (JSONObject) o;
			if (t.getString("termin").startsWith(ddMMyyyy) && t.optBoolean("sms-erinnerung") && !t.optBoolean("geloescht")) {
				String telefon = "";
				for (CSVCustomer c : customers) {
					if (c.getKdnr() == t.optInt("kunde-nummer")) {
						telefon = telefon(c);
					}
				}
				String termin = t.getString("termin");
				csv.append(t.getInt("id")).append(';').append(t.optInt("kunde-nummer")).append(';').append(t.optString("kunde-name")).append(';').append(telefon).append(';')
						.append(termin, 0, 2).append('.').append(termin, 2, 4).append('.').append(termin, 4, 8).append(' ').append(termin, 8, 10).append(':')
						.append(termin, 10, 12).append(';').append(t.optString("text")).append("\r\n");
			}
		}
		return export(p, "termine", firma, csv);
	}

	/** createNetconnectFile.cob (firma, datum, datei out): Adressen und Kontaktdaten aller Kunden der Firma */
	private String netconnection(Object[] p) throws CobolRuntimeException, IOException {

		int firma = ((Number) p[0]).intValue();
		StringBuilder csv = new StringBuilder("kdnr;name;strasse;plz;ort;land;telefon;email\r\n");
		for (CSVCustomer c : customers(firma)) {
			csv.append(c.getKdnr()).append(';').append(name(c)).append(';').append(text(c.getStrasse())).append(';').append(text(c.getPlzStadt())).append(';')
					.append(text(c.getOrt())).append(';').append(text(c.getLand())).append(';').append(telefon(c)).append(';').append(text(c.getEmail())).append("\r\n");
		}
		return export(p, "netconnect", firma, csv);
	}

	/** 001druck.cob (firma I, user X6, zweck I, drucker X100, titel X100, params X1000): druckt als PDF in das Verzeichnis des Druckers */
	private String print(Object[] p) throws CobolRuntimeException, IOException {

		String drucker = p[3].toString().trim();
		String ziel = load(new File(basePath, "qpr.cfg")).getProperty("QPR" + drucker.toUpperCase());
		if (ziel == null) {
			throw new CobolRuntimeException(30, "Der Drucker '" + drucker + "' ist in qpr.cfg nicht eingerichtet");
		}
		File directory = new File(ziel.trim());
		if (!directory.isAbsolute()) {
			directory = new File(workingDirectory.get(), ziel.trim());
		}
		if (!directory.isDirectory()) {
			throw new CobolRuntimeException(35, "Das Verzeichnis des Druckers '" + drucker + "' existiert nicht: " + directory);
		}
		int firma = ((Number) p[0]).intValue();
		String user = p[1].toString().trim();
		List<String> lines = new ArrayList<>();
		lines.add(p[4].toString().trim());
		lines.add("Firma " + firma + ", Zweck " + ((Number) p[2]).intValue() + ", Bediener " + user);
		for (String param : p[5].toString().trim().split("[;|]")) {
			lines.add(param);
		}
		File file = new File(directory, firma + "-" + ((Number) p[2]).intValue() + "-" + (user.isEmpty() ? "X" : user) + "-" + System.nanoTime() + ".pdf");
		Files.write(file.toPath(), pdf(lines));
		return file.getName();
	}

	/** 001-003JPRS6.cob (firma I, hc X2, data X10000 out): JLR-RIM-Bericht(e) der Teile der Marke in tmp/ */
	private String rim(Object[] p, String bericht) throws CobolRuntimeException, IOException {

		int firma = ((Number) p[0]).intValue();
		String hc = p[1].toString().trim();
		String prefix = "JRIM_" + hc.toUpperCase() + "_" + firma + "_";
		StringBuilder report = new StringBuilder();
		BigDecimal gesamt = BigDecimal.ZERO;
		int positionen = 0;
		for (String[] teil : parts(firma)) {
			if (teil[0].equals(hc)) {
				BigDecimal wert = new BigDecimal(teil[5]).multiply(new BigDecimal(teil[3]));
				gesamt = gesamt.add(wert);
				positionen++;
				if ("initial".equals(bericht)) {
					report.append(teil[1]).append(';').append(teil[2]).append(';').append(teil[3]).append(';').append(teil[5]).append("\r\n");
				} else {
					report.append(teil[1]).append(';').append(teil[3]).append(';').append(teil[4]).append("woche".equals(bericht) ? ";" + wert : "").append("\r\n");
				}
			}
		}
		File file = new File(tmp, prefix + ("initial".equals(bericht) ? "BESTAND" : bericht.toUpperCase() + "_" + new SimpleDateFormat("woche".equals(bericht) ? "YYYYww" : "yyyyMMdd").format(new Date())) + ".csv");
		Files.writeString(file.toPath(), report, StandardCharsets.ISO_8859_1);
		String data = file.getName();
		if ("initial".equals(bericht)) {
			File summe = new File(tmp, prefix + "WERT.csv");
			Files.writeString(summe.toPath(), positionen + ";" + gesamt + "\r\n", StandardCharsets.ISO_8859_1);
			data += "|" + summe.getName();
		}
		set(p, 2, data);
		return "";
	}

	/** 004JPRS6.cob (firma I, hc X2, data X10000 = Datei): Auftragsbestätigungen "teilenummer;menge" erhöhen die bestellte Menge */
	private String rimOrderConfirmation(Object[] p) throws CobolRuntimeException, IOException {

		int firma = ((Number) p[0]).intValue();
		String hc = p[1].toString().trim();
		File file = new File(p[2].toString().trim());
		if (!file.isAbsolute()) {
			file = new File(tmp, file.getPath());
		}
		if (!file.isFile()) {
			throw new CobolRuntimeException(35, "Datei nicht gefunden: " + file);
		}
		List<String[]> parts = parts(firma);
		String now = new SimpleDateFormat(STAMP).format(new Date());
		for (String[] bestaetigung : records(file)) {
			String[] teil = parts.stream().filter(t -> t[0].equals(hc) && t[1].equals(bestaetigung[0].trim())).findFirst()
					.orElseThrow(() -> new CobolRuntimeException(23, "Teil " + bestaetigung[0] + " nicht gefunden"));
			teil[4] = String.valueOf(Integer.parseInt(teil[4]) + Integer.parseInt(bestaetigung[1].trim()));
			teil[6] = now;
		}
		StringBuilder csv = new StringBuilder();
		for (String[] teil : parts) {
			csv.append(String.join(";", teil)).append("\n");
		}
		Files.writeString(new File(daten, "teile-" + firma + ".csv").toPath(), csv, StandardCharsets.ISO_8859_1);
		return "";
	}

	/** 001PRISM.cob (firma I, hc X2, datum ddMMyyyyHHmmss, out-file2 X50): Teile der Marke, geändert seit datum; j/l auch die offenen Bestellungen */
	private String prism(Object[] p) throws CobolRuntimeException, IOException {

		int firma = ((Number) p[0]).intValue();
		String hc = p[1].toString().trim();
		String seit;
		try {
			seit = new SimpleDateFormat(STAMP).format(new SimpleDateFormat("ddMMyyyyHHmmss").parse(p[2].toString().trim()));
		} catch (ParseException e) {
			throw new CobolRuntimeException(30, "Ungültiges Datum " + p[2]);
		}
		String name = "j".equals(hc) ? "jag" : "l".equals(hc) ? "lan" : "n".equals(hc) ? "nis" : null;
		if (name == null) {
			throw new CobolRuntimeException(30, "Nicht unterstützter Hersteller " + hc);
		}
		StringBuilder teile = new StringBuilder();
		StringBuilder bestellt = new StringBuilder();
		for (String[] teil : parts(firma)) {
			if (teil[0].equals(hc) && teil[6].compareTo(seit) >= 0) {
				teile.append("<teil nummer=\"").append(xml(teil[1])).append("\" bezeichnung=\"").append(xml(teil[2])).append("\" bestand=\"").append(teil[3])
						.append("\" preis=\"").append(teil[5]).append("\"/>");
			}
			if (teil[0].equals(hc) && Integer.parseInt(teil[4]) > 0) {
				bestellt.append("<bestellung nummer=\"").append(xml(teil[1])).append("\" menge=\"").append(teil[4]).append("\"/>");
			}
		}
		String kopf = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><prism firma=\"" + firma + "\" marke=\"" + hc + "\" seit=\"" + seit + "\">";
		Files.writeString(new File(tmp, name + "-prism.xml").toPath(), kopf + teile + "</prism>", StandardCharsets.UTF_8);
		if (!"n".equals(hc)) {
			File file2 = new File(tmp, name + "-prism-bestellungen.xml");
			Files.writeString(file2.toPath(), kopf + bestellt + "</prism>", StandardCharsets.UTF_8);
			set(p, 3, file2.getName());
		}
		return "";
	}

	/** C66XFIR6.COB (firma I, com-kunde-fordid X30, com-filepath X256): Ford-XFI-Sätze "fordid;kdnr;name" bekannter Kunden übernehmen */
	private String xfi(Object[] p) throws CobolRuntimeException, IOException {

		int firma = ((Number) p[0]).intValue();
		File file = new File(p[2].toString().trim());
		if (!file.isFile()) {
			throw new CobolRuntimeException(35, "Datei nicht gefunden: " + file);
		}
		File xfiFile = new File(daten, "xfi-" + firma + ".properties");
		Properties fordIds = xfiFile.isFile() ? load(xfiFile) : new Properties();
		List<CSVCustomer> customers = customers(firma);
		String fordId = "";
		for (String[] satz : records(file)) {
			int kdnr = Integer.parseInt(satz[1].trim());
			if (customers.stream().anyMatch(c -> c.getKdnr() == kdnr)) {
				fordId = satz[0].trim();
				fordIds.setProperty(String.valueOf(kdnr), fordId);
			}
		}
		store(fordIds, xfiFile);
		set(p, 1, fordId);
		return "";
	}

	/** genericRequest.cob, Stammdaten::Tabellen/getBelegbezeichnungenWerkstatt: {"<nr>": "<bezeichnung>"} aus beleg.<nr> der Firma */
	private String belegbezeichnungen(int firma) throws CobolRuntimeException {

		Properties props = company(firma);
		JSONObject response = new JSONObject();
		for (String key : props.stringPropertyNames()) {
			if (key.startsWith("beleg.")) {
				String bezeichnung = props.getProperty(key).trim();
				response.put(key.substring(6), bezeichnung.isEmpty() ? JSONObject.NULL : bezeichnung);
			}
		}
		return new JSONObject().put("response", response).toString();
	}

	// --- Daten ------------------------------------------------------------------------------------

	private Properties company(int firma) throws CobolRuntimeException {

		return load(companyFile(daten, firma));
	}

	/** Kunden der Firma, bei gemeinsamen Kundendaten die der Stammfirma */
	private List<CSVCustomer> customers(int firma) throws CobolRuntimeException, IOException {

		Properties props = company(firma);
		int master = Integer.parseInt(props.getProperty("verweisAufFirma", "0").trim());
		File file = new File(daten, "kunden-" + (master != 0 && Boolean.parseBoolean(props.getProperty("gemeinsameKundenDaten", "false").trim()) ? master : firma) + ".csv");
		List<CSVCustomer> rows = new ArrayList<>();
		if (!file.isFile()) {
			return rows;
		}
		try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.ISO_8859_1)) {
			EntityReader reader = JLCPContext.newInstance(CSVCustomer.class).createUnmarshaller().unmarshall(in);
			Object o;
			while ((o = reader.read()) != null) {
				rows.add((CSVCustomer) o);
			}
		} catch (CSVProcessingException e) {
			throw new CobolRuntimeException(30, e.getMessage());
		}
		return rows;
	}

	private List<String[]> parts(int firma) throws IOException {

		return records(new File(daten, "teile-" + firma + ".csv"));
	}

	private static String text(String value) {

		return value == null ? "" : value.trim();
	}

	private static String name(CSVCustomer c) {

		return (text(c.getName1()) + " " + text(c.getName2())).trim();
	}

	private static String telefon(CSVCustomer c) {

		return !text(c.getTelefonMobil()).isEmpty() ? text(c.getTelefonMobil()) : text(c.getTelefonPrivat());
	}

	private static String xml(String value) {

		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private File tmpFile(String name, int firma, String suffix) {

		tmp.mkdirs();
		return new File(tmp, name + "-" + firma + "-" + System.nanoTime() + suffix);
	}

	/** Schreibt den Export nach tmp/ und setzt den Dateinamen (relativ zu tmp) in den Parameter datei (Index 2) */
	private String export(Object[] p, String name, int firma, CharSequence content) throws IOException {

		File file = tmpFile(name, firma, ".csv");
		Files.writeString(file.toPath(), content, StandardCharsets.ISO_8859_1);
		set(p, 2, file.getName());
		return "";
	}

	/** A one-page PDF (Helvetica, one text line each) */
	private static byte[] pdf(List<String> lines) {

		StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 50 790 Td");
		for (String line : lines) {
			text.append(" (").append(line.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") '");
		}
		text.append(" ET");
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
				"<< /Length " + text.toString().getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + text + "\nendstream" };
		StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length));
			pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
		pdf.append(xref).append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
	}
}
