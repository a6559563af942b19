package de.pridanex.core.service.manufacturer.ford.voi;

/**
 * Fehler des VOI-Abrufs oder der VOI-Übergabe an das DMS.
 */
public class VOIException extends Exception {

	private static final long serialVersionUID = 1L;

	public VOIException(String message) {
		super(message);
	}

	public VOIException(String message, Throwable cause) {
		super(message, cause);
	}
}
