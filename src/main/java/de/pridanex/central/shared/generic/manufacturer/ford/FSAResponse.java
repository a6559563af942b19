/*
 * Answer about field service actions: a list of campaign number and text pairs plus an optional
 * error code and message. parse builds it from JSON and toJSON writes it back. isError is true
 * when either error field is set.
 */
package de.pridanex.central.shared.generic.manufacturer.ford;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The central server's answer to a GOASIS request: the field service actions of the vehicle or an
 * error (errorCode, errorMessage).
 */
public class FSAResponse {

	/** One field service action (campaign). */
	public static class FSA {

		private final String campNbr;
		private final String campMsgText;

		public FSA(String campNbr, String campMsgText) {
			this.campNbr = campNbr;
			this.campMsgText = campMsgText;
		}

		public String getCampNbr() {
			return campNbr;
		}

		public String getCampMsgText() {
			return campMsgText;
		}
	}

	private String errorCode;
	private String errorMessage;
	private final List<FSA> fsaList = new ArrayList<>();

	public static FSAResponse parse(JSONObject json) {
		FSAResponse response = new FSAResponse();
		// errorCode may be a number or a string in the JSON, so it is read with get and turned
		// into text; a JSON null counts as absent.
		response.errorCode = json.has("errorCode") && !json.isNull("errorCode") ? json.get("errorCode").toString() : null;
		response.errorMessage = json.optString("errorMessage", null);
		JSONArray list = json.optJSONArray("fsaList");
		// A missing fsaList gives an empty list, and a missing campNbr or campMsgText becomes an
		// empty string through optString.
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject fsa = list.getJSONObject(i);
			response.fsaList.add(new FSA(fsa.optString("campNbr"), fsa.optString("campMsgText")));
		}
		return response;
	}

	public JSONObject toJSON() {
		JSONArray list = new JSONArray();
		for (FSA fsa : fsaList) {
			list.put(new JSONObject().put("campNbr", fsa.getCampNbr()).put("campMsgText", fsa.getCampMsgText()));
		}
		JSONObject json = new JSONObject().put("fsaList", list);
		// The error fields are written only when one of them is set.
		if (isError()) {
			json.put("errorCode", errorCode).put("errorMessage", errorMessage);
		}
		return json;
	}

	public boolean isError() {
		return errorCode != null || errorMessage != null;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public List<FSA> getFsaList() {
		return fsaList;
	}
}
