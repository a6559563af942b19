/*
 * A control message carrying one int signal. The public constructor draws a fresh random tracking
 * id, while the package-private one keeps the id read by WebSocketMessageFactory.
 */
package de.lanvotix.websocket;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Steuersignal an die Gegenstelle (1 = die Gegenstelle schließt): {"type":"control","id","signal"}.
 */
public class WebSocketControlPackage extends WebSocketMessage {

	private final int signal;

	public WebSocketControlPackage(int signal) {

		this(UUID.randomUUID(), signal);
	}

	WebSocketControlPackage(UUID trackingId, int signal) {

		super(trackingId);
		this.signal = signal;
	}

	public int getSignal() {

		return signal;
	}

	@Override
	protected String getType() {

		return "control";
	}

	@Override
	protected JSONObject toJSON() {

		return new JSONObject().put("signal", signal);
	}
}
