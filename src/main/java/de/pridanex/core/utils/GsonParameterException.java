package de.pridanex.core.utils;

/**
 * A JSON value is missing or has the wrong form.
 */
public class GsonParameterException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public GsonParameterException(String message) {
		super(message);
	}
}
