/*
 * Replaces whatever genericrequest.cob program the map already holds and keeps it as a fallback,
 * so register must run after that program is registered. Only Werkstatt::Auftrag/getAuftrag is
 * answered here: each call rereads the orders file and reformats its dates into the day-first DMS
 * forms. A missing orders file counts as no orders, and an order that is not found gives a JSON
 * error object rather than an exception.
 */
package de.pridanex.core.dms.cobol;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the DMS's workshop side of genericRequest.cob: the generic request
 * Werkstatt::Auftrag/getAuftrag (firma, auftragsnummer, auftragsdatum ddMMyyyy when given). The orders
 * are daten/auftraege-<firma>.json (auftragsnummer, auftragsdatum yyyyMMdd, termin-werkstatt and
 * termin-fertig yyyyMMddHHmmss or null, kdnr, vin or null, jobs); the answer joins the customer of
 * daten/kunden-<firma>.csv (by kdnr) and the vehicle of daten/fahrzeuge-<firma>.json (by vin). Other
 * requests go on to the program registered before.
 */
class WorkshopCobolPrograms {

	private static final DateTimeFormatter DMS_DATE = DateTimeFormatter.ofPattern("ddMMyyyy");
	private static final DateTimeFormatter DMS_DATE_TIME = DateTimeFormatter.ofPattern("ddMMyyyyHHmmss");

	private final File daten;

	private WorkshopCobolPrograms(File basePath) {

		this.daten = new File(basePath, "daten");
	}

	static void register(File basePath, Map<String, LocalACUCobolRuntime.Program> programs) {

		WorkshopCobolPrograms w = new WorkshopCobolPrograms(basePath);
		LocalACUCobolRuntime.Program generic = programs.get("genericrequest.cob");
		programs.put("genericrequest.cob", p -> {
			JSONObject request = new JSONObject(p[0].toString());
			if ("Werkstatt::Auftrag".equals(request.optString("target")) && "getAuftrag".equals(request.optString("method"))) {
				return w.auftrag(request.getJSONObject("params"));
			}
			return generic.call(p);
		});
	}

	private String auftrag(JSONObject params) throws IOException {

		int firma = params.getInt("firma");
		int nummer = params.getInt("auftragsnummer");
		String datum = params.optString("auftragsdatum", null);
		File file = new File(daten, "auftraege-" + firma + ".json");
		JSONArray auftraege = file.isFile() ? new JSONArray(Files.readString(file.toPath(), StandardCharsets.UTF_8)) : new JSONArray();
		for (Object o : auftraege) {
			JSONObject auftrag = (JSONObject) o;
			String auftragsdatum = LocalDate.parse(auftrag.getString("auftragsdatum"), DateTimeFormatter.BASIC_ISO_DATE).format(DMS_DATE);
			if (auftrag.getInt("auftragsnummer") == nummer && (datum == null || datum.equals(auftragsdatum))) {
				JSONObject auftragsdaten = new JSONObject().put("auftragsnummer", nummer).put("auftragsdatum", auftragsdatum)
						.put("termin-werkstatt", termin(auftrag, "termin-werkstatt")).put("termin-fertig", termin(auftrag, "termin-fertig"))
						.put("jobs", auftrag.getJSONArray("jobs"));
				return new JSONObject().put("response", new JSONObject().put("auftragsdaten", auftragsdaten).put("kundendaten", kunde(firma, auftrag.getInt("kdnr")))
						.put("fahrzeugdaten", auftrag.isNull("vin") ? JSONObject.NULL : fahrzeug(firma, auftrag.getString("vin")))).toString();
			}
		}
		return new JSONObject().put("error", new JSONObject().put("message", "Auftrag " + nummer + (datum == null ? "" : " vom " + datum) + " in Firma " + firma + " nicht gefunden"))
				.toString();
	}

	private static Object termin(JSONObject auftrag, String key) {

		return auftrag.isNull(key) ? JSONObject.NULL : LocalDateTime.parse(auftrag.getString(key), DateTimeFormatter.ofPattern("yyyyMMddHHmmss")).format(DMS_DATE_TIME);
	}

	/** kunden-<firma>.csv: id;kdnr;...;name1 (7);name2;strasse;plz;ort;land;telefon privat (13);geschäftlich;mobil;fax;email (17) */
	private JSONObject kunde(int firma, int kdnr) throws IOException {

		List<String> lines = Files.readAllLines(new File(daten, "kunden-" + firma + ".csv").toPath(), StandardCharsets.ISO_8859_1);
		for (String line : lines) {
			String[] f = line.split(";", -1);
			if (f.length > 17 && f[1].equals("" + kdnr)) {
				return new JSONObject().put("name-1", f[7]).put("name-2", f[8]).put("strasse", f[9]).put("plz", f[10]).put("ort", f[11]).put("telefon-privat", f[13])
						.put("telefon-geschaeft", f[14]).put("telefon-mobil", f[15]).put("email", f[17]);
			}
		}
		return new JSONObject();
	}

	private JSONObject fahrzeug(int firma, String vin) throws IOException {

		JSONArray fahrzeuge = new JSONArray(Files.readString(new File(daten, "fahrzeuge-" + firma + ".json").toPath(), StandardCharsets.UTF_8));
		for (Object o : fahrzeuge) {
			JSONObject f = (JSONObject) o;
			if (vin.equals(f.optString("vin"))) {
				return new JSONObject().put("hersteller", f.optString("hersteller")).put("fahrgestellnummer", vin).put("kennzeichen", f.optString("kennzeichen"))
						.put("typenbezeichnung", f.optString("typenbezeichnung"))
						.put("erstzulassung", f.isNull("erstzulassung") ? JSONObject.NULL : LocalDate.parse(f.getString("erstzulassung").substring(0, 10)).format(DMS_DATE));
			}
		}
		return new JSONObject().put("fahrgestellnummer", vin);
	}
}
