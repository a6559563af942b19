package de.pridanex.core.central;

/**
 * Source of bearer tokens for requests to the central server.
 */
public interface BearerTokenRequestor {

	BearerToken requestBearerToken() throws BearerTokenException;
}
