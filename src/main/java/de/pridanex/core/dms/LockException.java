package de.pridanex.core.dms;

/**
 * Der DMS-Pfad konnte nicht gesperrt werden. Codes: 1410 allgemein, 1411 angemeldete Benutzer,
 * 1412 Nachtroutine, 1413 Update, 1414 PAN in Benutzung.
 */
public class LockException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public LockException(int code, String message) {

		this(code, message, null);
	}

	public LockException(int code, String message, Throwable cause) {

		super(message, cause);
		this.code = code;
	}

	public int getCode() {

		return code;
	}
}
