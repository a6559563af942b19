package de.pridanex.core.service.manufacturer.fmade.fsales;

/**
 * A request of FSALES that cannot be processed; its error code goes into the response message.
 */
public class ProcessingException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public ProcessingException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public ProcessingException(String errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
