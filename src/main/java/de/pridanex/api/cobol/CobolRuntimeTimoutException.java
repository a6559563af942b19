package de.pridanex.api.cobol;

/**
 * Ein Cobol-Programm hat die erlaubte Ausführungszeit überschritten.
 */
public class CobolRuntimeTimoutException extends CobolRuntimeException {

	private static final long serialVersionUID = 1L;

	public CobolRuntimeTimoutException(String message) {

		super(message);
	}
}
