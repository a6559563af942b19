package de.pridanex.core.db.dmsmirror.importer;

/**
 * An import into the mirror failed; the engine halts until the error state is cleared.
 */
public class ImportException extends Exception {

	private static final long serialVersionUID = 1L;

	public ImportException(String message) {
		super(message);
	}

	public ImportException(Throwable cause) {
		super(cause);
	}

	public ImportException(String message, Throwable cause) {
		super(message, cause);
	}
}
