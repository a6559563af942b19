package de.pridanex.core.central;

/**
 * Access token for the central server, sent as "Authorization: Bearer <token>".
 */
public class BearerToken {

	private final String token;

	public BearerToken(String token) {
		
		this.token = token;
	}

	public String getToken() {
		
		return token;
	}
}
