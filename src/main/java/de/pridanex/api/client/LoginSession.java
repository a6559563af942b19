package de.pridanex.api.client;

import java.util.List;

import de.kfz3000plus.shared.dto.EmployeeDto;
import de.pridanex.shared.security.User;

/**
 * Anmeldung eines Anwenders innerhalb einer ClientSession.
 */
public interface LoginSession {

	ClientSession getClientSession();

	User getUser();

	/** Mitarbeiter des Benutzers, null bei internen Benutzern ohne Stammsatz */
	EmployeeDto getMitarbeiter();

	List<ApplicationSession> getApplicationSessions();
}
