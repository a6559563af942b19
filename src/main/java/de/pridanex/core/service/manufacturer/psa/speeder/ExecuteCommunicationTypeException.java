package de.pridanex.core.service.manufacturer.psa.speeder;

/**
 * A Speeder run failed. The code says where: 3 an execType out of range, 5 the DMS run, 6 an unknown
 * execType, 7 handing a file to PSABox Soft.
 */
public class ExecuteCommunicationTypeException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public ExecuteCommunicationTypeException(int code, String message) {
		
		super(message);
		this.code = code;
	}

	public ExecuteCommunicationTypeException(int code, String message, Throwable cause) {
		
		super(message, cause);
		this.code = code;
	}

	public int getCode() {
		
		return code;
	}
}
