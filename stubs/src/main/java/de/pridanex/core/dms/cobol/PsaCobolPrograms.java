package de.pridanex.core.dms.cobol;

import static de.pridanex.core.dms.cobol.LocalACUCobolRuntime.load;
import static de.pridanex.core.dms.cobol.LocalACUCobolRuntime.records;
import static de.pridanex.core.dms.cobol.LocalACUCobolRuntime.store;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import de.pridanex.api.cobol.CobolRuntimeException;

/**
 * Stand-in for the DMS's PSA Speeder program speeder.cob (firma I, marke X1 = internal brand key c or p,
 * modus X1). It works on the parts of the brand in daten/teile-<n>.csv (hc;teilenummer;bezeichnung;bestand;
 * bestellt;preis;geaendert) and their part positions (type T) in daten/rechnungspositionen-<n>.csv
 * (rechnung;datum;art;pos;bezeichnung;...;teilenummer at 9;menge;preis;betrag), and exchanges files in
 * daten/psa/speeder/ (';' records, CRLF, ISO8859-1):
 * mode 1 STKVTEI (teilenummer;bezeichnung;bestand;bestellt;preis) and LIGFACTQ of all invoices
 * (rechnung;datum;teilenummer;menge;preis); mode 2 STKVTEH (teilenummer;bestand;bestellt) and LIGFACTQ of
 * the last 7 days; mode 3 STOCKMQ (teilenummer;bestand;bestellt) of the parts changed since its last run
 * (the first run: since today 0:00), not written when none changed; mode 4 VENTESQ (teilenummer;menge summed)
 * and LIGFACTQ of today; mode 5 loads CDEAPPRO (teilenummer;menge), which adds to the ordered quantity of
 * the parts. The time of the last STOCKMQ run is kept in daten/speeder-<n>.properties.
 */
class PsaCobolPrograms {

	private static final String STAMP = "yyyyMMddHHmmss";

	private final File daten;

	private PsaCobolPrograms(File basePath) {

		this.daten = new File(basePath, "daten");
	}

	static void register(File basePath, Map<String, LocalACUCobolRuntime.Program> programs) {

		programs.put("speeder.cob", new PsaCobolPrograms(basePath)::speeder);
	}

	private String speeder(Object[] p) throws CobolRuntimeException, IOException {

		int firma = ((Number) p[0]).intValue();
		String hc = p[1].toString().trim();
		String modus = p[2].toString().trim();
		File speeder = new File(daten, "psa/speeder");
		Files.createDirectories(speeder.toPath());
		List<String[]> parts = records(new File(daten, "teile-" + firma + ".csv"));
		List<String[]> brandParts = new ArrayList<>();
		for (String[] teil : parts) {
			if (teil[0].equals(hc)) {
				brandParts.add(teil);
			}
		}
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		switch (modus) {
			case "1":
				write(new File(speeder, "STKVTEI"), stock(brandParts, true));
				write(new File(speeder, "LIGFACTQ"), invoiceLines(firma, brandParts, "00000000"));
				break;
			case "2":
				Calendar week = Calendar.getInstance();
				week.add(Calendar.DAY_OF_MONTH, -6);
				write(new File(speeder, "STKVTEH"), stock(brandParts, false));
				write(new File(speeder, "LIGFACTQ"), invoiceLines(firma, brandParts, new SimpleDateFormat("yyyyMMdd").format(week.getTime())));
				break;
			case "3":
				dailyStock(firma, hc, brandParts, new File(speeder, "STOCKMQ"), today);
				break;
			case "4":
				Map<String, BigDecimal> sales = new TreeMap<>();
				for (String[] position : partPositions(firma, brandParts, today)) {
					sales.merge(position[9].trim(), new BigDecimal(position[10].trim()), BigDecimal::add);
				}
				StringBuilder ventes = new StringBuilder();
				sales.forEach((teil, menge) -> ventes.append(teil).append(';').append(menge).append("\r\n"));
				write(new File(speeder, "VENTESQ"), ventes);
				write(new File(speeder, "LIGFACTQ"), invoiceLines(firma, brandParts, today));
				break;
			case "5":
				loadOrders(firma, parts, brandParts, new File(speeder, "CDEAPPRO"));
				break;
			default:
				throw new CobolRuntimeException(30, "Unbekannter Speeder-Modus " + modus);
		}
		return "";
	}

	private static StringBuilder stock(List<String[]> brandParts, boolean initial) {

		StringBuilder stock = new StringBuilder();
		for (String[] teil : brandParts) {
			stock.append(teil[1]).append(';').append(initial ? teil[2] + ";" : "").append(teil[3]).append(';').append(teil[4]).append(initial ? ";" + teil[5] : "").append("\r\n");
		}
		return stock;
	}

	/** STOCKMQ: the parts changed since the last run; the run time is stored */
	private void dailyStock(int firma, String hc, List<String[]> brandParts, File file, String today) throws CobolRuntimeException, IOException {

		File stateFile = new File(daten, "speeder-" + firma + ".properties");
		Properties state = stateFile.isFile() ? load(stateFile) : new Properties();
		String since = state.getProperty("stockmq." + hc, today + "000000");
		String now = new SimpleDateFormat(STAMP).format(new Date());
		StringBuilder changes = new StringBuilder();
		for (String[] teil : brandParts) {
			if (teil[6].compareTo(since) >= 0) {
				changes.append(teil[1]).append(';').append(teil[3]).append(';').append(teil[4]).append("\r\n");
			}
		}
		if (changes.length() > 0) {
			write(file, changes);
		}
		state.setProperty("stockmq." + hc, now);
		store(state, stateFile);
	}

	/** CDEAPPRO: each order adds its quantity to the ordered quantity of the part */
	private void loadOrders(int firma, List<String[]> parts, List<String[]> brandParts, File file) throws CobolRuntimeException, IOException {

		if (!file.isFile()) {
			throw new CobolRuntimeException(35, "Datei nicht gefunden: " + file);
		}
		String now = new SimpleDateFormat(STAMP).format(new Date());
		for (String[] bestellung : records(file)) {
			String[] teil = brandParts.stream().filter(t -> t[1].equals(bestellung[0].trim())).findFirst()
					.orElseThrow(() -> new CobolRuntimeException(23, "Teil " + bestellung[0] + " nicht gefunden"));
			teil[4] = String.valueOf(Integer.parseInt(teil[4]) + Integer.parseInt(bestellung[1].trim()));
			teil[6] = now;
		}
		StringBuilder csv = new StringBuilder();
		for (String[] teil : parts) {
			csv.append(String.join(";", teil)).append("\n");
		}
		Files.writeString(new File(daten, "teile-" + firma + ".csv").toPath(), csv, StandardCharsets.ISO_8859_1);
	}

	private StringBuilder invoiceLines(int firma, List<String[]> brandParts, String since) throws IOException {

		StringBuilder lines = new StringBuilder();
		for (String[] position : partPositions(firma, brandParts, since)) {
			lines.append(position[0]).append(';').append(position[1]).append(';').append(position[9].trim()).append(';').append(position[10].trim()).append(';')
					.append(position[11].trim()).append("\r\n");
		}
		return lines;
	}

	/** The part positions of the brand's parts on invoices dated since (yyyyMMdd) */
	private List<String[]> partPositions(int firma, List<String[]> brandParts, String since) throws IOException {

		List<String[]> positions = new ArrayList<>();
		for (String[] position : records(new File(daten, "rechnungspositionen-" + firma + ".csv"))) {
			if (position.length > 11 && "T".equals(position[2]) && position[1].compareTo(since) >= 0
					&& brandParts.stream().anyMatch(t -> t[1].equals(position[9].trim()))) {
				positions.add(position);
			}
		}
		return positions;
	}

	private static void write(File file, CharSequence content) throws IOException {

		Files.writeString(file.toPath(), content, StandardCharsets.ISO_8859_1);
	}
}
