package de.fernausoft.commons;

/**
 * Stand-in for the commons library's utilities, which no registry serves: only the members the
 * server calls.
 */
public class Utils {

	public static boolean isWindowsOS() {
		
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}
}
