package de.pridanex.core.mail;

/**
 * Verbindungssicherheit zum SMTP-Server: keine, STARTTLS (wenn angeboten / erzwungen) oder SSL (SMTPS).
 */
public enum SMTPConnectionSecurity {
	DISABLED, STARTTLS, STARTTLS_REQUIRED, SSL
}
