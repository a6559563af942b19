/*
 * Dispatches generic requests by target name to registered GenericServlet receivers and turns
 * their result into a GenericResponse. Registration and dispatch share one concurrent map, so they
 * can run on different threads without locking.
 */
package de.pridanex.core.generic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.lanvotix.generic.GenericServletResponse;
import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.comm.endpoint.ServiceException;

/**
 * Hält die Empfänger generischer Anfragen nach Namen und stellt ihnen die Anfragen zu.
 */
public class GenericMessageReceiverContext {

	private final Map<String, GenericServlet> receivers = new ConcurrentHashMap<>();

	/**
	 * A receiver registered under an existing name replaces the previous one; a null name or
	 * receiver throws NullPointerException.
	 */
	public void setGenericServerMessageReceiver(String name, GenericServlet receiver) {

		receivers.put(name, receiver);
	}

	public void removeGenericServerMessageReceiver(String name) {

		receivers.remove(name);
	}

	/**
	 * Ruft die Methode der Anfrage beim unter ihrem Ziel registrierten Empfänger auf. Dessen
	 * GenericException kommt als Ursache der ServiceException zurück.
	 */
	public GenericResponse fireGenericServerMessage(ClientSession clientSession, LoginSession loginSession, GenericRequest request) throws ServiceException {

		GenericServlet receiver = receivers.get(request.getTarget());
		// An unknown target fails as ServiceException before any receiver is called.
		if (receiver == null) {
			throw new ServiceException("Kein Empfänger für das Ziel " + request.getTarget() + " registriert");
		}
		try {
			GenericServletResponse response = receiver.genericServletRequest(request.getMethod(), new GenericServletParameter(request.getParams(), clientSession, loginSession));
			// A null response, or one whose toJSON is null, yields GenericResponse.EMPTY_RESPONSE
			// rather than null.
			JSONObject data = response != null ? response.toJSON() : null;
			return data != null ? new GenericResponse(data) : GenericResponse.EMPTY_RESPONSE;
		} catch (GenericException e) {
			// Only GenericException is translated; runtime exceptions from the receiver pass
			// through unchanged.
			throw new ServiceException(e.getMessage(), e);
		}
	}
}
