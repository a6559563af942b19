/*
 * Sends a GenericRequest over the socket. toJSON yields the request's own JSON, to which
 * WebSocketMessage adds type and id. derivateResponse builds the answer, or an error answer, with
 * this message's tracking id, so the sender can match it to its request.
 */
package de.lanvotix.websocket;

import java.util.UUID;

import org.json.JSONObject;

import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;

/**
 * Anfrage über den WebSocket: das JSON der GenericRequest mit "type":"request" und "id".
 */
public class WebSocketGenericRequest extends WebSocketMessage {

	private final GenericRequest request;

	public WebSocketGenericRequest(GenericRequest request) {

		this(UUID.randomUUID(), request);
	}

	/**
	 * Used by WebSocketMessageFactory to keep the id read from the incoming text.
	 */
	WebSocketGenericRequest(UUID trackingId, GenericRequest request) {

		super(trackingId);
		this.request = request;
	}

	public GenericRequest getRequest() {

		return request;
	}

	/** Antwort mit derselben Tracking-Id */
	public WebSocketGenericResponse derivateResponse(GenericResponse response) {

		return new WebSocketGenericResponse(getTrackingId(), response, null);
	}

	/** Fehlerantwort mit derselben Tracking-Id */
	public WebSocketGenericResponse derivateResponse(GenericException exception) {

		return new WebSocketGenericResponse(getTrackingId(), null, exception);
	}

	@Override
	protected String getType() {

		return "request";
	}

	@Override
	protected JSONObject toJSON() {

		// GenericRequest.toJSON builds a new object on each call, so adding type and id leaves the
		// request itself unchanged.
		return request.toJSON();
	}
}
