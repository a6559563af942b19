package de.pridanex.core.central;

/**
 * No bearer token could be obtained.
 */
public class BearerTokenException extends Exception {

	private static final long serialVersionUID = 1L;

	public BearerTokenException(String message, Throwable cause) {
		
		super(message, cause);
	}
}
