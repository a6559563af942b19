package de.lanvotix.generic;

/**
 * Eine generische Anfrage oder Antwort hat nicht das erwartete Format.
 */
public class GenericFormatException extends GenericException {

	private static final long serialVersionUID = 1L;

	public GenericFormatException(String message, Throwable cause) {

		super(message, cause);
	}
}
