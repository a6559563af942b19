package de.pridanex.api.http.ws;

/**
 * Receives the SOAP messages of the web services (see HttpServerEngine.setWSLoggingHandler).
 */
@FunctionalInterface
public interface WSLoggingHandler {

	void handle(WSLoggingEvent event);
}
