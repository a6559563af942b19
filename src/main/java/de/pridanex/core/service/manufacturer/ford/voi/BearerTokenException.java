/*
 * Checked exception for a missing bearer token; BearerTokenRequestorImpl wraps HTTP error
 * statuses, I/O failures and unreadable JSON answers in it.
 */
package de.pridanex.core.service.manufacturer.ford.voi;

/**
 * Kein Bearer-Token vom Token-Dienst.
 */
public class BearerTokenException extends Exception {

	private static final long serialVersionUID = 1L;

	public BearerTokenException(String message) {
		super(message);
	}

	public BearerTokenException(String message, Throwable cause) {
		super(message, cause);
	}
}
