package de.pridanex.core.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Timer;

import javax.mail.Address;

import de.fernausoft.commons.ConnectionProblemType;

/**
 * Static helpers of the server.
 */
public class Utils {

	public static String humanReadableByteCount(long bytes, boolean si) {

		return de.fernausoft.commons.Utils.humanReadableByteCount(bytes, si);
	}

	/**
	 * Content of a classpath resource as UTF-8 text.
	 */
	public static String getResourceStringContent(String path) throws IOException {

		try(InputStream in = Utils.class.getResourceAsStream(path)) {

			if(in == null) {

				throw new FileNotFoundException("Resource nicht gefunden: " + path);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	public static String join(String separator, String[] values) {

		return String.join(separator, values);
	}

	public static String toString(Address[] addresses) {

		if(addresses == null) {

			return "";
		}
		StringBuilder sb = new StringBuilder();
		for(Address address : addresses) {

			sb.append(sb.length() > 0 ? ", " : "").append(address);
		}
		return sb.toString();
	}

	private static final Timer globalTimer = new Timer("GlobalTimer", true);

	/**
	 * One daemon timer for short delayed tasks of the whole server.
	 */
	public static Timer getGlobalTimer() {

		return globalTimer;
	}

	/**
	 * SERVICE_NOT_AVAILABLE when the failure (or a cause) is an unreachable or unresponsive peer.
	 */
	public static ConnectionProblemType checkForConnectionProblemSource(IOException e) {

		for(Throwable t = e; t != null; t = t.getCause()) {

			if(t instanceof ConnectException || t instanceof NoRouteToHostException || t instanceof UnknownHostException || t instanceof InterruptedIOException) {

				return ConnectionProblemType.SERVICE_NOT_AVAILABLE;
			}
		}
		return ConnectionProblemType.FOREIGN_EXCEPTION;
	}

	/**
	 * True when every value is neither null nor empty.
	 */
	public static boolean ensureNotEmpty(String... values) {

		return de.fernausoft.commons.Utils.ensureNotEmpty(values);
	}

	/**
	 * Last measured offset of NTP to local time in ms; null, as this server measures none.
	 */
	public static Long getLastNTPToLocalTimeDiff() {

		return null;
	}

	public static void writeStringToFile(File file, String content, String charset) throws IOException {

		Files.write(file.toPath(), content.getBytes(charset));
	}

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static String getStringContent(InputStream in, String charset) throws IOException {

		try(in) {

			return new String(in.readAllBytes(), charset);
		}
	}

	/**
	 * Time of the last change of a classpath resource, 0 when unknown.
	 */
	public static long getResourceLastModificationDate(String path) {

		try {

			java.net.URL url = Utils.class.getResource(path);
			return url == null ? 0 : url.openConnection().getLastModified();

		} catch(IOException e) {

			return 0;
		}
	}

	public static InputStream getResourceAsStream(String path) {

		return Utils.class.getResourceAsStream(path);
	}

	/**
	 * Copies the stream to its end and closes both; a failure is thrown unchecked.
	 */
	public static void copyStream(InputStream in, java.io.OutputStream out) {

		try(in; out) {

			in.transferTo(out);

		} catch(IOException e) {

			throw new java.io.UncheckedIOException(e);
		}
	}

	public static String readFileContentAsString(File file) throws IOException {

		return readFileContentAsString(file, java.nio.charset.Charset.defaultCharset().name());
	}

	public static String readFileContentAsString(File file, String charset) throws IOException {

		return new String(Files.readAllBytes(file.toPath()), charset);
	}

	public static void writeStringToFile(File file, String content, java.nio.charset.Charset charset) throws IOException {

		Files.write(file.toPath(), content.getBytes(charset));
	}

	/**
	 * Corrects the DMS base path stored in the Windows registry for the NET server starter; true when
	 * it was changed. Without a Windows registry there is nothing to correct.
	 */
	public static boolean checkOrUpdateBaseRegistryInformation(java.nio.file.Path dmsBasePath) throws IOException {

		return false;
	}

	/**
	 * The key of the built-in super admin is the maker's secret: this build has none, so the value
	 * (random, longer than any prepared password) never matches.
	 */
	public static String getSuperAdminKey(boolean upperCase) {

		return java.util.UUID.randomUUID().toString();
	}

	/**
	 * The key of the internal admin is the maker's secret: this build accepts none.
	 */
	public static boolean checkInternalAdminKey(String key) {

		return false;
	}

	/**
	 * Files below dir that processes of this machine hold open (read from /proc).
	 */
	public static java.util.List<OpenFile> listOpenFiles(File dir) {

		java.util.Map<String, OpenFile> openFiles = new java.util.TreeMap<>();
		File[] processes = new File("/proc").listFiles((d, name) -> name.matches("\\d+"));
		String prefix = dir.getAbsolutePath() + File.separator;
		for(File process : processes == null ? new File[0] : processes) {

			File[] fds = new File(process, "fd").listFiles();
			for(File fd : fds == null ? new File[0] : fds) {

				try {

					String target = Files.readSymbolicLink(fd.toPath()).toString();
					if(target.startsWith(prefix)) {

						String flags = new String(Files.readAllBytes(new File(process, "fdinfo/" + fd.getName()).toPath())).replaceAll("(?s).*flags:\\s*(\\d+).*", "$1");
						String mode = new String[] {"r", "w", "rw", "rw"}[Integer.parseInt(flags, 8) & 3];
						String by = process.getName() + " " + new String(Files.readAllBytes(new File(process, "comm").toPath())).trim();
						OpenFile previous = openFiles.get(target + by);
						openFiles.put(target + by, new OpenFile(target, mode, previous == null ? 1 : previous.getSperrungsanzahl() + 1, by));
					}

				} catch(IOException | RuntimeException e) {

					// Prozess oder Datei inzwischen geschlossen
				}
			}
		}
		return new java.util.ArrayList<>(openFiles.values());
	}

	/** True if nothing listens on the TCP port yet. */
	public static boolean checkIfPortIsAvailable(int port) {

		try(java.net.ServerSocket socket = new java.net.ServerSocket(port)) {

			return true;
		} catch(IOException e) {

			return false;
		}
	}

	public static boolean isWindowsOS() {

		return de.fernausoft.commons.Utils.isWindowsOS();
	}

	/**
	 * Windows: makes the inbound firewall rule allow the program. True if the rule was already right.
	 */
	public static boolean checkAndAdjustFirewall(String ruleName, java.nio.file.Path program) throws IOException {

		de.fernausoft.commons.ExecutionResult shown = executeCommand("netsh", "advfirewall", "firewall", "show", "rule", "name=" + ruleName, "verbose");
		if(shown.getExitCode() == 0 && shown.getOutputString().toLowerCase().contains(program.toAbsolutePath().toString().toLowerCase())) {

			return true;
		}
		executeCommand("netsh", "advfirewall", "firewall", "delete", "rule", "name=" + ruleName);
		de.fernausoft.commons.ExecutionResult added = executeCommand("netsh", "advfirewall", "firewall", "add", "rule", "name=" + ruleName, "dir=in", "action=allow", "program=" + program.toAbsolutePath());
		if(added.getExitCode() != 0) {

			throw new IOException("Firewall-Regel konnte nicht angelegt werden: " + added.getMergedOut());
		}
		return false;
	}

	public static String getLocalHostName() throws java.net.UnknownHostException {

		return java.net.InetAddress.getLocalHost().getHostName();
	}

	/** Unpacks a 7z archive into the target directory. */
	public static void extract7zArchive(java.nio.file.Path archive, java.nio.file.Path targetDir) throws IOException {

		try(org.apache.commons.compress.archivers.sevenz.SevenZFile sevenZ = org.apache.commons.compress.archivers.sevenz.SevenZFile.builder().setFile(archive.toFile()).get()) {

			org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry entry;
			while((entry = sevenZ.getNextEntry()) != null) {

				java.nio.file.Path target = targetDir.resolve(entry.getName()).normalize();
				if(!target.startsWith(targetDir.normalize())) {

					throw new IOException("Ungültiger Eintrag im Archiv: " + entry.getName());
				}
				if(entry.isDirectory()) {

					java.nio.file.Files.createDirectories(target);
				} else {

					java.nio.file.Files.createDirectories(target.getParent());
					try(java.io.OutputStream out = java.nio.file.Files.newOutputStream(target); InputStream in = sevenZ.getInputStream(entry)) {

						in.transferTo(out);
					}
				}
			}
		}
	}

	public static void moveFile(java.nio.file.Path source, java.nio.file.Path target, java.nio.file.CopyOption option) throws IOException {

		java.nio.file.Files.move(source, target, option);
	}

	public static de.fernausoft.commons.ExecutionResult executeCommand(String... command) throws IOException {

		return executeCommand(java.nio.charset.Charset.defaultCharset(), command);
	}

	/** Runs the command and waits for it; the output is read in the given charset. */
	public static de.fernausoft.commons.ExecutionResult executeCommand(java.nio.charset.Charset charset, String... command) throws IOException {

		Process process = new ProcessBuilder(command).start();
		java.util.concurrent.CompletableFuture<byte[]> err = java.util.concurrent.CompletableFuture.supplyAsync(() -> {

			try {

				return process.getErrorStream().readAllBytes();
			} catch(IOException e) {

				return new byte[0];
			}
		});
		String out = new String(process.getInputStream().readAllBytes(), charset);
		try {

			int exitCode = process.waitFor();
			return new de.fernausoft.commons.ExecutionResult(exitCode, out, out + new String(err.join(), charset));
		} catch(InterruptedException e) {

			Thread.currentThread().interrupt();
			process.destroy();
			throw new IOException("Unterbrochen: " + String.join(" ", command), e);
		}
	}

	public static long interpreteAsUnsignedInt(int value) {

		return Integer.toUnsignedLong(value);
	}

	public static void writeStringToPath(java.nio.file.Path path, String content, java.nio.charset.Charset charset) throws IOException {

		java.nio.file.Files.writeString(path, content, charset);
	}

	public static boolean isStillAllive(int pid) {

		return ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false);
	}

	public static String getUserName() {

		return System.getProperty("user.name");
	}

	public static String joinArray(String separator, java.util.Collection<?> values) {

		return de.fernausoft.commons.Utils.joinArray(separator, values);
	}

	public static String join(String separator, Object[] values) {

		return java.util.Arrays.stream(values).map(String::valueOf).collect(java.util.stream.Collectors.joining(separator));
	}

	/** Null-safe equality. */
	public static boolean equals(Object a, Object b) {

		return java.util.Objects.equals(a, b);
	}

	/** Null for null. */
	public static java.sql.Timestamp asSQLTimestamp(java.time.LocalDateTime dateTime) {

		return DateUtils.asSQLTimestamp(dateTime);
	}

	/**
	 * The VAT rate in percent: the German standard rate.
	 */
	public static double getMWSTSatz() {

		return 19.0;
	}

	public static void writeStringToPath(java.nio.file.Path path, String content, String charset) throws IOException {

		writeStringToPath(path, content, java.nio.charset.Charset.forName(charset));
	}

	/**
	 * Extracts the ZIP archive into the directory.
	 */
	public static void extractArchive(File zip, File dir) throws IOException {

		de.fernausoft.commons.FileUtils.extractArchive(zip, dir);
	}

	public static void writeBytesToFile(File file, byte[] content) throws IOException {

		Files.write(file.toPath(), content);
	}

	/** "getCustomers" becomes "GetCustomers"; null and "" stay. */
	public static String toUpperCaseFirstLetter(String value) {

		if (value == null || value.isEmpty()) {

			return value;
		}
		return Character.toUpperCase(value.charAt(0)) + value.substring(1);
	}

	/**
	 * The value cut to max characters; a cut is logged as a warning naming the field. Null stays null.
	 */
	public static String maxLengthString(String value, int max, String fieldName, org.apache.log4j.Logger logger) {

		if (value == null || value.length() <= max) {

			return value;
		}
		logger.warn("Der Wert '" + value + "' für " + fieldName + " ist länger als " + max + " Zeichen und wird gekürzt");
		return value.substring(0, max);
	}

	/** Null for null, empty or blank text, else the text. */
	public static String getStringOrNull(String value) {

		return value == null || value.trim().isEmpty() ? null : value;
	}

	public static byte[] decodeBase64(byte[] data) {

		return java.util.Base64.getMimeDecoder().decode(data);
	}

	public static byte[] encodeBase64(byte[] data) {

		return java.util.Base64.getEncoder().encode(data);
	}

	/**
	 * Name of a debug copy: the time (yyyyMMdd-HHmmssSSS) and the parts, joined by '_'.
	 */
	public static String createDebugFilename(long time, String... parts) {

		return new java.text.SimpleDateFormat("yyyyMMdd-HHmmssSSS").format(new java.util.Date(time)) + "_" + String.join("_", parts);
	}

	public static java.net.URL getResourceAsURL(String path) {

		return Utils.class.getResource(path);
	}

	/**
	 * Name of a debug copy made now: the time and the names (none when null), as createDebugFilename(long, String...).
	 */
	public static String createDebugFilename(String... names) {

		return createDebugFilename(System.currentTimeMillis(), names == null ? new String[0] : names);
	}
}
