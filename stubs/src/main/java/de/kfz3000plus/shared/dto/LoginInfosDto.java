package de.kfz3000plus.shared.dto;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the shared library's login information (kfz3000plus shared), which no registry serves:
 * the DMS session data returned by a DMS login.
 */
public class LoginInfosDto {

	/** State of the last night routine of a company */
	public enum NachtroutineState {
		Ok, Warning, Error
	}

	private final JSONObject dmsSession;

	private LoginInfosDto(JSONObject dmsSession) {

		this.dmsSession = dmsSession;
	}

	public static LoginInfosDto parseDMSSession(String dmsSession) throws JSONException {

		return new LoginInfosDto(new JSONObject(dmsSession));
	}
}
