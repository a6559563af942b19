package de.pridanex.core.dms;

/**
 * Die gemeinsam genutzten Daten der Firmen konnten nicht ermittelt werden.
 */
public class CompanyJointlyDataException extends Exception {

	private static final long serialVersionUID = 1L;

	public CompanyJointlyDataException(String message, Throwable cause) {

		super(message, cause);
	}
}
