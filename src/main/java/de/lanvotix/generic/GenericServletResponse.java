package de.lanvotix.generic;

import org.json.JSONObject;

/**
 * Ergebnis eines GenericServlet-Aufrufs.
 */
public interface GenericServletResponse {

	/** Ergebnis ohne Inhalt */
	GenericServletResponse VOID = () -> null;

	/** Inhalt der Antwort, null wenn keiner */
	JSONObject toJSON();
}
