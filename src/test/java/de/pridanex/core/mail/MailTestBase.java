/*
 * Test base that starts a GreenMail SMTP peer on a free loopback port and a server set up to send
 * mail to it. A subclass calls start with a protocol and extra settings, which override the
 * defaults from mailConfig. The AfterEach hook shuts down the server first and then the mail peer,
 * so every test must have called start.
 */
package de.pridanex.core.mail;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;

/**
 * GreenMail als SMTP-Gegenstelle auf 127.0.0.1 und ein Server mit Kopie des DMS-Baums.
 */
abstract class MailTestBase {

	GreenMail greenMail;
	ServerContext context;

	static int freePort() throws IOException {
		return TestRepository.freePort();
	}

	/** Kopie des DMS-Baums stubs/dms und mail.* auf 127.0.0.1:port (ohne mail.connection-security: Standard DISABLED). */
	static Map<String, String> mailConfig(int port) throws IOException {
		File tree = TestRepository.copyDmsTree();
		// Map.of is immutable, so it is wrapped in a HashMap to let start add the extra entries
		// over the defaults.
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
}
