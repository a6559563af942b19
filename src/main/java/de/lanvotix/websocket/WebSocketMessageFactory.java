/*
 * Turns one text message into the WebSocketMessage subclass named by its type field, keeping the
 * tracking id from id. JSON, id and format errors all leave as a ParseException.
 */
package de.lanvotix.websocket;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericFormatException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;

/**
 * Liest die Textnachrichten des WebSocket-Protokolls (siehe WebSocketMessage).
 */
public class WebSocketMessageFactory {

	public WebSocketMessage buildMessage(String data) throws ParseException {

		try {
			JSONObject json = new JSONObject(data);
			// A malformed id makes UUID.fromString throw IllegalArgumentException, which the outer
			// catch turns into a ParseException.
			UUID trackingId = UUID.fromString(json.getString("id"));
			switch (json.getString("type")) {
				case "control":
					return new WebSocketControlPackage(trackingId, json.getInt("signal"));
				case "request":
					return new WebSocketGenericRequest(trackingId, GenericRequest.parseFrom(json));
				case "response":
					// GenericResponse.parseFrom throws an error answer as a GenericException. A
					// format fault is rethrown so it becomes a ParseException; any other
					// GenericException becomes an error response message.
					try {
						return new WebSocketGenericResponse(trackingId, GenericResponse.parseFrom(json), null);
					} catch (GenericFormatException e) {
						throw e;
					} catch (GenericException e) {
						return new WebSocketGenericResponse(trackingId, null, e);
					}
				default:
					// A ParseException is not caught by the outer catch, so it leaves as is, with
					// a null cause.
					throw new ParseException("Unbekannter Nachrichtentyp " + json.getString("type"), null);
			}
		} catch (JSONException | IllegalArgumentException | GenericFormatException e) {
			throw new ParseException("Ungültige Nachricht: " + e.getMessage(), e);
		}
	}
}
