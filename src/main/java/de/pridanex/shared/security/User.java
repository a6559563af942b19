/*
 * Holds a signed-in user's login, display name and role as plain mutable properties, with no
 * checks on any value.
 */
package de.pridanex.shared.security;

/**
 * Ein angemeldeter Benutzer: Kürzel, Name und Rolle.
 */
public abstract class User {

	private String userLogin;
	private String userName;
	private UserRole userRole;

	public String getUserLogin() {

		return userLogin;
	}

	public void setUserLogin(String userLogin) {

		this.userLogin = userLogin;
	}

	public String getUserName() {

		return userName;
	}

	public void setUserName(String userName) {

		this.userName = userName;
	}

	public UserRole getUserRole() {

		return userRole;
	}

	public void setUserRole(UserRole userRole) {

		this.userRole = userRole;
	}

	@Override
	public String toString() {

		// Unset fields print as "null": with only the name X set, this gives "X (null)".
		return userName + " (" + userLogin + ")";
	}
}
