/*
 * Declares the server's mail sending: plain mails with sender and recipient, the queue size, the
 * message size limit, and notifications typed by NotificationType to a SpecialRecipient. The
 * sendNotification overloads add, step by step, an employee and company number, a throwable and
 * attachments. Unlike send, none of them declares a checked exception.
 */
package de.pridanex.api.mail;

import javax.mail.MessagingException;

/**
 * Mailversand des Servers: einfache Mails und Benachrichtigungen an Kunde/Hersteller.
 */
public interface MailServer {

	/**
	 * Severity of a notification, given with every sendNotification call.
	 */
	enum NotificationType {
		Error, Fatal, Information, Warning
	}

	void send(String from, String to, String subject, String message) throws MessagingException;

	int getMailQueueSize();

	long getMessageSizeLimit();

	void sendNotification(NotificationType notificationType, SpecialRecipient recipient, String subsystemName, String subject, String message);

	void sendNotification(NotificationType notificationType, SpecialRecipient recipient, int employeeId, int companyNumber, String subsystemName, String subject, String message);

	void sendNotification(NotificationType notificationType, SpecialRecipient recipient, String subsystemName, String subject, String message, Throwable t);

	void sendNotification(NotificationType notificationType, SpecialRecipient recipient, int employeeId, int companyNumber, String subsystemName, String subject, String message, Throwable t);

	void sendNotification(NotificationType notificationType, SpecialRecipient recipient, String subsystemName, String subject, String message, Throwable t, Attachment... attachments);

	void sendNotification(NotificationType notificationType, SpecialRecipient recipient, int employeeId, int companyNumber, String subsystemName, String subject, String message, Throwable t,
			Attachment... attachments);
}
