/*
 * Carries either a GenericResponse or a GenericException for the request with the same tracking
 * id. isResponse tells the two cases apart, and toJSON writes an error object in place of the
 * response whenever an exception is present.
 */
package de.lanvotix.websocket;

import java.util.UUID;

import org.json.JSONObject;

import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericResponse;

/**
 * Antwort über den WebSocket: das JSON der GenericResponse ({"response"} bzw. {"error"}) mit "type":"response" und "id".
 */
public class WebSocketGenericResponse extends WebSocketMessage {

	private final GenericResponse response;
	private final GenericException exception;

	/**
	 * Package-private: instances come from derivateResponse or from WebSocketMessageFactory, each
	 * of which passes one of response and exception and null for the other.
	 */
	WebSocketGenericResponse(UUID trackingId, GenericResponse response, GenericException exception) {

		super(trackingId);
		this.response = response;
		this.exception = exception;
	}

	/** false bei einer Fehlerantwort */
	public boolean isResponse() {

		return exception == null;
	}

	public GenericResponse getResponse() {

		return response;
	}

	public GenericException getException() {

		return exception;
	}

	@Override
	protected String getType() {

		return "response";
	}

	@Override
	protected JSONObject toJSON() {

		// The exception takes precedence: {"error": {"message", "code"}} if one is present,
		// otherwise the response's {"response": ...}.
		return exception != null ? new JSONObject().put("error", exception.toJSON()) : response.toJSON();
	}
}
