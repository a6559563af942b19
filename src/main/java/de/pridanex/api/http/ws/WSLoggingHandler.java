package de.pridanex.api.http.ws;

/**
 * Receives the messages of a web-service client.
 */
public interface WSLoggingHandler {

	void handle(WSLoggingEvent event);
}
