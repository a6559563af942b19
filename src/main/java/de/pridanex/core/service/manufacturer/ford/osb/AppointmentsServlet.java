/*
 * Serves Ford online service booking appointment requests over HTTP. Each handler first resolves
 * the calling dealer's company configuration from the SiteCode header, and a failure there gives a
 * 404 JSON error. GET passes the query parameters to the DMS booking function and reads the result
 * file it leaves in the temporary directory. It stores a trace copy of that file and returns the
 * file unchanged as JSON. POST and DELETE validate the headers and then answer 501.
 */
package de.pridanex.core.service.manufacturer.ford.osb;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.fernausoft.commons.Utils;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.kfz3000plus.shared.db.file.DatabaseFileException;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.db.file.metadata.Metadata;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class AppointmentsServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(AppointmentsServlet.class);

	/**
	 * PATH1 matches the bare collection, and PATH2 also covers anything below it.
	 */
	public static final String SERVLET_PATH1 = "/services/439/appointments";
	public static final String SERVLET_PATH2 = "/services/439/appointments/*";
	private static final long serialVersionUID = 3684187265958553683L;

	private OSBContext osbContext;

	public AppointmentsServlet(OSBContext osbContext) {
		this.osbContext = osbContext;
	}

	@Override
	protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		// fordRequest is final and assigned only in the try, so each catch must return before it
		// is used.
		final FordRequest fordRequest;
		try {
			fordRequest = preProcessRequest(req);
		} catch (final OSBException e) {
			logger.error("Fehler bei der Ermittlung der Ziel-Konfiguration", e);
			sendJSONResponse(resp, 404, e.getLocalizedMessage());
			return;
		}
		final DatabaseFileServer dbFileServer = osbContext.getFordService().getServiceFileServer();
		final CompanyConfiguration companyConfiguration = fordRequest.getCompanyConfiguration();
		logger.debug(String.format("[Firma:%d, HändlerNummer:%s] Anfrage Terminliste. Remote-Addr: %s", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber(), fordRequest.getForwardedFor()));

		final String appointmentType = req.getParameter("appointmentType");
		final String startDateTime = req.getParameter("startDateTime");
		final String endDateTime = req.getParameter("endDateTime");
		final String options = req.getParameter("options");
		
		// Absent parameters become empty fields, so there are always four fields and three
		// separators. Example: appointmentType=A, no startDateTime, endDateTime=E and no options
		// give "A||E|".
		final String data = String.join( 
				"|",
				(appointmentType == null) ? "" : appointmentType,
				(startDateTime == null) ? "" : startDateTime,
				(endDateTime == null) ? "" : endDateTime,
				(options == null) ? "" : options);

		/*
		 * Direkt-Request
		 */
		String fileName = null;
		Path file = null;
		try {
			// The DMS returns only a file name, which is resolved against the temporary directory.
			fileName = this.cobolCall("getAvailability", companyConfiguration.getFirma().getFirmenNr(), data);
			file = osbContext.getFordService().getServerContext().getDmsEngine().getTmpPath().resolve(fileName);
		} catch (final CobolRuntimeException e) {
			logger.error(String.format("[Firma:%d, HändlerNummer:%s] Fehler während der Verarbeitung der Anfrage im DMS", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()), e);
			// A DMS failure is reported as 501 with the exception message as the description.
			sendJSONResponse(resp, 501, e.getLocalizedMessage());
			return;
		}

		// Reaching this point means the DMS call succeeded but left no file, which is also
		// answered with 501.
		if (!Files.exists(file)) {
			logger.error(String.format("[Firma:%d, HändlerNummer:%s] Das DMS lieferte keine Resultat-Datei im TMP-ORdner", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()));
			sendJSONResponse(resp, 501, "Keine Daten vom DMS erhalten");
			return;
		}

		try {
			// Archives the raw result as an outgoing Ford trace file for interface 0439.
			dbFileServer.createDatabaseFileBuilder()
					.from(file)
					.setName("getAvailabilityResponse.json")
					.setCompanyCode(companyConfiguration.getFirma().getFirmenNr())
					.setMediaType("application/json")
					.withMetadata(dbFileServer.createMetadataBuilder()
						.setDirection(Metadata.Direction.Outgoing)
						.setInterface(Interface.ID0439)
						.setBrand(Brand.FORD)
						.isTraceFile()
						.build())
					.build();
		} catch (DatabaseFileException e) {
			// Ein Fehler bei der Ablage in der DB ist nicht als Fehler zu werten
			logger.error("Fehler bei der Speicherung der Daten in der DB", e);
		}

		// The DMS file is decoded as IBM850 and sent with status 200 without parsing or
		// validation.
		String result = Utils.readFileContentAsString(file.toFile(), Charset.forName("IBM850"));
		sendResponse(resp, 200, "application/json", result);
	}

	@Override
	protected void doDelete(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		final FordRequest fordRequest;
		try {
			// Headers are validated before the 501 answer, so a request with an unknown site code
			// or a missing header still gets 404.
			fordRequest = preProcessRequest(req);
		} catch (final OSBException e) {
			logger.error("Fehler bei der Ermittlung der Ziel-Konfiguration", e);
			sendJSONResponse(resp, 404, e.getLocalizedMessage());
			return;
		}

		// TODO Implementieren
		sendJSONResponse(resp, 501, "Funktion doDelete noch nicht implementiert");		
	}
	
	@Override
	protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		final FordRequest fordRequest;
		try {
			fordRequest = preProcessRequest(req);
		} catch (final OSBException e) {
			logger.error("Fehler bei der Ermittlung der Ziel-Konfiguration", e);
			sendJSONResponse(resp, 404, e.getLocalizedMessage());
			return;
		}

		// TODO Implementieren
		sendJSONResponse(resp, 501, "Funktion doPost noch nicht implementiert");
	}

	/**
	 * Ruft die Online-Service-Booking-Funktion im DMS auf.
	 * @param aktion Aktion
	 * @param firma Firmennummer
	 * @param data Daten
	 * @return Dateiname im TMP-Ordner
	 * @throws CobolRuntimeException Fehler im DMS
	 */
	protected String cobolCall(String aktion, int firma, String data) throws CobolRuntimeException {
		// Protected, so a subclass can replace the DMS call. The return value is the name of the
		// result file in the temporary directory.
		return osbContext.getFordService().getServerContext().getDmsEngine().getDmsDAO().fordOnlineServiceBooking(aktion, firma, data);
	}

	/**
	 * Sendet eine JSON-Antwort mit Status Code und Beschreibung.
	 * @param resp Response
	 * @param statusCode Status Code
	 * @param description Beschreibung
	 * @throws IOException Fehler bei der Ausgabe
	 */
	private void sendJSONResponse(final HttpServletResponse resp, final int statusCode, final String description) throws IOException {
		// The body has the shape {"code":501,"description":"..."}, where code repeats the HTTP
		// status.
		final JSONObject errorResponse = new JSONObject();
		errorResponse.put("code", statusCode);
		errorResponse.put("description", description);

		sendResponse(resp, statusCode, "application/json", errorResponse.toString());
	}

	/**
	 * Sendet eine Antwort an den Client.
	 * @param resp Response
	 * @param statusCode Status Code
	 * @param contentType Content Type
	 * @param content Inhalt
	 * @throws IOException Fehler bei der Ausgabe
	 */
	private void sendResponse(final HttpServletResponse resp, final int statusCode, final String contentType, final String content) throws IOException {
		// Content type and status are set before the writer is obtained and written.
		resp.setContentType(contentType);
		resp.setStatus(statusCode);

		// try-with-resources closes the writer after the single write, which ends the response
		// body.
		try (Writer out = resp.getWriter();) {
			out.write(content);
		}
	}
	
	/**
	 * Ermittelt anhand des HTTP-Headers "SiteCode" die passende Firmen-Konfiguration.
	 * @param request {@link HttpServletRequest}
	 * @return Request mit Konfiguration, Tracking-Id und X-Forwarded-For
	 * @throws OSBException Wenn ein benötigter HTTP-Header fehlt oder keine Konfiguration passt
	 */
	private FordRequest preProcessRequest(HttpServletRequest request) throws OSBException {
		String siteCode = request.getHeader("SiteCode");
		String fordTrackingId = request.getHeader("FordTrackingId");
		String xFordwardedFor = request.getHeader("X-Forwarded-For");

		// The headers are checked in this order, and only the first missing one is reported.
		if (siteCode == null) {
			throw new OSBException("HTTP-Header 'SiteCode' nicht gefunden");
		} else if (fordTrackingId == null) {
			throw new OSBException("HTTP-Header 'FordTrackingId' nicht gefunden");
		} else if (xFordwardedFor == null) {
			throw new OSBException("HTTP-Header 'X-Forwarded-For' nicht gefunden");
		}
		
		// Site codes are compared ignoring case, and the first matching configuration wins.
		// Without a match, the exception below makes each handler answer 404.
		for (CompanyConfiguration config : osbContext.getFordService().getCompanyConfigurations()) {
			if (siteCode.equalsIgnoreCase(config.getSiteCode())) {
				return new FordRequest(config, fordTrackingId, xFordwardedFor);
			}
		}
		
		throw new OSBException("SiteCode " + siteCode + " passt zu keinen lokalen Einstellungen");
	}
}
