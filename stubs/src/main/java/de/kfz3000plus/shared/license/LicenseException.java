package de.kfz3000plus.shared.license;

/**
 * Stand-in for the shared library's licence exception, which no registry serves.
 */
public class LicenseException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicenseException(String message) {
		
		super(message);
	}
}
