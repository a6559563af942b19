package de.pridanex.core.service.manufacturer.ford.voi;

/**
 * Gets a bearer token for the Ford API.
 */
public interface BearerTokenRequestor {

	BearerToken requestBearerToken() throws BearerTokenException;
}
