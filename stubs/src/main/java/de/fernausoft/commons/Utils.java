package de.fernausoft.commons;

/**
 * Stand-in for the commons library's utilities, which no registry serves: only the members the
 * server calls.
 */
public class Utils {

	public static boolean isWindowsOS() {
		
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/** The elements' strings joined by the separator. */
	public static String joinArray(String separator, java.util.Collection<?> values) {

		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			sb.append(sb.length() > 0 ? separator : "").append(value);
		}
		return sb.toString();
	}

	/** E.g. 1.5 KiB (si: 1.5 kB). */
	public static String humanReadableByteCount(long bytes, boolean si) {

		int unit = si ? 1000 : 1024;
		if (bytes < unit) {
			return bytes + " B";
		}
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		return String.format("%.1f %sB", bytes / Math.pow(unit, exp), (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i"));
	}

	public static String readFileContentAsString(java.io.File file, java.nio.charset.Charset charset) throws java.io.IOException {

		return new String(java.nio.file.Files.readAllBytes(file.toPath()), charset);
	}

	public static void writeStringToPath(java.nio.file.Path path, String content, java.nio.charset.Charset charset) throws java.io.IOException {

		java.nio.file.Files.write(path, content.getBytes(charset));
	}

	/** Copies the stream to its end; closes neither. */
	public static void copyStream(java.io.InputStream in, java.io.OutputStream out) throws java.io.IOException {

		in.transferTo(out);
	}

	/** The class path resource as text. */
	public static String getResourceStringContent(String path, String charset) throws java.io.IOException {

		try (java.io.InputStream in = Utils.class.getResourceAsStream(path)) {
			if (in == null) {
				throw new java.io.FileNotFoundException(path);
			}
			return new String(in.readAllBytes(), charset);
		}
	}
}
