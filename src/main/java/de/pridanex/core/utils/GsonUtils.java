/*
 * Each typed reader goes through get, which treats an absent key and a JSON null alike: it returns
 * null for an optional field and throws GsonParameterException for a mandatory one. The readers
 * then convert with Gson's getAs methods, which may throw their own exceptions when the value has
 * the wrong type. The primitive readers always treat the field as mandatory, since null has no
 * primitive form.
 */
package de.pridanex.core.utils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Typed reads of JSON object members; a missing or null member is null, or an error where it is mandatory.
 */
public class GsonUtils {

	public enum FieldCharakteristic {
		/** missing or null allowed */
		NULL,
		/** must be present */
		MANDATORY
	}

	private static JsonElement get(JsonObject o, String key, FieldCharakteristic fc) {

		JsonElement e = o.get(key);
		// isJsonNull covers an explicit null such as {"a":null}, which o.get returns as a JsonNull
		// object rather than null.
		if (e == null || e.isJsonNull()) {
			if (fc == FieldCharakteristic.MANDATORY) {
				throw new GsonParameterException("Pflichtfeld fehlt: " + key);
			}
			return null;
		}
		return e;
	}

	public static String getString(JsonObject o, String key, FieldCharakteristic fc) {

		JsonElement e = get(o, key, fc);
		return e == null ? null : e.getAsString();
	}

	public static Integer getInteger(JsonObject o, String key, FieldCharakteristic fc) {

		JsonElement e = get(o, key, fc);
		return e == null ? null : e.getAsInt();
	}

	public static int getIntegerPrimitive(JsonObject o, String key) {

		return get(o, key, FieldCharakteristic.MANDATORY).getAsInt();
	}

	public static short getShortPrimitive(JsonObject o, String key) {

		return get(o, key, FieldCharakteristic.MANDATORY).getAsShort();
	}

	public static boolean getBooleanPrimitive(JsonObject o, String key) {

		return get(o, key, FieldCharakteristic.MANDATORY).getAsBoolean();
	}

	public static boolean getBoolean(JsonObject o, String key, boolean defaultValue) {

		// Always optional, so a missing or null field gives defaultValue instead of throwing.
		JsonElement e = get(o, key, FieldCharakteristic.NULL);
		return e == null ? defaultValue : e.getAsBoolean();
	}

	public static BigDecimal getBigDecimal(JsonObject o, String key, FieldCharakteristic fc) {

		JsonElement e = get(o, key, fc);
		return e == null ? null : e.getAsBigDecimal();
	}

	public static Character getCharacter(JsonObject o, String key, FieldCharakteristic fc) {

		String s = getString(o, key, fc);
		// An empty string counts as missing, so a mandatory character field rejects "" as well as
		// an absent key.
		if (s == null || s.isEmpty()) {
			if (fc == FieldCharakteristic.MANDATORY) {
				throw new GsonParameterException("Pflichtfeld fehlt: " + key);
			}
			return null;
		}
		// Only the first character is kept; "AB" gives 'A'.
		return s.charAt(0);
	}

	public static LocalDateTime getLocalDateTime(JsonObject o, String key, DateTimeFormatter formatter, FieldCharakteristic fc) {

		String s = getString(o, key, fc);
		// Parsed with the caller's formatter; a value that does not match throws
		// DateTimeParseException, not GsonParameterException.
		return s == null ? null : LocalDateTime.parse(s, formatter);
	}
}
