package de.pridanex.api.client;

/**
 * Anmeldung eines Anwenders innerhalb einer ClientSession.
 */
public interface LoginSession {

}
