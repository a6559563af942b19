package de.pridanex.core.central;

/**
 * A request to the central server failed or was refused.
 */
public class CentralServerException extends Exception {

	private static final long serialVersionUID = 1L;

	public CentralServerException(String message) {
		
		super(message);
	}

	public CentralServerException(String message, Throwable cause) {
		
		super(message, cause);
	}
}
