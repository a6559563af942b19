package de.kfz3000plus.shared.db.file;

/**
 * Stand-in for the shared library's file store exception (kfz3000plus shared), which no registry serves.
 */
public class DatabaseFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseFileException(String message) {
		super(message);
	}

	public DatabaseFileException(Throwable cause) {
		super(cause);
	}

	public DatabaseFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
