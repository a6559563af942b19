package de.lanvotix.websocket;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Nachricht über den WebSocket: ein JSON-Objekt mit "type" und Tracking-Id "id".
 */
public abstract class WebSocketMessage {

	private final UUID trackingId;

	protected WebSocketMessage(UUID trackingId) {

		this.trackingId = trackingId;
	}

	public UUID getTrackingId() {

		return trackingId;
	}

	/** Inhalt der Nachricht ohne "type" und "id" */
	protected abstract JSONObject toJSON();

	protected abstract String getType();

	public String toStringData() {

		return toJSON().put("type", getType()).put("id", trackingId.toString()).toString();
	}
}
