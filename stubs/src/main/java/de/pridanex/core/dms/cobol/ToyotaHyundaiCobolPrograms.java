package de.pridanex.core.dms.cobol;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.cobol.CobolString;

/**
 * Stand-in for the COBOL programs of the DMS behind the Toyota E-FA export (001efar6.cob) and the Hyundai
 * Workshop Automation (kfzHyundaiWA.cob). Their data are files under daten/ of the stand-in DMS:
 * efa-<n>.properties (haendlernummer), rechnungen-/rechnungspositionen-<n>.csv (the invoices of the
 * mirror programs). Exports are written to tmp/.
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
		String haendler = properties(new File(daten, "efa-" + firma + ".properties")).getProperty("haendlernummer", "").trim();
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

	// --- Daten ------------------------------------------------------------------------------------

	private static List<String[]> records(File file) throws IOException {

		List<String[]> records = new ArrayList<>();
		if (!file.isFile()) {
			return records;
		}
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
			if (!line.isBlank()) {
				records.add(line.split(";", -1));
			}
		}
		return records;
	}

	private static Properties properties(File file) throws CobolRuntimeException {

		Properties properties = new Properties();
		try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			properties.load(in);
		} catch (IOException e) {
			throw new CobolRuntimeException(35, "Datei nicht lesbar: " + file);
		}
		return properties;
	}
}
