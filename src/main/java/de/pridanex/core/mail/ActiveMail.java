package de.pridanex.core.mail;

/**
 * Eintrag der aktiven Sendeschlange; EndOfTransfer beendet den Sender.
 */
public class ActiveMail {

	public static final ActiveMail EndOfTransfer = new ActiveMail(null);

	private final SpooledMail spooledMail;

	public ActiveMail(SpooledMail spooledMail) {

		this.spooledMail = spooledMail;
	}

	public SpooledMail getSpooledMail() {

		return spooledMail;
	}
}
