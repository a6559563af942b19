/*
 * Immutable holder that hands a generic request's JSON parameters and the sender's client and
 * login sessions to a GenericServlet.
 */
package de.pridanex.core.generic;

import org.json.JSONObject;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;

/**
 * Parameter einer Anfrage an ein GenericServlet samt den Sitzungen des Absenders (null, wenn keine).
 */
public class GenericServletParameter {

	private final JSONObject requestParameter;
	private final ClientSession clientSession;
	private final LoginSession loginSession;

	/**
	 * Keeps the passed references without copying them, so changes to the JSONObject stay visible
	 * through getRequestParameter.
	 */
	public GenericServletParameter(JSONObject requestParameter, ClientSession clientSession, LoginSession loginSession) {

		this.requestParameter = requestParameter;
		this.clientSession = clientSession;
		this.loginSession = loginSession;
	}

	public JSONObject getRequestParameter() {

		return requestParameter;
	}

	public ClientSession getClientSession() {

		return clientSession;
	}

	public LoginSession getLoginSession() {

		return loginSession;
	}
}
