/*
 * Tests the spool of DefaultMailEngine. Mails that cannot be delivered are saved, and after a
 * restart they are sent or given up. A runtime failure inside one send does not stop the sender
 * thread.
 */
package de.pridanex.core.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.user.UserManager;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;

class MailSpoolTest extends MailTestBase {

	/**
	 * Polls up to 100 times at 100 ms, which is about 10 s, and then asserts the condition once
	 * more.
	 */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for(int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean());
	}

	static boolean triedOnce() {
		try {
			// True when every spooled mail has been tried at least once, which also holds for an
			// empty spool. A failure to read the spool counts as not yet.
			return SpooledMail.Factory.restoreSpooledMails().stream().allMatch(mail -> mail.getLastTry() > 0);
		} catch(Exception e) {
			return false;
		}
	}

	@Test
	void spooledMailsSurviveRestartAndAreSentOrGivenUpAfterRequeue() throws Exception {
		// No mail server listens on this port yet, so both sends fail and stay in the spool.
		int port = freePort();
		File repository = TestRepository.create(mailConfig(port));
		context = ServerContext.start(repository);
		context.getMailEngine().send(null, "to@localhost", "Gespoolt", "Text");
		context.getMailEngine().send(null, "reject@localhost", "Abgelehnt", "Text");
		await(MailSpoolTest::triedOnce);
		context.shutdown();

		// Mails eine Woche und einen Tag alt, letzter Versuch vor 16 Minuten: nach dem Neustart fällig
		for(SpooledMail mail : SpooledMail.Factory.restoreSpooledMails()) {
			// 8 × 24 × 3600 × 1000 is 691,200,000 ms, and 16 × 60 × 1000 is 960,000 ms. save
			// writes the changed times back to the spool.
			mail.queueDate -= 8 * 24 * 3600 * 1000L;
			mail.lastTry -= 16 * 60 * 1000L;
			mail.save();
		}
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"));
		UserManager users = greenMail.getManagers().getUserManager();
		// Addresses starting with "reject" are refused. Any other address gets a GreenMail user
		// created on first use, so it can be delivered.
		users.setMessageDeliveryHandler((message, address) -> {
			if(address.getEmail().startsWith("reject")) {
				throw new MessagingException("abgelehnt");
			}
			return users.getUserByEmail(address.getEmail()) != null ? users.getUserByEmail(address.getEmail()) : users.createUser(address.getEmail(), address.getEmail(), "");
		});
		greenMail.start();
		context = ServerContext.start(repository);

		// The good mail arrives, and the refused one is given up, which yields an "undeliverable"
		// error notification to the customer. Afterwards the spool directory empties.
		assertTrue(greenMail.waitForIncomingEmail(20000, 2));
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals("Gespoolt", received[0].getSubject());
		assertEquals("PridaNex Fehler: [Mailserver] Unzustellbare Mail", received[1].getSubject());
		assertEquals("customer@localhost", received[1].getAllRecipients()[0].toString());
		await(() -> context.getServerProperties().getMailSpoolPath().list().length == 0);
	}

	@Test
	void senderThreadSurvivesRuntimeException() throws Exception {
		start("smtp", Map.of());
		// Throws only when getAllRecipients is called on the "Sendmail Thread", so queueing in the
		// test thread succeeds and the failure happens during sending.
		MimeMessage broken = new MimeMessage((Session) null) {
			@Override
			public Address[] getAllRecipients() throws MessagingException {
				if(Thread.currentThread().getName().equals("Sendmail Thread")) {
					throw new IllegalStateException("kaputt");
				}
				return super.getAllRecipients();
			}
		};
		broken.setRecipient(Message.RecipientType.TO, new InternetAddress("to@localhost"));
		broken.setText("Text");
		((DefaultMailEngine) context.getMailEngine()).send(broken);
		// The mail sent afterwards still arrives, so the sender thread kept running after the
		// exception.
		context.getMailEngine().send(null, "to@localhost", "Danach", "Text");
		assertTrue(greenMail.waitForIncomingEmail(20000, 1));
		assertEquals("Danach", greenMail.getReceivedMessages()[0].getSubject());
	}
}
