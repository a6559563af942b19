package de.kfz3000plus.shared.db;

/**
 * Stand-in for the shared library's database exception (kfz3000plus shared), which no registry serves.
 */
public class DatabaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public DatabaseException(String message) {
		super(message);
	}

	public DatabaseException(Throwable cause) {
		super(cause);
	}

	public DatabaseException(String message, Throwable cause) {
		super(message, cause);
	}
}
