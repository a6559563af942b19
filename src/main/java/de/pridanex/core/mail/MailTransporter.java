/*
 * Delivers MIME mails through one SMTP server on a dedicated sender thread, keeping each mail in a
 * file spool until it is sent or given up. New mails go to the tail of activeQueue, which the
 * thread drains. Failures are recorded and moved to deferredQueue, and requeue returns deferred
 * mails to activeQueue once their retry delay has passed. Mails whose spool write fails land in
 * errorMails, and mails still failing after a week trigger a customer notification and are
 * deleted. shutdown stops the thread by pushing an end marker to the head of activeQueue.
 */
package de.pridanex.core.mail;

import de.pridanex.api.cron.StaticCronTaskIntervall;
import de.pridanex.api.mail.Attachment;
import de.pridanex.api.mail.MailServer;
import de.pridanex.api.mail.SpecialRecipient;
import de.pridanex.core.Messages;
import de.pridanex.core.ServerContext;
import de.pridanex.core.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

public class MailTransporter implements MimeMessageFactory {

	private static final Logger logger = Logger
			.getLogger(MailTransporter.class);

	/**
	 * 900,000 ms must pass after the last attempt before requeue reactivates a deferred mail.
	 */
	private static final long RETRY_TIMEOUT = 15 * 60 * 1000; // 15 minuten
	/**
	 * 604,800,000 ms, which still fits in int, so the int product does not overflow before it is
	 * widened to long.
	 */
	private static final long MAX_AGE = 7 * 24 * 60 * 60 * 1000; // 1 Woche

	private BlockingDeque<ActiveMail> activeQueue;
	private Queue<SpooledMail> deferredQueue;
	/**
	 * Mails whose failure could not be written to the spool; they are only held here and never
	 * retried.
	 */
	private List<SpooledMail> errorMails;

	private SMTPServer smtpServer;
	private ServerContext serverContext;

	private Thread senderThread;

	/**
	 * Der Konstruktor.
	 * 
	 * @param serverContext
	 *            Eine Referenz auf den Server-Context.
	 * @throws IOException
	 *             Falls beim initialisieren des Transports ein Problem auftritt.
	 */
	public MailTransporter(ServerContext serverContext) throws IOException {
		this(serverContext, null);
	}

	/**
	 * Der Konstruktor.
	 * 
	 * @param serverContext
	 *            Eine Referenz auf den Server-Context.
	 * @param primaryMailserver
	 *            Eine Referenz auf den initialen Mailserver.
	 * @throws IOException
	 *             Falls beim initialisieren des Transports ein Problem auftritt.
	 */
	public MailTransporter(ServerContext serverContext,
			SMTPServer primaryMailserver) throws IOException {

		// A null server falls back to the default from SMTPServer's static factory, as in
		// setSmtpServer.
		if (primaryMailserver == null) {
			primaryMailserver = SMTPServer.GetFernauSoftMailserver();
		}
		this.serverContext = serverContext;
		this.smtpServer = primaryMailserver;
		this.activeQueue = new LinkedBlockingDeque<>();
		this.deferredQueue = new LinkedBlockingQueue<>();
		this.errorMails = new ArrayList<>();

		// Abgelegte Mails wiedereinlesen...
		SpooledMail.Factory.Setup(serverContext.getServerProperties()
				.getMailSpoolPath(), this);
		// The spool factory gets this instance as its MimeMessageFactory before restoring, so
		// stored mails are rebuilt by createMimeMessage; restored mails start deferred, and only
		// those already due move on to activeQueue.
		try {
			List<SpooledMail> deferredMails = SpooledMail.Factory
					.restoreSpooledMails();
			for (SpooledMail deferredMail : deferredMails) {
				this.deferredQueue.add(deferredMail);
			}
			// Alle vergangen Mails in die aktive Queue kopieren (falls vorhanden)
			requeue();
		} catch (ClassNotFoundException e) {
			// A class mismatch while restoring surfaces as IOException, so construction fails
			// before the sender thread starts.
			throw new IOException(e);
		}

		// doWork returning normally ends the thread, on the end marker or an interrupt; a
		// RuntimeException restarts doWork, and the mail being handled then is not returned to any
		// queue.
		this.senderThread = new Thread(new Runnable() {
			public void run() {
				while (true) {
					try {
						doWork();
						return;
					} catch (RuntimeException e) {
						logger.error("Fehler im SenderThread, er arbeitet weiter", e);
					}
				}
			}
		}, "Sendmail Thread");
		this.senderThread.start();
	}

	void requeue() {
		SpooledMail mail = null;
		// Only the head is checked, so the loop stops at the first mail not yet due even if later
		// ones are; with lastTry at t, a mail moves at t + 900,000 ms or later.
		while (!this.deferredQueue.isEmpty()
				&& this.deferredQueue.peek().getLastTry() + RETRY_TIMEOUT <= System
						.currentTimeMillis()) {
			mail = this.deferredQueue.poll();
			mail.activate();
			this.activeQueue.add(new ActiveMail(mail));
		}
	}

	/**
	 * Diese Methode queued eine Mail in den Transport ein.
	 * 
	 * @param message
	 *            Die zu versendende Mail.
	 * @throws IOException
	 *             Falls beim schreiben der Mail auf dem Filesystem ein Problem
	 *             aufgetreten ist. In diesem Falle sollte man versuchen eine
	 *             Benachrichtigung darüber abzugeben, das die Mail evtl.
	 *             Probleme haben wird.
	 **/
	public synchronized void enqueueMail(MimeMessage message)
			throws IOException {
		// The mail is written to the spool before it is queued, so an IOException leaves nothing
		// queued.
		SpooledMail newMail = SpooledMail.Factory.createSpooledMail(message);
		newMail.activate();
		this.activeQueue.addLast(new ActiveMail(newMail));
	}

	@Override
	public MimeMessage createMimeMessage(InputStream is)
			throws MessagingException {
		// The null Session builds messages without a mail session; the spool factory uses these
		// methods to rebuild stored mails.
		return new MimeMessage((Session) null, is);
	}

	@Override
	public MimeMessage createMimeMessage() {
		return new MimeMessage((Session) null);
	}

	/**
	 * Diese Methode versucht eine Verbindung zum primären SMTPServer
	 * herzustellen.
	 * 
	 * @return Ein Mailserver oder <code>null</code>.
	 */
	private SMTPServer getActiveServer() {

		// A server already marked failed is not contacted; in both failure cases the null result
		// makes doWork defer the current mail.
		if (smtpServer.isFailed() == false) {
			try {
				smtpServer.connect();
				return smtpServer;
			} catch (MessagingException e) {
				logger.error("Verbindung mit Mailserver fehlgeschlagen: "
						+ e.getLocalizedMessage(), e);
			}

		}
		return null;
	}

	/**
	 * Diese Methode gibt den aktuell konfigurierten primären SMTP-Server
	 * zurück.
	 * 
	 * @return Eine Referenz auf den aktuellen primären SMTP-Server.
	 */
	public SMTPServer getSmtpServer() {
		return smtpServer;
	}

	/**
	 * Diese Methode setzt einen ersatzweise Transportserver.
	 * 
	 * @param primaryTransport
	 *            Ein Transportserver.
	 */
	public void setSmtpServer(SMTPServer primaryTransport) {
		if (primaryTransport == null) {
			primaryTransport = SMTPServer.GetFernauSoftMailserver();
		}
		this.smtpServer = primaryTransport;
	}

	public void start() {
		serverContext.getCronEngine().addStaticQuarzJob(
				new RequeueCronJob(this), StaticCronTaskIntervall.HOURLY);
	}

	public void shutdown() {
		// The marker goes to the head, so the thread stops after the mail in hand and leaves the
		// rest of activeQueue unsent, with their spool files not deleted.
		this.activeQueue.addFirst(ActiveMail.EndOfTransfer);
	}

	public int getMailQueueSize() {
		// Counts mails waiting to be sent or retried; errorMails are not included.
		return this.activeQueue.size() + this.deferredQueue.size();
	}

	private synchronized void giveup(SpooledMail mail, MessagingException ex) {

		MimeMessage message = mail.getMessage();

		// The original is copied to a fixed file name in the temp directory and removed in
		// finally; synchronized keeps two calls from writing that file at once.
		File tmpOut = null;
		try {
			String subject = "Unzustellbare Mail";
			String messageString = "Die Mail mit dem Betreff '"
					+ message.getSubject()
					+ "' konnte auch nach mehreren Zustellversuchen "
					+ "nicht an einen oder alle der vorgesehenen Empfänger übermittel werden.\n"
					+ "Der letzte aufgetretene Fehler lautete:\n" + ex.getLocalizedMessage()
					+ "\n\nDie Mail wird daher verworfen.";

			tmpOut = new File(serverContext.getTmpDir(), "original_mail.eml");
			try (FileOutputStream out = new FileOutputStream(tmpOut);) {
				message.writeTo(out);
			} catch (Exception e2) {
				logger.warn(
						"Die nicht zustellbare Mail konnte für die Benachrichtigugn nicht serialisiert werden",
						e2);
				// If the copy fails, the partial file is removed and null is passed as the
				// attachment file.
				tmpOut.delete();
				tmpOut = null;
			}

			serverContext.getMailEngine().sendNotification(
					MailServer.NotificationType.Error, 
					SpecialRecipient.CUSTOMER,
					"Mailserver", 
					subject, 
					messageString, 
					ex, 
					Attachment.fromFiles(new File[] { tmpOut }));
		} catch (Exception e) {
			// A failed notification is only logged, so the caller still deletes the mail.
			logger.error("Die Unzustellbarkeitsmail konnte nicht versendet werden", e);
		}finally {
			if(tmpOut != null) {
				tmpOut.delete();
			}
		}
	}

	private void doWork() {
		SpooledMail activeMail = null;
		SMTPServer activeServer = null;

		try {

			boolean roundTrip = false;
			ActiveMail next;
			// takeFirst blocks until a mail or the end marker arrives; the marker is compared by
			// identity.
			while ((next = this.activeQueue.takeFirst()) != ActiveMail.EndOfTransfer) {

				activeMail = next.getSpooledMail();

				// Waits 3 s before connecting unless more mails were queued behind the previous
				// one, so a run of queued mails is sent back to back.
				if (roundTrip == false) {
					Thread.sleep(3000);
				}
				activeServer = getActiveServer();
				// No reachable server: the mail is logged, its failure is recorded and it is
				// deferred, and the loop continues without changing roundTrip or closing anything.
				if (activeServer == null) {
					// Kein Mailserver erreichbar
					try {
					    Message msg = activeMail.getMessage();
	                    Address[] from = msg.getFrom();
	                    String fromAddr = "";
	                    String toAddr = Utils.toString(msg.getRecipients(Message.RecipientType.TO));
	                    String ccAddr = Utils.toString(msg.getRecipients(Message.RecipientType.CC));
	                    String bccAddr = Utils.toString(msg.getRecipients(Message.RecipientType.BCC));
	                    
	                    if (from != null && from.length > 0) {
	                        fromAddr = from[0].toString();
	                    }
	                    logger.warn(MessageFormat.format(Messages.getString("MailServer.3"), fromAddr, toAddr, ccAddr, bccAddr, msg.getSubject(), "-", "no active SMTP-Server available", "-"));
					} catch (Throwable e) {
					    logger.warn("Send mail failed: Mailserver nicht erreichbar");
					}
					try {
						activeMail.sendMailFailed("Mailserver nicht erreichbar");
						this.deferredQueue.add(activeMail);
					} catch (IOException e1) {
						this.errorMails.add(activeMail);
						try {
							logger.error(
									"Fehler beim spoolen der Mail ("
											+ activeMail.getMessage()
													.getMessageID()
											+ "): " + e1.getLocalizedMessage()
											+ ". Die Mail wird nicht mehr verarbeitet.", e1);
						} catch (MessagingException e2) {
							// Diese Exception muss nicht behandelt werden
						}
					}
					continue;
				}

				try {

					activeServer.sendMessage(activeMail.getMessage());
					// Mail ist raus - löschen...
					activeMail.delete();

				} catch (MessagingException e) {
                    try {
                        Message msg = activeMail.getMessage();
                        Address[] from = msg.getFrom();
                        String fromAddr = "";
                        String toAddr = Utils.toString(msg.getRecipients(Message.RecipientType.TO));
                        String ccAddr = Utils.toString(msg.getRecipients(Message.RecipientType.CC));
                        String bccAddr = Utils.toString(msg.getRecipients(Message.RecipientType.BCC));
                        
                        if (from != null && from.length > 0) {
                            fromAddr = from[0].toString();
                        }
                        logger.warn(MessageFormat.format(Messages.getString("MailServer.3"), fromAddr, toAddr, ccAddr, bccAddr, msg.getSubject(), "-", "failed - " + e.getLocalizedMessage(), "-"));
                    } catch (Throwable e2) {
                        logger.warn("Send mail failed: " + e.getLocalizedMessage());
                    }

					try {

                        activeMail.sendMailFailed(e.getLocalizedMessage());

						// Age counts from the queue date, not the last try: a mail queued at q is
						// given up on the first failure after q + 604,800,000 ms; otherwise it is
						// deferred.
						if (activeMail.getQueueDate() + MAX_AGE < System
								.currentTimeMillis()) {
							// Mail ist zu alt, Zeit aufzugeben
							giveup(activeMail, e);
							// Mail endgültig löschen..
							activeMail.delete();

						} else {
							this.deferredQueue.add(activeMail);
						}

					} catch (IOException e1) {
						this.errorMails.add(activeMail);

						try {
							logger.error(
									"Fehler beim spoolen der Mail ("
											+ activeMail.getMessage()
													.getMessageID()
											+ "): " + e1.getLocalizedMessage()
											+ ". Die Mail wird nicht mehr verarbeitet.", e1);
						} catch (MessagingException e2) {
						}

					}
				}

				// The connection stays open only when another real mail is next; an empty queue or
				// the end marker closes it, and the next mail waits the 3 s again.
				roundTrip = (this.activeQueue.isEmpty() == false && this.activeQueue
						.peekFirst() != ActiveMail.EndOfTransfer);

				if (roundTrip == false) {
					// close connection
					activeServer.close();
				}

			}

		} catch (InterruptedException e) {
			logger.error("Der SenderThread wurde unterbrochen: "
					+ e.getLocalizedMessage());
			// The most recently taken mail gets a failure record and the connection is closed;
			// doWork then returns, which ends the sender thread.
			if (activeMail != null) {
				try {
					activeMail.sendMailFailed("Der Sendevorgang wurde unterbrochen");
				} catch (IOException e1) {
				}
			}

			if (activeServer != null) {
				activeServer.close();
			}
		}
	}
}
