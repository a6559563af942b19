/*
 * Checked exception for an invalid mail server setting, thrown by SMTPServer.Parse.
 */
package de.pridanex.core.mail;

/**
 * Fehlerhafte Mailserver-Einstellung.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {

		super(message);
	}
}
