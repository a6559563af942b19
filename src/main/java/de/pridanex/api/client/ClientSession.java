package de.pridanex.api.client;

import java.util.List;

import de.lanvotix.generic.GenericException;

/**
 * Sitzung eines verbundenen Clients.
 */
public interface ClientSession {

	List<LoginSession> getLoginSessions();

	/** Kennung des Clients für Protokolle */
	String getLogIdent();

	/**
	 * Zeigt dem Client eine Nachricht an (type z.B. "info", "error"; timeout in ms, negativ = bis zur Bestätigung).
	 */
	void sendMessageNotification(String sender, String type, String title, String text, long timeout, boolean closeable, boolean modal) throws GenericException;
}
