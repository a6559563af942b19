/*
 * Pairs an exception message with an optional ErrorCode so that a failed generic request can be
 * answered with a code. toJSON writes the message and the code, and fromJSON rebuilds an exception
 * from such an object. Constructors given no code leave it null, except the cause-only one, which
 * takes the code from the cause chain.
 */
package de.lanvotix.generic;

import org.json.JSONObject;

import de.lanvotix.ErrorCode;

/**
 * Fehler einer generischen Anfrage; Fehlercode und Meldung gehen als Fehlerantwort zur Gegenstelle.
 */
public class GenericException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ErrorCode errorCode;

	public GenericException(String message) {

		this(null, message, null);
	}

	public GenericException(String message, Throwable cause) {

		this(null, message, cause);
	}

	/**
	 * Walks the chain from cause outward and stops at the first GenericException whose code is
	 * non-null. For example, a wrapper around an IOException whose cause is
	 * GenericException(PARAMETER_MISSING) gets PARAMETER_MISSING. A null cause leaves the code
	 * null.
	 */
	public GenericException(Throwable cause) {

		super(cause);
		// Der Fehlercode einer eingebetteten GenericException bleibt erhalten
		ErrorCode code = null;
		for (Throwable t = cause; t != null && code == null; t = t.getCause()) {
			code = t instanceof GenericException ? ((GenericException) t).getErrorCode() : null;
		}
		this.errorCode = code;
	}

	public GenericException(ErrorCode errorCode) {

		this(errorCode, errorCode != null ? errorCode.name() : null, null);
	}

	public GenericException(ErrorCode errorCode, String message) {

		this(errorCode, message, null);
	}

	public GenericException(ErrorCode errorCode, Throwable cause) {

		this(errorCode, cause != null ? cause.toString() : null, cause);
	}

	public GenericException(ErrorCode errorCode, String message, Throwable cause) {

		super(message, cause);
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {

		return errorCode;
	}

	public JSONObject toJSON() {

		JSONObject json = new JSONObject();
		json.put("message", getMessage());
		// In org.json, put with a null value removes the key, so a null code or message is left
		// out of the object, and fromJSON reads it back as null.
		json.put("code", errorCode != null ? errorCode.name() : null);
		return json;
	}

	public static GenericException fromJSON(JSONObject json) {

		// A missing code, or a name ErrorCode.from does not know, gives a null code while the
		// message is kept.
		return new GenericException(ErrorCode.from(json.optString("code", null)), json.optString("message", null));
	}
}
