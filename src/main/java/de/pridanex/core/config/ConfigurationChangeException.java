/*
 * Checked exception that configChange throws, wrapping the underlying cause.
 */
package de.pridanex.core.config;

public class ConfigurationChangeException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationChangeException(Throwable cause) {
		
		super(cause);
	}

	public ConfigurationChangeException(String message, Throwable cause) {
		
		super(message, cause);
	}
}
