/*
 * Mutable holder that a login fills with the user, the employee record and the DMS session data;
 * only setters are exposed.
 */
package de.pridanex.core.dms;

import de.kfz3000plus.shared.dto.EmployeeDto;
import de.kfz3000plus.shared.dto.LoginInfosDto;
import de.pridanex.shared.security.User;

/**
 * Ergebnis einer DMS-Anmeldung: Benutzer, Mitarbeiter und die Sitzungsdaten des DMS.
 */
public class LoginResults {

	private User user;
	private EmployeeDto mitarbeiter;
	private LoginInfosDto loginInfos;

	public void setUser(User user) {

		this.user = user;
	}

	public void setMitarbeiter(EmployeeDto mitarbeiter) {

		this.mitarbeiter = mitarbeiter;
	}

	public void setLoginInfos(LoginInfosDto loginInfos) {

		this.loginInfos = loginInfos;
	}
}
