package de.lanvotix.generic;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Antwort auf eine GenericRequest; als JSON {"response": {...}} oder als Fehler {"error": {"message", "code"}}.
 */
public class GenericResponse {

	/** Antwort ohne Inhalt (wird per Identität verglichen) */
	public static final GenericResponse EMPTY_RESPONSE = new GenericResponse(null);

	private final JSONObject response;

	public GenericResponse(JSONObject response) {

		this.response = response;
	}

	public JSONObject getResponse() {

		return response;
	}

	public JSONObject toJSON() {

		return new JSONObject().put("response", response);
	}

	/** Liest eine Antwort; eine Fehlerantwort wird als deren GenericException geworfen */
	public static GenericResponse parseFrom(String data) throws GenericException {

		try {
			return parseFrom(new JSONObject(data));
		} catch (JSONException e) {
			throw new GenericFormatException("Ungültige Antwort: " + e.getMessage(), e);
		}
	}

	public static GenericResponse parseFrom(JSONObject json) throws GenericException {

		try {
			if (json.has("error")) {
				throw GenericException.fromJSON(json.getJSONObject("error"));
			}
			return json.isNull("response") ? EMPTY_RESPONSE : new GenericResponse(json.getJSONObject("response"));
		} catch (JSONException e) {
			throw new GenericFormatException("Ungültige Antwort: " + e.getMessage(), e);
		}
	}
}
