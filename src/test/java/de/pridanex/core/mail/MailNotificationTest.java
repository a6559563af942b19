/*
 * Tests notification mails from the mail engine, checked through GenericGreenMail's received
 * messages from MailTestBase. The subject is made of a type word, the category in brackets and the
 * subject text. The body has a plain part and an HTML part. Vendor notifications are dropped, and
 * admin ones go to the customer address.
 */
package de.pridanex.core.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

import de.lanvotix.generic.GenericRequest;
import de.pridanex.api.mail.MailServer.NotificationType;
import de.pridanex.api.mail.SpecialRecipient;
import de.pridanex.core.client.LocalClientSession;
import de.pridanex.shared.security.DMSUser;

class MailNotificationTest extends MailTestBase {

	@Test
	void customerNotificationWithStackTraceVendorDroppedAdminToCustomer() throws Exception {
		start("smtp", Map.of());
		context.getMailEngine().sendNotification(NotificationType.Error, SpecialRecipient.CUSTOMER, "Test", "Absturz", "Zeile <1> & ö", new IllegalStateException("kaputt"));
		context.getMailEngine().sendNotification(NotificationType.Warning, SpecialRecipient.VENDOR, "Test", "Hersteller", "nur Hersteller");
		// Of the three notifications only two arrive, since the vendor one is dropped. received[1]
		// is therefore the admin notification.
		context.getMailEngine().sendNotification(NotificationType.Information, SpecialRecipient.ADMIN, 0, 1, "Test", "Alle", "an alle");
		assertTrue(greenMail.waitForIncomingEmail(15000, 2));
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(2, received.length);
		assertEquals("PridaNex Fehler: [Test] Absturz", received[0].getSubject());
		assertEquals("customer@localhost", received[0].getAllRecipients()[0].toString());
		Multipart alternative = (Multipart) ((Multipart) received[0].getContent()).getBodyPart(0).getContent();
		String text = (String) alternative.getBodyPart(0).getContent();
		// The plain part keeps the text as given and appends the exception's class and message.
		assertTrue(text.contains("Zeile <1> & ö") && text.contains("IllegalStateException: kaputt") && text.contains("Fehler"), text);
		// The HTML part escapes the angle brackets, the ampersand and the umlaut as entities.
		assertTrue(((String) alternative.getBodyPart(1).getContent()).contains("Zeile &lt;1&gt; &amp; &ouml;"));
		assertEquals("PridaNex Information: [Test] Alle", received[1].getSubject());
		// The body names company 1 together with its number in brackets.
		assertTrue(GreenMailUtil.getBody(received[1]).contains("Autohaus Beispiel Nord [1]"));
	}

	@Test
	void rejectedNightRoutineStartMailsCustomer() throws Exception {
		start("smtp", Map.of());
		// A logged-in client session makes the company 1 start answer REJECT after the global
		// start.
		LocalClientSession client = new LocalClientSession("Arbeitsplatz 1");
		DMSUser user = new DMSUser();
		user.setUserName("Meier");
		client.login(user, null);
		context.getClientEngine().addClientSession(client);
		context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, new GenericRequest("dms", "startNachtroutine").put("firma", 0));
		assertEquals("REJECT", context.getGenericMessageReceiverContext()
				.fireGenericServerMessage(null, null, new GenericRequest("dms", "startNachtroutine").put("firma", 1)).getResponse().getString("result"));
		// The rejection is reported by mail to the customer address as a warning about the night
		// routine.
		assertTrue(greenMail.waitForIncomingEmail(15000, 1));
		MimeMessage received = greenMail.getReceivedMessages()[0];
		assertEquals("PridaNex Warnung: [Nachtroutine] Nachtroutine in Firma 1 konnte nicht ausgeführt werden", received.getSubject());
		assertEquals("customer@localhost", received.getAllRecipients()[0].toString());
	}
}
