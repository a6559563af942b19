package de.pridanex.core.service.manufacturer.ford.fsa;

/**
 * Fehler der FSA-Schnittstelle; code ist der Zustand des Zertifikats oder der Verbindung (0 ohne Angabe).
 */
public class FSAException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public FSAException(String message) {
		this(0, message);
	}

	public FSAException(String message, Throwable cause) {
		super(message, cause);
		this.code = 0;
	}

	public FSAException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
