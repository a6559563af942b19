package de.fernausoft.csv.jlcp;

/**
 * Stand-in for the fernausoft JLCP CSV library's processing error, which no registry serves.
 */
public class CSVProcessingException extends Exception {

	private static final long serialVersionUID = 1L;

	public CSVProcessingException(String message) {
		super(message);
	}

	public CSVProcessingException(String message, Throwable cause) {
		super(message, cause);
	}
}
