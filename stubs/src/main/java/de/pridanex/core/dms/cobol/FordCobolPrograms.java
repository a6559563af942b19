package de.pridanex.core.dms.cobol;

import static de.pridanex.core.dms.cobol.LocalACUCobolRuntime.set;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import de.pridanex.api.cobol.CobolRuntimeException;

/**
 * Stand-in for the Ford programs of the DMS: online service booking (FordOnlineBooking.cob), FSA results
 * of a workshop order (001FSAR6.cob) and the import of Ford's vehicle order information
 * (FordVehicleOrderInfo.cob). Data under daten/ of the stand-in DMS: ford-osb-<firma>.json (werkstatt:
 * opening hours oeffnung/schluss, slot length slotMinuten, places plaetze per slot, working days tage;
 * buchungen: the OSB bookings), termine-<firma>.json (the workshop appointments, termin ddMMyyyyHHmmss,
 * dauer in hours), fsa-<firma>.json (FSA results by order) and fahrzeugbestellungen-<firma>.json (vehicle
 * orders by orbit number). Request and result files are in tmp/.
 */
class FordCobolPrograms {

	private static final DateTimeFormatter LOCAL = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	private static final DateTimeFormatter TERMIN = DateTimeFormatter.ofPattern("ddMMyyyyHHmmss");
	private static final Charset IBM850 = Charset.forName("IBM850");
	private static final Charset ISO8859_15 = Charset.forName("ISO-8859-15");

	private final File daten;
	private final File tmp;

	private FordCobolPrograms(File basePath) {
		this.daten = new File(basePath, "daten");
		this.tmp = new File(basePath, "tmp");
	}

	static void register(File basePath, Map<String, LocalACUCobolRuntime.Program> programs) {
		FordCobolPrograms f = new FordCobolPrograms(basePath);
		programs.put("fordonlinebooking.cob", f::onlineBooking);
		programs.put("001fsar6.cob", f::fsa);
		programs.put("fordvehicleorderinfo.cob", f::vehicleOrderInfo);
	}

	// --- FordOnlineBooking.cob ----------------------------------------------------------------------

	/**
	 * FordOnlineBooking.cob (com-aktion X30, com-firma I, com-data X10000). getAvailability: data
	 * "type|start|end|options" → name of a result file in tmp/ with the free slots; createAppointment:
	 * data = request file in tmp/ → the booking as JSON; cancelAppointment: data = booking id. Status 54:
	 * request not readable, 64: slot not free, 65: unknown booking, 35: unknown company.
	 */
	private String onlineBooking(Object[] p) throws CobolRuntimeException, IOException {
		String aktion = p[0].toString().trim();
		int firma = ((Number) p[1]).intValue();
		String data = p[2].toString().trim();
		File file = new File(daten, "ford-osb-" + firma + ".json");
		if (!file.isFile()) {
			throw new CobolRuntimeException(35, "Keine Werkstattplanung für Firma " + firma);
		}
		JSONObject osb = new JSONObject(Files.readString(file.toPath(), ISO8859_15));
		String answer;
		switch (aktion) {
		case "getAvailability":
			answer = availability(firma, osb, data);
			break;
		case "createAppointment":
			answer = createAppointment(firma, osb, data);
			Files.writeString(file.toPath(), osb.toString(1), ISO8859_15);
			break;
		case "cancelAppointment":
			answer = "";
			if (osb.getJSONObject("buchungen").remove(data) == null) {
				throw new CobolRuntimeException(65, "Buchung " + data + " unbekannt");
			}
			Files.writeString(file.toPath(), osb.toString(1), ISO8859_15);
			break;
		default:
			throw new CobolRuntimeException(54, "Aktion " + aktion + " unbekannt");
		}
		set(p, 2, answer);
		return "";
	}

	private String availability(int firma, JSONObject osb, String data) throws CobolRuntimeException, IOException {
		String[] fields = data.split("\\|", -1);
		if (fields.length < 3) {
			throw new CobolRuntimeException(54, "Anfrage unvollständig: " + data);
		}
		LocalDateTime start = parse(fields[1]);
		LocalDateTime end = parse(fields[2]);
		JSONObject werkstatt = osb.getJSONObject("werkstatt");
		int minutes = werkstatt.getInt("slotMinuten");
		JSONArray slots = new JSONArray();
		for (LocalDateTime slot = start.toLocalDate().atTime(LocalTime.parse(werkstatt.getString("oeffnung"))); slot.plusMinutes(minutes).compareTo(end) <= 0; slot = slot.plusMinutes(minutes)) {
			if (!slot.isBefore(start) && isFree(firma, osb, slot)) {
				slots.put(new JSONObject().put("startDateTime", slot.format(LOCAL)).put("endDateTime", slot.plusMinutes(minutes).format(LOCAL)));
			}
		}
		File result = File.createTempFile("osb", ".json", tmp);
		Files.writeString(result.toPath(), new JSONObject().put("appointmentType", fields[0]).put("availableSlots", slots).toString(), IBM850);
		return result.getName();
	}

	private String createAppointment(int firma, JSONObject osb, String fileName) throws CobolRuntimeException, IOException {
		File file = new File(tmp, fileName);
		JSONObject request;
		try {
			request = new JSONObject(Files.readString(file.toPath(), IBM850));
		} catch (IOException | JSONException e) {
			throw new CobolRuntimeException(54, "Anfragedatei " + fileName + " nicht lesbar");
		}
		LocalDateTime date = parse(request.optString("appointmentDate"));
		if (!isFree(firma, osb, date)) {
			throw new CobolRuntimeException(64, "Der Termin " + date.format(LOCAL) + " ist nicht frei");
		}
		JSONObject buchungen = osb.getJSONObject("buchungen");
		int id = osb.optInt("letzteNummer") + 1;
		osb.put("letzteNummer", id);
		JSONObject buchung = new JSONObject(request.toString())
				.put("appointmentIdentifier", "" + id)
				.put("appointmentEndDate", date.plusMinutes(osb.getJSONObject("werkstatt").getInt("slotMinuten")).format(LOCAL));
		buchungen.put("" + id, buchung);
		return buchung.toString();
	}

	/** A working day within the opening hours with a place left beside the appointments and bookings. */
	private boolean isFree(int firma, JSONObject osb, LocalDateTime slot) throws IOException {
		JSONObject werkstatt = osb.getJSONObject("werkstatt");
		LocalDateTime slotEnd = slot.plusMinutes(werkstatt.getInt("slotMinuten"));
		DayOfWeek day = slot.getDayOfWeek();
		if (!werkstatt.getString("tage").contains(day.name().substring(0, 3)) || slot.toLocalTime().isBefore(LocalTime.parse(werkstatt.getString("oeffnung")))
				|| slotEnd.toLocalTime().isAfter(LocalTime.parse(werkstatt.getString("schluss"))) || !slotEnd.toLocalDate().equals(slot.toLocalDate())) {
			return false;
		}
		int used = 0;
		File termine = new File(daten, "termine-" + firma + ".json");
		if (termine.isFile()) {
			for (Object o : new JSONArray(Files.readString(termine.toPath(), ISO8859_15))) {
				JSONObject termin = (JSONObject) o;
				LocalDateTime from = LocalDateTime.parse(termin.getString("termin"), TERMIN);
				if (!termin.optBoolean("geloescht") && from.isBefore(slotEnd) && from.plusMinutes((long) (termin.getDouble("dauer") * 60)).isAfter(slot)) {
					used++;
				}
			}
		}
		JSONObject buchungen = osb.getJSONObject("buchungen");
		for (String id : buchungen.keySet()) {
			JSONObject buchung = buchungen.getJSONObject(id);
			if (LocalDateTime.parse(buchung.getString("appointmentDate"), LOCAL).isBefore(slotEnd) && LocalDateTime.parse(buchung.getString("appointmentEndDate"), LOCAL).isAfter(slot)) {
				used++;
			}
		}
		return used < werkstatt.getInt("plaetze");
	}

	private static LocalDateTime parse(String value) throws CobolRuntimeException {
		try {
			return LocalDateTime.parse(value, LOCAL);
		} catch (DateTimeParseException e) {
			throw new CobolRuntimeException(54, "Datum nicht lesbar: " + value);
		}
	}

	// --- 001FSAR6.cob ----------------------------------------------------------------------------------

	/**
	 * 001FSAR6.cob (typ X2, firma, auftrag, vin X17, okstate, data X10000): stores the FSA result (okstate
	 * "ok", data campaign|text|...) or the error text (okstate "fe") for the order in fsa-<firma>.json.
	 */
	private String fsa(Object[] p) throws CobolRuntimeException, IOException {
		int firma = Integer.parseInt(p[1].toString().trim());
		if (!new File(daten, "firma-" + firma + ".properties").isFile()) {
			throw new CobolRuntimeException(35, "Firma " + firma + " existiert nicht");
		}
		File file = new File(daten, "fsa-" + firma + ".json");
		JSONObject results = file.isFile() ? new JSONObject(Files.readString(file.toPath(), ISO8859_15)) : new JSONObject();
		results.put(p[2].toString().trim(), new JSONObject()
				.put("typ", p[0].toString().trim())
				.put("vin", p[3].toString().trim())
				.put("status", p[4].toString().trim())
				.put("text", p[5].toString().trim()));
		Files.writeString(file.toPath(), results.toString(1), ISO8859_15);
		return "";
	}

	// --- FordVehicleOrderInfo.cob ------------------------------------------------------------------------

	/**
	 * FordVehicleOrderInfo.cob (aktion X30, firma I, data X10000 = file in tmp/, ISO-8859-15): takes the
	 * orders of the file's "orders" into fahrzeugbestellungen-<firma>.json (by orbitNumber, a newer status
	 * replaces the older). Status 54: file without orders, 35: unknown company.
	 */
	private String vehicleOrderInfo(Object[] p) throws CobolRuntimeException, IOException {
		int firma = ((Number) p[1]).intValue();
		if (!new File(daten, "firma-" + firma + ".properties").isFile()) {
			throw new CobolRuntimeException(35, "Firma " + firma + " existiert nicht");
		}
		JSONArray orders;
		try {
			orders = new JSONObject(Files.readString(new File(tmp, p[2].toString().trim()).toPath(), ISO8859_15)).getJSONArray("orders");
		} catch (JSONException e) {
			throw new CobolRuntimeException(54, "Die Datei " + p[2].toString().trim() + " enthält keine Bestellungen");
		}
		File file = new File(daten, "fahrzeugbestellungen-" + firma + ".json");
		JSONObject bestellungen = file.isFile() ? new JSONObject(Files.readString(file.toPath(), ISO8859_15)) : new JSONObject();
		for (Object o : orders) {
			JSONObject order = (JSONObject) o;
			bestellungen.put(order.getString("orbitNumber"), order);
		}
		Files.writeString(file.toPath(), bestellungen.toString(1), ISO8859_15);
		return "";
	}
}
