package de.lanvotix.websocket;

import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;

/**
 * Bearbeitet die über einen WebSocket eingehenden Anfragen; eine GenericException wird zur Fehlerantwort.
 */
public interface WebSocketGenericRequestHandler {

	GenericResponse handleWebSocketGenericRequest(WebSocket socket, GenericRequest request) throws GenericException;
}
