package de.pridanex.core;

/**
 * Facts about the system the server runs for.
 */
public class SystemInformation {

	private static final String DMS_NAME = "KFZ3000";

	/**
	 * The name of the DMS, as users know it (messages to partner systems).
	 */
	public String getDmsName() {
		
		return DMS_NAME;
	}
}
