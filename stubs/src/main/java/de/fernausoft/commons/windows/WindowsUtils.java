package de.fernausoft.commons.windows;

/**
 * Stand-in for the fernausoft commons Windows helpers, which no registry serves. The local system account
 * is identified by its well-known name SYSTEM (SID S-1-5-18), as icacls lists it.
 */
public class WindowsUtils {

	public static boolean isSystemUser() {

		return getNamOfSystemUser().equalsIgnoreCase(System.getProperty("user.name"));
	}

	public static String getNamOfSystemUser() {

		return "SYSTEM";
	}
}
