/*
 * Checked exception for failed OWS requests and DMS hand-overs, with a message and an optional
 * cause.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

/**
 * Error of an OWS request.
 */
public class OWSException extends Exception {

	private static final long serialVersionUID = 1L;

	public OWSException(String message) {
		super(message);
	}

	public OWSException(String message, Throwable cause) {
		super(message, cause);
	}
}
