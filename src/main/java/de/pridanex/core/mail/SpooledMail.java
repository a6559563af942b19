/*
 * Keeps one outgoing mail as two files in the spool directory, named by a random UUID: the raw
 * MIME data in .eml and this serialized object in .spool. Factory.Setup must run first, because
 * every other method uses the static directory and message factory it sets. createSpooledMail
 * writes both files, sendMailFailed records an attempt and rewrites .spool, restoreSpooledMails
 * rebuilds all mails after a restart, and delete removes both files.
 */
package de.pridanex.core.mail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

/**
 * Eine Mail im Spool: &lt;id&gt;.eml (MIME-Daten) und &lt;id&gt;.spool (serialisierte Zustellangaben).
 */
public class SpooledMail implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	/**
	 * Package-private fields, serialized into .spool together with lastTry and lastError.
	 */
	long queueDate;
	long lastTry;
	String lastError;
	/**
	 * Transient, so a restored mail starts inactive and its message is reloaded from .eml rather
	 * than deserialized.
	 */
	private transient boolean active;
	private transient MimeMessage message;

	private SpooledMail(String id, MimeMessage message) {

		this.id = id;
		this.queueDate = System.currentTimeMillis();
		this.message = message;
	}

	public static class Factory {

		private static File spoolDir;
		private static MimeMessageFactory messageFactory;

		public static void Setup(File spoolDir, MimeMessageFactory messageFactory) {

			spoolDir.mkdirs();
			Factory.spoolDir = spoolDir;
			Factory.messageFactory = messageFactory;
		}

		/**
		 * Alle Mails des Spools, älteste zuerst.
		 */
		public static List<SpooledMail> restoreSpooledMails() throws IOException, ClassNotFoundException {

			List<SpooledMail> mails = new ArrayList<>();
			// Only .spool files drive the restore, so an .eml without its .spool is ignored.
			// Failing to read any one mail aborts the whole restore with an exception.
			for(File file : spoolDir.listFiles((dir, name) -> name.endsWith(".spool"))) {

				SpooledMail mail;
				try(ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {

					mail = (SpooledMail) in.readObject();
				}
				try(InputStream in = new FileInputStream(mail.getFile(".eml"))) {

					mail.message = messageFactory.createMimeMessage(in);
				} catch(MessagingException e) {

					throw new IOException(e);
				}
				mails.add(mail);
			}
			// Oldest first; for example, mails queued at 1000 and 500 come back in the order 500,
			// 1000.
			mails.sort(Comparator.comparingLong(SpooledMail::getQueueDate));
			return mails;
		}

		public static SpooledMail createSpooledMail(MimeMessage message) throws IOException {

			SpooledMail mail = new SpooledMail(UUID.randomUUID().toString(), message);
			// The .eml is written first, and the .spool is saved only if that write succeeded.
			try(OutputStream out = new FileOutputStream(mail.getFile(".eml"))) {

				message.writeTo(out);
			} catch(MessagingException e) {

				throw new IOException(e);
			}
			mail.save();
			return mail;
		}
	}

	private File getFile(String suffix) {

		return new File(Factory.spoolDir, id + suffix);
	}

	void save() throws IOException {

		try(ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(".spool")))) {

			out.writeObject(this);
		}
	}

	/**
	 * Die Mail geht (wieder) in die aktive Sendeschlange.
	 */
	public void activate() {

		active = true;
	}

	public MimeMessage getMessage() {

		return message;
	}

	/**
	 * Vermerkt einen gescheiterten Versuch im Spool.
	 */
	public void sendMailFailed(String reason) throws IOException {

		active = false;
		lastError = reason;
		// Time of the failed attempt in epoch milliseconds, persisted by save together with the
		// reason.
		lastTry = System.currentTimeMillis();
		save();
	}

	public long getLastTry() {

		return lastTry;
	}

	public long getQueueDate() {

		return queueDate;
	}

	public void delete() {

		// The results of File.delete are ignored, so a file that can't be deleted simply stays.
		getFile(".spool").delete();
		getFile(".eml").delete();
	}
}
