package de.pridanex.core.mail;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import de.lanvotix.generic.GenericRequest;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.mail.Attachment;
import de.pridanex.api.mail.MailServer.NotificationType;
import de.pridanex.api.mail.SpecialRecipient;
import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;
import de.pridanex.core.config.ConfigurationChangeEntry.Result;
import de.pridanex.core.config.ConfigurationChangeEvent;

class MailEngineTest {

	GreenMail greenMail;
	ServerContext context;

	static int freePort() throws IOException {
		try(ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Kopie des DMS-Baums stubs/dms und mail.* auf 127.0.0.1:port (ohne mail.connection-security: Standard DISABLED). */
	static Map<String, String> mailConfig(int port) throws IOException {
		Path source = Path.of("stubs", "dms");
		Path tree = Files.createTempDirectory("dms");
		try(Stream<Path> files = Files.walk(source)) {
			for(Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, tree.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return new HashMap<>(Map.of("dms.path", tree.toString(), "mail.enabled", "true", "mail.host", "127.0.0.1", "mail.port", "" + port,
				"mail.sender", "server@localhost", "customer.mail", "customer@localhost"));
	}

	ServerContext start(String protocol, Map<String, String> extra) throws IOException {
		int port = freePort();
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", protocol));
		greenMail.start();
		Map<String, String> config = mailConfig(port);
		config.putAll(extra);
		return context = TestRepository.start(config);
	}

	@AfterEach
	void stop() {
		context.shutdown();
		greenMail.stop();
	}

	@Test
	void sendOverSmtpsWithPriorityCcBccAndAttachment() throws Exception {
		start("smtps", Map.of("mail.connection-security", "SSL", "mail.host.trust", "true"));
		File file = new File(context.getTmpDir(), "liste.csv");
		Files.writeString(file.toPath(), "a;b");
		context.getMailEngine().send(null, InternetAddress.parse("to@localhost"), InternetAddress.parse("cc@localhost"), InternetAddress.parse("bcc@localhost"),
				"Betreff", "Text", MailPriority.High, Attachment.fromFile(file));
		assertTrue(greenMail.waitForIncomingEmail(15000, 3));
		MimeMessage received = greenMail.getReceivedMessages()[0];
		assertEquals(3, greenMail.getReceivedMessages().length);
		assertEquals("cc@localhost", received.getHeader("Cc", null));
		assertEquals("server@localhost", received.getFrom()[0].toString());
		assertEquals("2", received.getHeader("X-Priority", null));
		assertNotNull(received.getHeader("X-FS-KDNR", null));
		assertEquals("liste.csv", ((Multipart) received.getContent()).getBodyPart(1).getFileName());
	}

	@Test
	void sendMailRequestBuildsAlternativePartsWithAttachment() throws Exception {
		start("smtp", Map.of());
		Files.writeString(new File(context.getDmsEngine().getDmsTmpPath(), "beleg.txt").toPath(), "Beleg");
		JSONObject mail = new JSONObject().put("from", "client@localhost").put("to", new JSONArray().put("to@localhost")).put("subject", "Generisch")
				.put("messageParts", new JSONArray().put(new JSONObject().put("contentType", "text/plain; charset=utf-8").put("content", "Hallo"))
						.put(new JSONObject().put("contentType", "text/html; charset=utf-8").put("content", "<b>Hallo</b>")))
				.put("attachmentParts", new JSONArray().put(new JSONObject().put("contentType", "text/csv; name=beleg.txt").put("file", "beleg.txt")));
		context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, GenericRequest.build("mailserver", "sendMail", mail));
		assertTrue(greenMail.waitForIncomingEmail(15000, 1));
		Multipart mixed = (Multipart) greenMail.getReceivedMessages()[0].getContent();
		Multipart alternative = (Multipart) mixed.getBodyPart(0).getContent();
		assertTrue(alternative.getContentType().startsWith("multipart/alternative"));
		assertEquals("<b>Hallo</b>", alternative.getBodyPart(1).getContent());
		assertEquals("beleg.txt", mixed.getBodyPart(1).getFileName());
		assertEquals("Beleg", GreenMailUtil.getBody(mixed.getBodyPart(1)));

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
	void customerNotificationWithStackTraceVendorDroppedAdminToCustomer() throws Exception {
		start("smtp", Map.of());
		context.getMailEngine().sendNotification(NotificationType.Error, SpecialRecipient.CUSTOMER, "Test", "Absturz", "Zeile <1> & ö", new IllegalStateException("kaputt"));
		context.getMailEngine().sendNotification(NotificationType.Warning, SpecialRecipient.VENDOR, "Test", "Hersteller", "nur Hersteller");
		context.getMailEngine().sendNotification(NotificationType.Information, SpecialRecipient.ADMIN, "Test", "Alle", "an alle");
		assertTrue(greenMail.waitForIncomingEmail(15000, 2));
		MimeMessage[] received = greenMail.getReceivedMessages();
		assertEquals(2, received.length);
		assertEquals("PridaNex Fehler: [Test] Absturz", received[0].getSubject());
		assertEquals("customer@localhost", received[0].getAllRecipients()[0].toString());
		Multipart alternative = (Multipart) ((Multipart) received[0].getContent()).getBodyPart(0).getContent();
		String text = (String) alternative.getBodyPart(0).getContent();
		assertTrue(text.contains("Zeile <1> & ö") && text.contains("IllegalStateException: kaputt") && text.contains("Fehler"), text);
		assertTrue(((String) alternative.getBodyPart(1).getContent()).contains("Zeile &lt;1&gt; &amp; &ouml;"));
		assertEquals("PridaNex Information: [Test] Alle", received[1].getSubject());
	}

	@Test
	void configurationIsCheckedAndNewServerApplied() throws Exception {
		start("smtp", Map.of("mail.port", "" + freePort()));
		ConfigurationChangeEvent test = context.changeConfiguration(Map.of("mail.port", "0", "mail.connection-security", "STARTSSL", "mail.auth", "true"), true);
		assertEquals(Result.Error, test.getConfigurationChangeEntry("mail.port").getResult());
		assertEquals(Result.Error, test.getConfigurationChangeEntry("mail.connection-security").getResult());
		assertEquals(Result.Error, test.getConfigurationChangeEntry("mail.auth.user").getResult());

		context.changeConfiguration(Map.of("mail.port", "" + greenMail.getSmtp().getPort(), "mail.connection-security", "DISABLED"), false);
		context.getMailEngine().send(null, "to@localhost", "Neu", "Text");
		assertTrue(greenMail.waitForIncomingEmail(15000, 1));
	}

	@Test
	void mailOverTenMegabytesIsRefused() throws Exception {
		start("smtp", Map.of());
		File file = new File(context.getTmpDir(), "gross.bin");
		Files.write(file.toPath(), new byte[11 * 1024 * 1024]);
		MessagingException e = assertThrows(MessagingException.class, () -> context.getMailEngine().send(null, InternetAddress.parse("to@localhost"), null, null,
				"Gross", "Text", null, Attachment.fromFile(file)));
		assertTrue(e.getMessage().contains("zu groß"));
	}
}
