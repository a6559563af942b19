package de.pridanex.core.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import de.lanvotix.generic.GenericException;
import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.shared.security.DMSUser;

/**
 * Register der verbundenen Client-Sitzungen und ihrer Anmeldungen. Ein Client-Protokoll gibt es hier
 * nicht: Sitzungen werden über addClientSession eingetragen.
 */
public class ClientEngine {

	private static final Logger logger = Logger.getLogger(ClientEngine.class);

	private final List<ClientSession> clientSessions = new CopyOnWriteArrayList<>();

	public void addClientSession(ClientSession clientSession) {

		clientSessions.add(clientSession);
	}

	public void removeClientSession(ClientSession clientSession) {

		clientSessions.remove(clientSession);
	}

	public List<ClientSession> getClientSessions() {

		return new ArrayList<>(clientSessions);
	}

	/**
	 * Die Anmeldungen von DMS-Benutzern der Firma.
	 */
	public List<LoginSession> getLoginSessions(int firma) {

		List<LoginSession> loginSessions = new ArrayList<>();
		for (ClientSession clientSession : clientSessions) {
			for (LoginSession loginSession : clientSession.getLoginSessions()) {
				if (loginSession.getUser() instanceof DMSUser && ((DMSUser) loginSession.getUser()).getFirma() == firma) {
					loginSessions.add(loginSession);
				}
			}
		}
		return loginSessions;
	}

	/**
	 * Schickt die Nachricht an die Clients, an denen der Mitarbeiter in der Firma angemeldet ist
	 * (firstSessionOnly: nur an den ersten).
	 */
	public void sendMessageNotification(int mitarbeiterId, int firma, String sender, String type, String title, String text, long timeout, boolean closeable, boolean modal,
			boolean firstSessionOnly) {

		for (LoginSession loginSession : getLoginSessions(firma)) {
			if (loginSession.getMitarbeiter() != null && loginSession.getMitarbeiter().getId() == mitarbeiterId) {
				try {
					loginSession.getClientSession().sendMessageNotification(sender, type, title, text, timeout, closeable, modal);
				} catch (GenericException e) {
					logger.warn("Nachricht an " + loginSession.getClientSession().getLogIdent() + " nicht zugestellt: " + e.getMessage());
				}
				if (firstSessionOnly) {
					return;
				}
			}
		}
	}
}
