package de.pridanex.core.dms.cobol;

import static de.pridanex.core.dms.cobol.LocalACUCobolRuntime.load;
import static de.pridanex.core.dms.cobol.LocalACUCobolRuntime.records;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.cobol.CobolString;

/**
 * Stand-in for the COBOL programs of the DMS behind the Toyota E-FA export (001efar6.cob) and the Hyundai
 * Workshop Automation (kfzHyundaiWA.cob). Their data are files under daten/ of the stand-in DMS:
 * efa-<n>.properties (haendlernummer), rechnungen-/rechnungspositionen-<n>.csv (the invoices of the
 * mirror programs), wa-<n>.properties (stundensatz.<bereich>, mwst), wa-arbeitswerte-<n>.csv
 * (hc;nummer;bezeichnung;modellcode;marke;modell;baujahr;variante;aw-stunden), teile-<n>.csv, kunden-<n>.csv,
 * fahrzeuge-<n>.json and wa-auftraege-<n>.txt (the workshop orders as records of the export: KOPF, KUNDE,
 * FAHRZEUG, POSTEXT, JOB, POSAW, POSTEIL; a KOPF starts an order). A file sperre-auftrag-<nr> in daten/ locks an
 * order (status 99). Exports are written to tmp/.
 */
class ToyotaHyundaiCobolPrograms {

	private final File daten;
	private final File tmp;

	private ToyotaHyundaiCobolPrograms(File basePath) {

		this.daten = new File(basePath, "daten");
		this.tmp = new File(basePath, "tmp");
	}

	static void register(File basePath, Map<String, LocalACUCobolRuntime.Program> programs) {

		ToyotaHyundaiCobolPrograms t = new ToyotaHyundaiCobolPrograms(basePath);
		programs.put("001efar6.cob", t::efa);
		programs.put("kfzhyundaiwa.cob", t::workshopAutomation);
	}

	// --- Toyota E-FA -------------------------------------------------------------------------------

	/**
	 * 001efar6.cob (firma I, datum X8 yyyyMMdd, uhrzeit X8, out-hdlnr X5): writes tmp/TOYOTA-E-FA.CSV, one line
	 * per position of every invoice dated from datum on (haendlernr;rechnungsnr;vin;kennzeichen;km;
	 * rechnungsdatum dd.MM.yyyy;art;teilenr;bezeichnung;menge;betrag), sorted by invoice date; datum comes back
	 * as the last invoice date, out-hdlnr as the dealer number. Status 1: no invoice since datum.
	 */
	private String efa(Object[] p) throws CobolRuntimeException, IOException {

		int firma = ((Number) p[0]).intValue();
		String since = p[1].toString().trim();
		String haendler = load(new File(daten, "efa-" + firma + ".properties")).getProperty("haendlernummer", "").trim();
		List<String[]> invoices = new ArrayList<>();
		for (String[] h : records(new File(daten, "rechnungen-" + firma + ".csv"))) {
			if (h[4].compareTo(since) >= 0) {
				invoices.add(h);
			}
		}
		if (invoices.isEmpty()) {
			throw new CobolRuntimeException(1, "Keine Rechnungen seit " + since);
		}
		invoices.sort((a, b) -> a[4].compareTo(b[4]));
		List<String[]> positions = records(new File(daten, "rechnungspositionen-" + firma + ".csv"));
		StringBuilder csv = new StringBuilder();
		for (String[] h : invoices) {
			String datum = h[4].substring(6, 8) + "." + h[4].substring(4, 6) + "." + h[4].substring(0, 4);
			for (String[] pos : positions) {
				if (pos[0].equals(h[0]) && pos[1].equals(h[1])) {
					csv.append(String.join(";", haendler, h[3], h[13], h[6], h[15], datum, pos[2], pos[9], pos[4], pos[10], pos[12])).append("\r\n");
				}
			}
		}
		Files.writeString(new File(tmp, "TOYOTA-E-FA.CSV").toPath(), csv, StandardCharsets.ISO_8859_1);
		p[1] = invoices.get(invoices.size() - 1)[4];
		p[3] = new CobolString(5, haendler).toString();
		return "";
	}

	// --- Hyundai Workshop Automation ---------------------------------------------------------------

	private static final Charset ISO = StandardCharsets.ISO_8859_1;

	/**
	 * kfzHyundaiWA.cob (com-aktion X30, com-firma I, com-data X10000): the action's parameters come '|'-separated
	 * in com-data, which returns the name of the export in tmp/ (OPCodeGet, PartsGet, RepairOrderGet) or
	 * "<auftragsnummer>|<1 angelegt, 2 geändert>" (RepairOrderCreateChange). Status 62: no such order (or no
	 * order at all), 63: unknown customer, 99: order locked.
	 */
	private String workshopAutomation(Object[] p) throws CobolRuntimeException, IOException {

		String aktion = p[0].toString().trim();
		int firma = ((Number) p[1]).intValue();
		String[] data = p[2].toString().trim().split("\\|", -1);
		String result;
		switch (aktion) {
		case "OPCodeGet":
			result = opCodes(firma, data);
			break;
		case "PartsGet":
			result = parts(firma, data);
			break;
		case "RepairOrderGet":
			result = repairOrders(firma, data);
			break;
		case "RepairOrderCreateChange":
			result = createChange(firma, data);
			break;
		default:
			throw new CobolRuntimeException(-1, "Unbekannte Aktion " + aktion);
		}
		p[2] = new CobolString(10000, result).toString();
		return "";
	}

	/** hc|bereich|awnr|suchbegriff|modell|...: awnr|bezeichnung|modellcode|marke|modell|baujahr|variante|aw|preis|preis inkl. MwSt. */
	private String opCodes(int firma, String[] d) throws CobolRuntimeException, IOException {

		Properties wa = load(new File(daten, "wa-" + firma + ".properties"));
		String satz = wa.getProperty("stundensatz." + d[1]);
		StringBuilder export = new StringBuilder();
		for (String[] aw : records(new File(daten, "wa-arbeitswerte-" + firma + ".csv"))) {
			if (aw[0].equals(d[0]) && aw[1].startsWith(d[2]) && aw[2].toUpperCase().contains(d[3]) && (d[4].isEmpty() || d[4].equals(aw[3]))) {
				BigDecimal stunden = new BigDecimal(aw[8]);
				BigDecimal preis = satz == null ? null : stunden.multiply(new BigDecimal(satz.trim()));
				export.append(String.join("|", aw[1], aw[2], aw[3], aw[4], aw[5], aw[6], aw[7], cobol(stunden), cobol(preis), cobol(brutto(wa, preis)))).append("\r\n");
			}
		}
		return export("opcode", firma, export);
	}

	/** hc|teilenr|suchbegriff|modell|vin: teilenr|bezeichnung|preis|preis inkl. MwSt.|bestand */
	private String parts(int firma, String[] d) throws CobolRuntimeException, IOException {

		Properties wa = load(new File(daten, "wa-" + firma + ".properties"));
		StringBuilder export = new StringBuilder();
		for (String[] teil : records(new File(daten, "teile-" + firma + ".csv"))) {
			if (teil[0].equals(d[0]) && teil[1].startsWith(d[1]) && teil[2].toUpperCase().contains(d[2])) {
				BigDecimal preis = new BigDecimal(teil[5]);
				export.append(String.join("|", teil[1], teil[2], cobol(preis), cobol(brutto(wa, preis)), teil[3])).append("\r\n");
			}
		}
		return export("parts", firma, export);
	}

	/** hc|geändert seit (yyyyMMddHHmmssSS)|fakturiert (Y: nur fakturierte, sonst nur offene)|auftragsnr: the orders as records */
	private String repairOrders(int firma, String[] d) throws CobolRuntimeException, IOException {

		List<List<String[]>> orders = orders(firma);
		StringBuilder export = new StringBuilder();
		for (List<String[]> order : orders) {
			String[] kopf = order.get(0);
			boolean match = d[3].isEmpty() ? "Y".equals(d[2]) == "9".equals(kopf[2]) && kopf[7].compareTo(d[1].length() < 14 ? d[1] : d[1].substring(0, 14)) >= 0 : kopf[1].equals(d[3]);
			if (match) {
				checkLock(kopf[1]);
				for (String[] record : order) {
					export.append(String.join("|", record)).append("\r\n");
				}
			}
		}
		if (export.length() == 0) {
			throw new CobolRuntimeException(62, d[3].isEmpty() ? "Keine Aufträge" : "Auftrag " + d[3] + " existiert nicht");
		}
		return export("repairorder", firma, export);
	}

	/** hc|bereich|auftragsnr (leer: neu)|kundennr|vin|übergabedatei in tmp/ (ISO8859-15, records of the export) */
	private String createChange(int firma, String[] d) throws CobolRuntimeException, IOException {

		List<String[]> handover = new ArrayList<>();
		for (String line : Files.readAllLines(new File(tmp, d[5]).toPath(), Charset.forName("ISO8859-15"))) {
			if (!line.isBlank()) {
				handover.add(line.split("\\|", -1));
			}
		}
		List<String[]> positions = new ArrayList<>();
		for (String[] record : handover) {
			if (!List.of("KOPF", "KUNDE", "FAHRZEUG").contains(record[0])) {
				positions.add(record);
			}
		}
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		int km = Integer.parseInt(handover.get(0)[10].isEmpty() ? "0" : handover.get(0)[10]);
		List<List<String[]>> orders = orders(firma);
		List<String[]> order = null;
		String nummer = d[2];
		if (nummer.isEmpty()) {
			String[] kunde = records(new File(daten, "kunden-" + firma + ".csv")).stream().filter(k -> k[1].equals(d[3])).findFirst()
					.orElseThrow(() -> new CobolRuntimeException(63, "Kunde " + d[3] + " existiert nicht"));
			int max = 60000;
			for (List<String[]> o : orders) {
				max = Math.max(max, Integer.parseInt(o.get(0)[1]));
			}
			nummer = "" + (max + 1);
			order = new ArrayList<>();
			order.add(("KOPF|" + nummer + "|1|" + now + "||||" + now + "|1|1|" + km + "|0|||").split("\\|", -1));
			String name = (kunde[8] + " " + kunde[7]).trim();
			order.add(("KUNDE|" + kunde[1] + "|P||" + kunde[8] + "|" + kunde[7] + "|" + name + "|" + kunde[17] + "|BRIEF|" + kunde[9] + "|Y|EMAIL|" + kunde[17] + "|Y|TELP|"
					+ kunde[13] + "|Y|TELG||N|TELA||N|FAX||N|SMS||N|N||0|HOME|DE|" + kunde[10] + "|" + kunde[11] + "|" + kunde[12] + "|" + kunde[9] + "|||" + now).split("\\|", -1));
			order.add(vehicle(firma, d[4], handover.get(2)));
			orders.add(order);
		} else {
			for (List<String[]> o : orders) {
				if (o.get(0)[1].equals(nummer)) {
					order = o;
				}
			}
			if (order == null) {
				throw new CobolRuntimeException(62, "Auftrag " + nummer + " existiert nicht");
			}
			checkLock(nummer);
			order.subList(3, order.size()).clear();
			order.get(0)[7] = now;
			if (km > 0) {
				order.get(0)[10] = "" + km;
			}
		}
		order.addAll(positions);
		StringBuilder text = new StringBuilder();
		for (List<String[]> o : orders) {
			for (String[] record : o) {
				text.append(String.join("|", record)).append("\r\n");
			}
		}
		Files.writeString(new File(daten, "wa-auftraege-" + firma + ".txt").toPath(), text, ISO);
		return nummer + "|" + (d[2].isEmpty() ? "1" : "2");
	}

	/** FAHRZEUG record of the vehicle with the VIN in fahrzeuge-<n>.json, else the one handed over. */
	private String[] vehicle(int firma, String vin, String[] handedOver) throws IOException {

		File file = new File(daten, "fahrzeuge-" + firma + ".json");
		JSONArray vehicles = file.isFile() ? new JSONArray(Files.readString(file.toPath(), StandardCharsets.UTF_8)) : new JSONArray();
		for (int i = 0; i < vehicles.length(); i++) {
			JSONObject v = vehicles.getJSONObject(i);
			if (vin.equals(v.optString("vin"))) {
				return String.join("|", "FAHRZEUG", "" + v.getInt("id"), vin, v.optString("kennzeichen"), v.optString("typenbezeichnung"), "", v.optString("farbe"), "", "", "",
						v.has("tachostand") ? "" + v.getInt("tachostand") : "", "", v.has("kw") ? "" + v.getInt("kw") : "", "").split("\\|", -1);
			}
		}
		return handedOver;
	}

	private void checkLock(String nummer) throws CobolRuntimeException {

		if (new File(daten, "sperre-auftrag-" + nummer).exists()) {
			throw new CobolRuntimeException(99, "Auftrag " + nummer + " wird von einem anderen Anwender bearbeitet");
		}
	}

	/** The orders of wa-auftraege-<n>.txt: each a KOPF record and the records up to the next KOPF. */
	private List<List<String[]>> orders(int firma) throws IOException {

		List<List<String[]>> orders = new ArrayList<>();
		File file = new File(daten, "wa-auftraege-" + firma + ".txt");
		for (String line : file.isFile() ? Files.readAllLines(file.toPath(), ISO) : List.<String>of()) {
			String[] record = line.split("\\|", -1);
			if ("KOPF".equals(record[0])) {
				orders.add(new ArrayList<>());
			}
			if (!line.isBlank()) {
				orders.get(orders.size() - 1).add(record);
			}
		}
		return orders;
	}

	private String export(String name, int firma, CharSequence content) throws IOException {

		File file = File.createTempFile("wa-" + name + "-" + firma + "-", ".txt", tmp);
		Files.writeString(file.toPath(), content, ISO);
		return file.getName();
	}

	private static BigDecimal brutto(Properties wa, BigDecimal netto) {

		return netto == null ? null : netto.multiply(new BigDecimal(wa.getProperty("mwst", "0").trim()).add(new BigDecimal(100))).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
	}

	/** A number in the DMS form (decimal comma); empty for null. */
	private static String cobol(BigDecimal value) {

		return value == null ? "" : value.toPlainString().replace('.', ',');
	}

	// --- Daten ------------------------------------------------------------------------------------
}
