package de.pridanex.core.dms.cobol;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import de.fernausoft.commons.PathsUtils;
import de.pridanex.api.cobol.CobolParameter;
import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.cobol.CobolString;

/**
 * Stand-in for the in-process ACUCOBOL runtime (CVM) and the COBOL programs of the DMS. A program runs
 * only when its object file exists in the DMS base directory; that file holds "version=<n>", the answer
 * to the VERSION meta query. The programs are Java methods (one per program, in the map programs) that
 * read and write the stand-in's data files under daten/: kunde.properties (customer registration) and
 * firma-<n>.properties (one per company). Parameters are positional as in the COBOL linkage;
 * CobolString slots come back as space-padded Strings.
 */
public class LocalACUCobolRuntime implements InternalCobolRuntime {

	/** One COBOL program: reads and writes its linkage parameters, returns its result (may be null) */
	protected interface Program {

		String call(Object[] params) throws CobolRuntimeException, IOException;
	}

	private static final Pattern COMPANY_FILE = Pattern.compile("firma-(\\d+)\\.properties");

	/** Programs by lower-case name */
	protected final Map<String, Program> programs = new ConcurrentHashMap<>();
	private final File basePath;
	private File workingDirectory;
	private volatile boolean running;

	public LocalACUCobolRuntime(File basePath) {

		this.basePath = basePath;
		programs.put("001kund.cob", this::kunde);
		programs.put("001firm.cob", this::firmen);
		programs.put("001chdir.cob", this::chdir);
		programs.put("nachfrei.cob", this::nachfrei);
		programs.put("genericrequest.cob", this::genericRequest);
		MirrorCobolPrograms.register(basePath, programs);
		DmsCobolPrograms.register(basePath, programs, () -> workingDirectory);
		WorkshopCobolPrograms.register(basePath, programs);
		PsaCobolPrograms.register(basePath, programs);
		FordCobolPrograms.register(basePath, programs);
		ToyotaHyundaiCobolPrograms.register(basePath, programs);
		OWSCobolPrograms.register(basePath, programs);
	}

	/** The qpr.cfg the runtime reads; QPRCFG must name the same file */
	public Path getQPRCFGPath() {

		return new File(basePath, "qpr.cfg").toPath();
	}

	@Override
	public void start() {

		workingDirectory = basePath;
		running = basePath != null && new File(basePath, "daten").isDirectory();
	}

	@Override
	public boolean isRunning() {

		return running;
	}

	@Override
	public void shutdown() {

		running = false;
	}

	@Override
	public void unloadCVM() {

		running = false;
	}

	@Override
	public void cancelProgram(String program) {

		// Programme des Stand-ins bleiben nicht geladen
	}

	@Override
	public int getVersion(String program) throws CobolRuntimeException {

		Properties object = load(programFile(program).toFile());
		try {
			return Integer.parseInt(object.getProperty("version", "").trim());
		} catch (NumberFormatException e) {
			throw new CobolRuntimeException(-1, "Die Antwort auf die META-Abfrage (VERSION) von " + program + " war nicht numerisch");
		}
	}

	@Override
	public String callProgram(String program, String linkageSignature, CobolParameter params, String charset, boolean autoCancel) throws CobolRuntimeException {

		return callProgram(program, linkageSignature, params.getParameter(), charset, autoCancel);
	}

	@Override
	public String callLongRunningProgram(String program, CobolParameter params, boolean autoCancel) throws CobolRuntimeException {

		return callProgram(program, null, params.getParameter(), null, autoCancel);
	}

	@Override
	public synchronized String callProgram(String program, String linkageSignature, Object[] params, String charset, boolean autoCancel) throws CobolRuntimeException {

		programFile(program);
		Program body = programs.get(program.toLowerCase());
		if (body == null) {
			throw new CobolRuntimeException(-1, "Das Programm " + program + " wird vom Stand-in nicht ausgeführt");
		}
		if (linkageSignature != null) {
			checkLinkage(program, linkageSignature, params);
		}
		try {
			return body.call(params);
		} catch (IOException e) {
			throw new CobolRuntimeException(30, "Dateifehler in " + program + ": " + e.getMessage());
		} finally {
			for (int i = 0; i < params.length; i++) {
				if (params[i] instanceof CobolString) {
					params[i] = params[i].toString();
				}
			}
		}
	}

	/** The parameters must match the linkage section: X<n> an alphanumeric field of at most n characters, I a number. */
	private static void checkLinkage(String program, String linkageSignature, Object[] params) throws CobolRuntimeException {

		Matcher field = Pattern.compile("([XI])(\\d*)").matcher(linkageSignature);
		int i = 0;
		while (field.find()) {
			boolean fits = i < params.length && (field.group(1).equals("I") ? params[i] instanceof Number
					: params[i] != null && !(params[i] instanceof Number) && params[i].toString().length() <= Integer.parseInt(field.group(2)));
			if (!fits) {
				throw new CobolRuntimeException(-1, "Parameter " + (i + 1) + " passt nicht zur Linkage " + linkageSignature + " von " + program);
			}
			i++;
		}
		if (i != params.length) {
			throw new CobolRuntimeException(-1, program + " erwartet " + i + " Parameter (" + linkageSignature + "), übergeben: " + params.length);
		}
	}

	private Path programFile(String program) throws CobolRuntimeException {

		if (!running) {
			throw new CobolRuntimeException(-1, "Die Cobol-Runtime läuft nicht");
		}
		Path file = PathsUtils.findPathCaseInsensitive(basePath, program);
		if (file == null) {
			throw new CobolRuntimeException(-1, "Programm " + program + " nicht gefunden in " + basePath);
		}
		return file;
	}

	// --- Programme -------------------------------------------------------------------------------

	/** 001kund.cob (kdnr I, name X30, key X9): Kundenregistrierung des DMS */
	private String kunde(Object[] p) throws CobolRuntimeException {

		Properties kunde = load(new File(basePath, "daten/kunde.properties"));
		p[0] = Integer.valueOf(kunde.getProperty("kdnr", "0").trim());
		set(p, 1, kunde.getProperty("name", ""));
		set(p, 2, kunde.getProperty("key", ""));
		return "";
	}

	/** 001firm.cob (firmen X500): Zeilen "nr,name" aller Firmen */
	private String firmen(Object[] p) {

		StringBuilder answer = new StringBuilder();
		for (Map.Entry<Integer, Properties> firma : companies().entrySet()) {
			answer.append(answer.length() > 0 ? "\r\n" : "").append(firma.getKey()).append(',').append(firma.getValue().getProperty("name", ""));
		}
		set(p, 0, answer.toString());
		return "";
	}

	/** 001chdir.cob (directory X250): Arbeitsverzeichnis der Runtime */
	private String chdir(Object[] p) throws CobolRuntimeException {

		File directory = new File(p[0].toString().trim());
		if (!directory.isDirectory()) {
			throw new CobolRuntimeException(35, "Verzeichnis nicht gefunden: " + directory);
		}
		workingDirectory = directory;
		return workingDirectory.getAbsolutePath();
	}

	/** nachfrei.cob (firma I, status X10): gibt den Status der letzten Nachtroutine zurück und setzt ihn auf "ok" */
	private String nachfrei(Object[] p) throws CobolRuntimeException, IOException {

		File file = companyFile(new File(basePath, "daten"), ((Number) p[0]).intValue());
		Properties firma = load(file);
		set(p, 1, firma.getProperty("nachtroutine", "ok"));
		firma.setProperty("nachtroutine", "ok");
		store(firma, file);
		return "";
	}

	/** genericRequest.cob (request String): Antwort {"response":{...}} oder {"error":{...}} */
	private String genericRequest(Object[] p) throws CobolRuntimeException {

		JSONObject request = new JSONObject(p[0].toString());
		JSONObject params = request.optJSONObject("params", new JSONObject());
		String call = request.getString("target") + "/" + request.getString("method");
		if (!"Grundeinstellung::Firma/getGemeinsameDaten".equals(call)) {
			return new JSONObject().put("error", new JSONObject().put("code", "NO_SUCH_METHOD").put("message", call)).toString();
		}
		Properties firma = load(companyFile(new File(basePath, "daten"), params.getInt("firma")));
		JSONObject response = new JSONObject().put("verweisAufFirma", Integer.parseInt(firma.getProperty("verweisAufFirma", "0").trim()));
		for (String key : firma.stringPropertyNames()) {
			if (key.startsWith("gemeinsame")) {
				response.put(key, Boolean.parseBoolean(firma.getProperty(key).trim()));
			}
		}
		return new JSONObject().put("response", response).toString();
	}

	// --- Daten ------------------------------------------------------------------------------------

	private Map<Integer, Properties> companies() {

		Map<Integer, Properties> companies = new TreeMap<>();
		File[] files = new File(basePath, "daten").listFiles();
		for (File file : files == null ? new File[0] : files) {
			Matcher m = COMPANY_FILE.matcher(file.getName());
			if (m.matches()) {
				try {
					companies.put(Integer.valueOf(m.group(1)), load(file));
				} catch (CobolRuntimeException e) {
					// unlesbare Firmendatei: Firma fehlt in der Liste
				}
			}
		}
		return companies;
	}

	/** daten/firma-<n>.properties of the DMS tree; a missing file means the company does not exist (status 35) */
	static File companyFile(File daten, int firma) throws CobolRuntimeException {

		File file = new File(daten, "firma-" + firma + ".properties");
		if (!file.isFile()) {
			throw new CobolRuntimeException(35, "Firma " + firma + " existiert nicht");
		}
		return file;
	}

	static Properties load(File file) throws CobolRuntimeException {

		Properties properties = new Properties();
		try (Reader in = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
			properties.load(in);
		} catch (IOException e) {
			throw new CobolRuntimeException(35, "Datei nicht lesbar: " + file);
		}
		return properties;
	}

	static void store(Properties properties, File file) throws IOException {

		try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
			properties.store(out, null);
		}
	}

	/** Die ';'-getrennten Sätze einer Datei (ISO8859-1), ohne Leerzeilen; eine fehlende Datei hat keine Sätze */
	static List<String[]> records(File file) throws IOException {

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

	static JSONArray readJson(File file, Charset charset) throws IOException {

		return file.isFile() ? new JSONArray(Files.readString(file.toPath(), charset)) : new JSONArray();
	}

	/** Writes an output parameter; a PIC X slot is padded or cut to its length. */
	static void set(Object[] p, int index, String value) {

		p[index] = p[index] instanceof CobolString ? new CobolString(((CobolString) p[index]).getLength(), value).toString() : value;
	}
}
