package de.fernausoft.commons;

import org.json.JSONObject;

/**
 * Stand-in for the commons library's JSON helpers, which no registry serves: only the members the
 * server calls.
 */
public class JSONUtils {

	/**
	 * Puts the value, or JSON null when it is null (JSONObject.put would drop the key).
	 */
	public static void putValueOrNull(JSONObject json, String key, Object value) {

		json.put(key, value == null ? JSONObject.NULL : value);
	}

	/** The value, or null when the key is missing or JSON null. */
	public static String getStringOrNull(JSONObject json, String key) {

		return json.isNull(key) ? null : json.get(key).toString();
	}

	public static String getStringOrDefault(JSONObject json, String key, String defaultValue) {

		return json.isNull(key) ? defaultValue : json.get(key).toString();
	}

	public static boolean getBooleanOrDefault(JSONObject json, String key, boolean defaultValue) {

		return json.isNull(key) ? defaultValue : json.getBoolean(key);
	}

	public static int getIntOrDefault(JSONObject json, String key, int defaultValue) {

		return json.isNull(key) ? defaultValue : json.getInt(key);
	}

	public static Integer getIntegerOrNull(JSONObject json, String key) {

		return json.isNull(key) ? null : json.getInt(key);
	}

	public static Boolean getBooleanOrNull(JSONObject json, String key) {

		return json.isNull(key) ? null : json.getBoolean(key);
	}

	public static Double getDoubleOrNull(JSONObject json, String key) {

		return json.isNull(key) ? null : json.getDouble(key);
	}

	public static Long getLongOrNull(JSONObject json, String key) {

		return json.isNull(key) ? null : json.getLong(key);
	}

	public static org.json.JSONArray getJSONArrayOrNull(JSONObject json, String key) {

		return json.isNull(key) ? null : json.getJSONArray(key);
	}

	/** Throws when the key is missing. */
	public static void requireParameter(JSONObject json, String key) throws org.json.JSONException {

		if (!json.has(key)) {
			throw new org.json.JSONException("Parameter '" + key + "' fehlt");
		}
	}

	/** Throws when the key is missing or JSON null. */
	public static void requireParameterNonNull(JSONObject json, String key) throws org.json.JSONException {

		if (json.isNull(key)) {
			throw new org.json.JSONException("Parameter '" + key + "' fehlt");
		}
	}

	/** Throws when one of the keys is missing or JSON null. */
	public static void requireParametersNonNull(JSONObject json, String... keys) throws org.json.JSONException {

		for (String key : keys) {
			requireParameterNonNull(json, key);
		}
	}
}
