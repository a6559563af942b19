/*
 * Checked exception with a message, a cause or both; FsalesContext.start wraps a failed HTTP
 * publish in it.
 */
package de.pridanex.core.service;

/**
 * A service could not start.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {
		
		super(message);
	}

	public ServiceException(Throwable cause) {
		
		super(cause);
	}

	public ServiceException(String message, Throwable cause) {
		
		super(message, cause);
	}
}
