package de.pridanex.api.client;

/**
 * Sitzung eines verbundenen Clients.
 */
public interface ClientSession {

}
