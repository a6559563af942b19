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

	/** True when every value is neither null nor empty. */
	public static boolean ensureNotEmpty(String... values) {

		for (String value : values) {
			if (value == null || value.isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
