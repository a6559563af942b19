/*
 * The status code is fixed at construction. Only the (int, String) constructor sets it; every
 * other constructor, including the message-only one that delegates with 0, leaves it 0.
 */
package de.pridanex.api.cobol;

/**
 * Fehler beim Aufruf eines Cobol-Programms; statusCode ist der Status des Programms (0 = keiner).
 */
public class CobolRuntimeException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int statusCode;

	public CobolRuntimeException(String message) {

		this(0, message);
	}

	public CobolRuntimeException(Throwable cause) {

		super(cause);
		this.statusCode = 0;
	}

	public CobolRuntimeException(String message, Throwable cause) {

		super(message, cause);
		this.statusCode = 0;
	}

	public CobolRuntimeException(int statusCode, String message) {

		super(message);
		this.statusCode = statusCode;
	}

	public int getStatusCode() {

		return statusCode;
	}
}
