/*
 * Tests DefaultMailEngine sending against a GreenMail server supplied by MailTestBase. The tests
 * cover direct sends with headers and attachments, the generic "mailserver"/"sendMail" request,
 * checking and applying a configuration change, and the size limit for mails.
 */
package de.pridanex.core.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

import de.lanvotix.generic.GenericRequest;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.mail.Attachment;
import de.pridanex.core.config.ConfigurationChangeEntry.Result;
import de.pridanex.core.config.ConfigurationChangeEvent;

class MailEngineTest extends MailTestBase {

	@Test
	void sendOverSmtpsWithPriorityCcBccAndAttachment() throws Exception {
		// SSL with host trust lets the client accept the GreenMail SMTPS certificate.
		start("smtps", Map.of("mail.connection-security", "SSL", "mail.host.trust", "true"));
		File file = new File(context.getTmpDir(), "liste.csv");
		Files.writeString(file.toPath(), "a;b");
		context.getMailEngine().send(null, InternetAddress.parse("to@localhost"), InternetAddress.parse("cc@localhost"), InternetAddress.parse("bcc@localhost"),
				"Betreff", "Text", MailPriority.High, Attachment.fromFile(file));
		assertTrue(greenMail.waitForIncomingEmail(15000, 1));
		MimeMessage received = greenMail.getReceivedMessages()[0];
		// GreenMail stores one copy per recipient. The to, cc and bcc addresses give three
		// messages, and bcc never shows up as a header.
		assertEquals(3, greenMail.getReceivedMessages().length);
		assertEquals("cc@localhost", received.getHeader("Cc", null));
		// With a null sender, the mail goes out from the configured server address.
		assertEquals("server@localhost", received.getFrom()[0].toString());
		// MailPriority.High is written as X-Priority 2.
		assertEquals("2", received.getHeader("X-Priority", null));
		assertNotNull(received.getHeader("X-FS-KDNR", null));
		// The text comes first in the multipart and the attachment second, under the file's own
		// name.
		assertEquals("liste.csv", ((Multipart) received.getContent()).getBodyPart(1).getFileName());
	}

	@Test
	void sendMailRequestBuildsAlternativePartsWithAttachment() throws Exception {
		start("smtp", Map.of());
		// Attachment files named in a sendMail request are looked up in the DMS tmp path, so the
		// file is written there first.
		Files.writeString(new File(context.getDmsEngine().getDmsTmpPath(), "beleg.txt").toPath(), "Beleg");
		JSONObject mail = new JSONObject().put("from", "client@localhost").put("to", new JSONArray().put("to@localhost")).put("subject", "Generisch")
				.put("messageParts", new JSONArray().put(new JSONObject().put("contentType", "text/plain; charset=utf-8").put("content", "Hallo"))
						.put(new JSONObject().put("contentType", "text/html; charset=utf-8").put("content", "<b>Hallo</b>")))
				.put("attachmentParts", new JSONArray().put(new JSONObject().put("contentType", "text/csv; name=beleg.txt").put("file", "beleg.txt")));
		context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, GenericRequest.build("mailserver", "sendMail", mail));
		assertTrue(greenMail.waitForIncomingEmail(15000, 1));
		// The request becomes multipart/mixed: the first part holds the messageParts as
		// multipart/alternative in their given order, and the attachments follow.
		Multipart mixed = (Multipart) greenMail.getReceivedMessages()[0].getContent();
		Multipart alternative = (Multipart) mixed.getBodyPart(0).getContent();
		assertTrue(alternative.getContentType().startsWith("multipart/alternative"));
		assertEquals("<b>Hallo</b>", alternative.getBodyPart(1).getContent());
		assertEquals("beleg.txt", mixed.getBodyPart(1).getFileName());
		assertEquals("Beleg", GreenMailUtil.getBody(mixed.getBodyPart(1)));

		// Without "to" and then without "from", the request is refused. Each reason is in the
		// cause's message.
		mail.remove("to");
		ServiceException e = assertThrows(ServiceException.class, () -> context.getGenericMessageReceiverContext()
				.fireGenericServerMessage(null, null, GenericRequest.build("mailserver", "sendMail", mail)));
		assertEquals("Fehlender Parameter. 'to' wurde nicht angegeben", e.getCause().getMessage());
		mail.put("to", new JSONArray().put("to@localhost")).remove("from");
		e = assertThrows(ServiceException.class, () -> context.getGenericMessageReceiverContext()
				.fireGenericServerMessage(null, null, GenericRequest.build("mailserver", "sendMail", mail)));
		assertEquals("Es wurde kein Absender angegeben", e.getCause().getMessage());
	}

	@Test
	void configurationIsCheckedAndNewServerApplied() throws Exception {
		start("smtp", Map.of("mail.port", "" + freePort()));
		// With true, the change is only checked and not applied. Port 0, STARTSSL and auth without
		// a user each report Error.
		ConfigurationChangeEvent test = context.changeConfiguration(Map.of("mail.port", "0", "mail.connection-security", "STARTSSL", "mail.auth", "true"), true);
		assertEquals(Result.Error, test.getConfigurationChangeEntry("mail.port").getResult());
		assertEquals(Result.Error, test.getConfigurationChangeEntry("mail.connection-security").getResult());
		assertEquals(Result.Error, test.getConfigurationChangeEntry("mail.auth.user").getResult());

		// Applying with false switches to GreenMail's port with no connection security, so the
		// next send arrives.
		context.changeConfiguration(Map.of("mail.port", "" + greenMail.getSmtp().getPort(), "mail.connection-security", "DISABLED"), false);
		context.getMailEngine().send(null, "to@localhost", "Neu", "Text");
		assertTrue(greenMail.waitForIncomingEmail(15000, 1));
	}

	@Test
	void mailOverTenMegabytesIsRefused() throws Exception {
		start("smtp", Map.of());
		File file = new File(context.getTmpDir(), "gross.bin");
		// 11 MiB of zeros is 11,534,336 bytes, above the 10 MiB limit. send throws a
		// MessagingException at once instead of spooling the mail.
		Files.write(file.toPath(), new byte[11 * 1024 * 1024]);
		MessagingException e = assertThrows(MessagingException.class, () -> context.getMailEngine().send(null, InternetAddress.parse("to@localhost"), null, null,
				"Gross", "Text", null, Attachment.fromFile(file)));
		assertTrue(e.getMessage().contains("zu groß"));
	}
}
