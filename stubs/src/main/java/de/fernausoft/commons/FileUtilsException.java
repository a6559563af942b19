package de.fernausoft.commons;

/**
 * Stand-in for the commons library's file helper exception, which no registry serves.
 */
public class FileUtilsException extends Exception {

	private static final long serialVersionUID = 1L;

	public FileUtilsException(String message) {

		super(message);
	}
}
