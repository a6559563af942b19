/*
 * Checked exception for a failed E-FA export or activation, built from a message, a cause, or
 * both.
 */
package de.pridanex.core.service.manufacturer.toyota.efa;

/**
 * An E-FA export or its activation failed.
 */
public class EFAException extends Exception {

	private static final long serialVersionUID = 1L;

	public EFAException(String message) {
		
		super(message);
	}

	public EFAException(String message, Throwable cause) {
		
		super(message, cause);
	}

	public EFAException(Throwable cause) {
		
		super(cause);
	}
}
