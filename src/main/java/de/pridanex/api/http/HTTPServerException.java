package de.pridanex.api.http;

/**
 * A servlet could not be registered with the HTTP server.
 */
public class HTTPServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public HTTPServerException(String message, Throwable cause) {
		
		super(message, cause);
	}
}
