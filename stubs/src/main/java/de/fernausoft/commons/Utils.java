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
}
