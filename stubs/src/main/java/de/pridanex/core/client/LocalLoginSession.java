// Stands in for a connected DMS client: the client's connection is not part of this server, so
// nothing in the running server creates client sessions; tests register these with ClientEngine.addClientSession.
package de.pridanex.core.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.kfz3000plus.shared.dto.EmployeeDto;
import de.pridanex.api.client.ApplicationSession;
import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.shared.security.User;

/**
 * Anmeldung in einer LocalClientSession mit den darin geöffneten Anwendungen.
 */
public class LocalLoginSession implements LoginSession {

	private final ClientSession clientSession;
	private final User user;
	private final EmployeeDto mitarbeiter;
	private final List<ApplicationSession> applicationSessions = new CopyOnWriteArrayList<>();

	LocalLoginSession(ClientSession clientSession, User user, EmployeeDto mitarbeiter) {

		this.clientSession = clientSession;
		this.user = user;
		this.mitarbeiter = mitarbeiter;
	}

	public void openApplication(ApplicationSession applicationSession) {

		applicationSessions.add(applicationSession);
	}

	@Override
	public ClientSession getClientSession() {

		return clientSession;
	}

	@Override
	public User getUser() {

		return user;
	}

	@Override
	public EmployeeDto getMitarbeiter() {

		return mitarbeiter;
	}

	@Override
	public List<ApplicationSession> getApplicationSessions() {

		return new ArrayList<>(applicationSessions);
	}
}
