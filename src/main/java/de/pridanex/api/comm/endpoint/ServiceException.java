package de.pridanex.api.comm.endpoint;

/**
 * Eine Nachricht konnte keinem Dienst zugestellt oder von ihm nicht bearbeitet werden.
 */
public class ServiceException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceException(String message) {

		super(message);
	}

	public ServiceException(String message, Throwable cause) {

		super(message, cause);
	}
}
