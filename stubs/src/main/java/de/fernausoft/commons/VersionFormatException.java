package de.fernausoft.commons;

/**
 * Stand-in for the fernausoft commons exception of an unparsable version, which no registry serves.
 */
public class VersionFormatException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	public VersionFormatException(String message) {
		super(message);
	}
}
