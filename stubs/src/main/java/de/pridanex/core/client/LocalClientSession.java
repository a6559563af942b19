// Stands in for a connected DMS client: the client's connection is not part of this server, so
// nothing in the running server creates client sessions; tests register these with ClientEngine.addClientSession.
package de.pridanex.core.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import de.kfz3000plus.shared.dto.EmployeeDto;
import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.shared.security.User;

/**
 * Client-Sitzung im Speicher; Nachrichten werden protokolliert.
 */
public class LocalClientSession implements ClientSession {

	private static final Logger logger = Logger.getLogger(LocalClientSession.class);

	private final String logIdent;
	private final List<LoginSession> loginSessions = new CopyOnWriteArrayList<>();

	public LocalClientSession(String logIdent) {

		this.logIdent = logIdent;
	}

	public LocalLoginSession login(User user, EmployeeDto mitarbeiter) {

		LocalLoginSession loginSession = new LocalLoginSession(this, user, mitarbeiter);
		loginSessions.add(loginSession);
		return loginSession;
	}

	@Override
	public List<LoginSession> getLoginSessions() {

		return new ArrayList<>(loginSessions);
	}

	@Override
	public String getLogIdent() {

		return logIdent;
	}

	@Override
	public void sendMessageNotification(String sender, String type, String title, String text, long timeout, boolean closeable, boolean modal) {

		logger.info("Nachricht an " + logIdent + " [" + type + "] " + title + ": " + text);
	}
}
