package de.pridanex.core.service.manufacturer.ford.voi;

/**
 * An OAuth access token for the Ford API.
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
