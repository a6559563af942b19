package de.pridanex.core.mail;

import java.io.InputStream;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Erzeugt Mails, neu oder aus gespeicherten MIME-Daten.
 */
public interface MimeMessageFactory {

	MimeMessage createMimeMessage();

	MimeMessage createMimeMessage(InputStream is) throws MessagingException;
}
