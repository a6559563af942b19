/*
 * Holds one call of a method on a target, with JSON params and two optional times, and converts it
 * to and from JSON. build fills params and stamps the document time with now. parseFrom(String)
 * parses the text and passes the object to parseFrom(JSONObject), and each turns a format or time
 * error into a GenericFormatException. toJSON writes the times as ISO offset date-times, which
 * parseFrom reads back. Target and method are fixed, while params and times can be replaced after
 * construction.
 */
package de.lanvotix.generic;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

import org.json.JSONException;
import org.json.JSONObject;

import de.lanvotix.ErrorCode;

/**
 * Anfrage an eine Zielmethode eines Empfängers; als JSON
 * {"target", "method", "params", "document-time", "send-time"} (Zeiten ISO-8601 mit Offset).
 */
public class GenericRequest {

	private final String target;
	private final String method;
	/**
	 * Starts as an empty object so that put works right after the constructor; setParams may
	 * replace it with any object, null included.
	 */
	private JSONObject params = new JSONObject();
	private ZonedDateTime documentTime;
	private ZonedDateTime sendTime;

	public GenericRequest(String target, String method) {

		this.target = target;
		this.method = method;
	}

	/** Anfrage mit Parametern, deren Dokumentzeit der Zeitpunkt der Erstellung ist */
	public static GenericRequest build(String module, String method, JSONObject params) {

		GenericRequest request = new GenericRequest(module, method);
		request.setParams(params);
		// Only the document time is set; the send time stays null.
		request.setDocumentTime(ZonedDateTime.now());
		return request;
	}

	public static GenericRequest parseFrom(String data) throws GenericFormatException {

		try {
			return parseFrom(new JSONObject(data));
		} catch (JSONException e) {
			throw new GenericFormatException("Ungültige Anfrage: " + e.getMessage(), e);
		}
	}

	public static GenericRequest parseFrom(JSONObject json) throws GenericFormatException {

		try {
			GenericRequest request = new GenericRequest(json.getString("target"), json.getString("method"));
			// A missing params key, or a value that is not an object, becomes an empty object
			// instead of an error.
			request.setParams(json.optJSONObject("params", new JSONObject()));
			// isNull is true both for an absent key and for JSON null, so either one yields a null
			// time. A text ZonedDateTime.parse cannot read raises DateTimeParseException, which is
			// turned into GenericFormatException below.
			request.setDocumentTime(json.isNull("document-time") ? null : ZonedDateTime.parse(json.getString("document-time")));
			request.setSendTime(json.isNull("send-time") ? null : ZonedDateTime.parse(json.getString("send-time")));
			return request;
		} catch (JSONException | DateTimeParseException e) {
			throw new GenericFormatException("Ungültige Anfrage: " + e.getMessage(), e);
		}
	}

	/**
	 * Throws PARAMETER_MISSING with the key as the message when params is null, the key is absent,
	 * or its value is JSON null.
	 */
	public static void requireParameterNonNull(JSONObject params, String key) throws GenericException {

		if (params == null || params.isNull(key)) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, key);
		}
	}

	/**
	 * Adds to the current params object and returns this for chaining, so params must be non-null.
	 */
	public GenericRequest put(String key, Object value) {

		params.put(key, value);
		return this;
	}

	public String getTarget() {

		return target;
	}

	public String getMethod() {

		return method;
	}

	public JSONObject getParams() {

		return params;
	}

	public void setParams(JSONObject params) {

		this.params = params;
	}

	public ZonedDateTime getDocumentTime() {

		return documentTime;
	}

	public void setDocumentTime(ZonedDateTime documentTime) {

		this.documentTime = documentTime;
	}

	public void setSendTime(ZonedDateTime sendTime) {

		this.sendTime = sendTime;
	}

	public JSONObject toJSON() {

		JSONObject json = new JSONObject();
		json.put("target", target);
		json.put("method", method);
		json.put("params", params);
		// A null time drops the key, which parseFrom reads back as null.
		json.put("document-time", documentTime != null ? DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(documentTime) : null);
		json.put("send-time", sendTime != null ? DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(sendTime) : null);
		return json;
	}

	@Override
	public String toString() {

		return toJSON().toString();
	}
}
