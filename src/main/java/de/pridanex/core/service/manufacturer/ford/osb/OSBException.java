/*
 * Checked exception for a failed OSB request, with a message and optionally the underlying cause.
 */
package de.pridanex.core.service.manufacturer.ford.osb;

/**
 * Fehler einer OSB-Anfrage.
 */
public class OSBException extends Exception {

	private static final long serialVersionUID = 1L;

	public OSBException(String message) {
		super(message);
	}

	public OSBException(String message, Throwable cause) {
		super(message, cause);
	}
}
