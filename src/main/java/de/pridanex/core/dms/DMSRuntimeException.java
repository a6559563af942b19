/*
 * Unchecked exception for failed DMS access, built from a message, a cause, or both.
 */
package de.pridanex.core.dms;

/**
 * Ungeprüfter Fehler beim Zugriff auf das DMS.
 */
public class DMSRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DMSRuntimeException(String message) {

		super(message);
	}

	public DMSRuntimeException(Throwable cause) {

		super(cause);
	}

	public DMSRuntimeException(String message, Throwable cause) {

		super(message, cause);
	}
}
