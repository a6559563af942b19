/*
 * GenericServletResponse that is itself a JSONObject, built directly or through a fluent Builder.
 */
package de.pridanex.core.generic;

import org.json.JSONObject;

import de.lanvotix.generic.GenericServletResponse;

/**
 * Ergebnis eines GenericServlet-Aufrufs als JSON-Objekt.
 */
public class JSONMethodResponse extends JSONObject implements GenericServletResponse {

	public JSONMethodResponse() {

	}

	public JSONMethodResponse(JSONObject data) {

		// Copies only the top-level entries; nested values stay shared with data.
		for (String key : data.keySet()) {
			put(key, data.get(key));
		}
	}

	public static Builder newBuilder() {

		return new Builder();
	}

	@Override
	public JSONObject toJSON() {

		// Returns this instance, so later puts change the JSON already handed out.
		return this;
	}

	public static class Builder {

		private final JSONMethodResponse response = new JSONMethodResponse();

		public Builder put(String key, Object value) {

			response.put(key, value);
			return this;
		}

		public JSONMethodResponse build() {

			return response;
		}
	}
}
