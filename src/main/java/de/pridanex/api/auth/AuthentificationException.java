package de.pridanex.api.auth;

/**
 * Anmeldung abgewiesen: unbekannter Benutzer, falsches Passwort oder Fehler bei der Prüfung.
 */
public class AuthentificationException extends Exception {

	private static final long serialVersionUID = 1L;

	public AuthentificationException(String message) {

		super(message);
	}

	public AuthentificationException(Throwable cause) {

		super(cause);
	}
}
