/*
 * Checked exception for spooler failures such as enqueueing, built from a message, a cause or
 * both.
 */
package de.pridanex.api.spool;

public class SpoolerException extends Exception {

	private static final long serialVersionUID = 1L;

	public SpoolerException(String message) {
		
		super(message);
	}

	public SpoolerException(Throwable cause) {
		
		super(cause);
	}

	public SpoolerException(String message, Throwable cause) {
		
		super(message, cause);
	}
}
