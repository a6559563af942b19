package de.pridanex.core.service.manufacturer.prof4net;

/**
 * A Catch export or its scheduling failed.
 */
public class CatchException extends Exception {

	private static final long serialVersionUID = 1L;

	public CatchException(String message, Throwable cause) {
		
		super(message, cause);
	}
}
