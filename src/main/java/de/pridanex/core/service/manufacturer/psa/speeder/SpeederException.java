package de.pridanex.core.service.manufacturer.psa.speeder;

/**
 * Speeder could not be activated for the configured companies and brands.
 */
public class SpeederException extends Exception {

	private static final long serialVersionUID = 1L;

	public SpeederException(String message, Throwable cause) {
		
		super(message, cause);
	}

	public SpeederException(Throwable cause) {
		
		super(cause);
	}
}
