/*
 * Answers a GET by running one mirror update, chosen by the type parameter, on the injected engine
 * and replies with the plain text OK. A missing or unknown type gets 400. An EngineException from
 * the update is logged and returned as 500 with its message.
 */
package de.pridanex.core.db.dmsmirror;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import de.pridanex.core.engine.EngineException;

/**
 * /core/dmsmirror?type=customers|prospects|contacts|vehicles|salutations|invoices|delp[&exportOnly=true][&fullExport=true]:
 * runs the update of one data type for all companies; exportOnly only lets the DMS write its export files.
 */
public class DMSMirrorEngineServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(DMSMirrorEngineServlet.class);

	/**
	 * Left out of the servlet's serialized form.
	 */
	private final transient DMSMirrorEngine engine;

	public DMSMirrorEngineServlet(DMSMirrorEngine engine) {

		this.engine = engine;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {

		// String.valueOf turns a missing parameter into the text "null", so the switch never gets
		// null (which would throw NullPointerException) and the request falls to the default case.
		String type = String.valueOf(req.getParameter("type"));
		// parseBoolean gives true only for "true" in any letter case; a missing or other value
		// gives false.
		boolean exportOnly = Boolean.parseBoolean(req.getParameter("exportOnly"));
		boolean fullExport = Boolean.parseBoolean(req.getParameter("fullExport"));
		try {
			switch (type) {
				case "customers": engine.updateCustomers(exportOnly, fullExport); break;
				case "prospects": engine.updateProspects(exportOnly, fullExport); break;
				case "contacts": engine.updateContacts(exportOnly, fullExport); break;
				case "vehicles": engine.updateVehicles(exportOnly, fullExport); break;
				case "salutations": engine.updateSalutations(exportOnly, fullExport); break;
				case "invoices": engine.updateInvoices(exportOnly, fullExport); break;
				case "delp": engine.updateDELP(exportOnly, fullExport); break;
				default:
					resp.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unbekannter Datentyp: " + type);
					return;
			}
			// Reached only when the chosen update returned normally; the default case returns and
			// an EngineException jumps to the catch.
			resp.setContentType("text/plain;charset=UTF-8");
			resp.getWriter().write("OK");
		} catch (EngineException e) {
			logger.error("Aktualisierung der Mirror-Daten (" + type + ") fehlgeschlagen", e);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
		}
	}
}
