/*
 * Mail server interface that adds one send method taking sender, recipient lists, subject, text,
 * priority and attachments.
 */
package de.pridanex.core.mail;

import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;

import de.pridanex.api.mail.Attachment;
import de.pridanex.api.mail.MailServer;

/**
 * Mail-Engine des Servers (siehe {@link DefaultMailEngine}).
 */
public interface MailEngine extends MailServer {

	/**
	 * Any failure to build or send the mail surfaces as MessagingException.
	 */
	void send(InternetAddress from, InternetAddress[] to, InternetAddress[] cc, InternetAddress[] bcc, String subject, String message, MailPriority priority,
			Attachment... attachments) throws MessagingException;
}
