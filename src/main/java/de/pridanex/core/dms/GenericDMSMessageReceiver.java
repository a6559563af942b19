/*
 * Receives night routine messages from the DMS through a generic servlet dispatch and tracks
 * per-company run status in an NRStatusContext. That context is stored as a serialized file in the
 * core work path. genericServletRequest routes three method names: release resets a company's
 * stored state through the DAO, while start and end messages change the context under the instance
 * lock. A start for company 0 opens the general run, and starts for other companies need that
 * earlier general start, may arrive once per company, and are rejected while users are logged in.
 * End messages close the open company session or the general record, and each accepted start or
 * end writes the context back to the file.
 */
package de.pridanex.core.dms;

import de.pridanex.api.client.ApplicationSession;
import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.mail.MailServer;
import de.pridanex.api.mail.SpecialRecipient;
import de.pridanex.core.ServerContext;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.generic.JSONMethodResponse;
import de.pridanex.core.utils.OpenFile;
import de.pridanex.core.utils.Utils;
import de.pridanex.shared.security.DMSUser;
import de.fernausoft.commons.JSONUtils;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.kfz3000plus.shared.communication.generic.server.dms.DMSServiceConstants;
import de.kfz3000plus.shared.dto.EmployeeDto;
import de.kfz3000plus.shared.dto.LoginInfosDto;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateful handler: one instance holds the in-memory status context and its backing file. Start
 * and end are synchronized on this instance, so they never interleave; release does not touch the
 * context.
 */
public class GenericDMSMessageReceiver implements GenericServlet, DMSServiceConstants {
	/** Logger */
	private static Logger logger = Logger.getLogger(GenericDMSMessageReceiver.class);

	/** NR-Logger */
	private static Logger nachtroutineLog = Logger.getLogger("Nachtroutine");
	
	/** Das DMS */
	private DMSEngine dmsEngine;
	
	/** Macht den Serverkontext im DMS verfügbar */
	private ServerContext serverContext;
	
	/** Status der Nachtroutine */
	private NRStatusContext statusContext = null;
	
	/** Temp-Data file */
	private File dataFile = null;
	
	/**
	 * The constructor loads any persisted status before requests arrive. Afterwards statusContext
	 * is never null, which the start and end handlers rely on without checks.
	 */
	public GenericDMSMessageReceiver(DMSEngine dmsEngine) {
		this.dmsEngine = dmsEngine;
		this.serverContext = dmsEngine.getServerContext();
		// The fixed file name lets a restarted server pick up the status left by the previous
		// process.
		this.dataFile = new File(serverContext.getServerProperties().getCoreWorkPath(), "status-nachtroutine-context.obj");
		
		loadTempData();
	}

	@Override
	public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {

		JSONObject params = parameter.getRequestParameter();

		ClientSession clientSession = parameter.getClientSession();
		LoginSession loginSession = parameter.getLoginSession();
		
		// Dispatch is by exact method name; any other name falls through to the NO_SUCH_METHOD
		// exception below.
		switch (method) {
			case "releaseNachtroutine":
				return releaseNachtroutine(clientSession, loginSession, params);
			case "startNachtroutine":
				return startNachtroutine(clientSession, loginSession, params);
			case "endeNachtroutine":
				return endeNachtroutine(clientSession, loginSession, params);
		}

		throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);
	}

	/**
	 * Nachtroutine freigeben (Internal: zurücksetzen)
	 */
	private GenericServletResponse releaseNachtroutine(ClientSession clientSession, LoginSession loginSession, JSONObject params) {
		
		DMSUser dmsUser = ((DMSUser) loginSession.getUser());
		// The cast requires the login's user to be a DMSUser. The DAO returns the state before the
		// reset, and it is used here only to choose the log message.
		LoginInfosDto.NachtroutineState previousState = dmsEngine.getDmsDAO().releaseNachtroutine(dmsUser.getFirma());
		
		if (previousState == LoginInfosDto.NachtroutineState.Warning) {
			logger.info("Der Benutzer " + dmsUser + " hat die Warnung der Nachtroutine bestätigt");
		} else
		if (previousState == LoginInfosDto.NachtroutineState.Error) {
			logger.warn("Der Benutzer " + dmsUser + " hat den Fehler der Nachtroutine bestätigt");
		} else {
			logger.info("Der Benutzer " + dmsUser + " hat den Status der Nachtroutine zurückgesetzt. Dieser war jedoch bereits neutral.");
		}

		return GenericServletResponse.VOID;
		
	}

	/**
	 * Nachtroutine ist gestartet
	 */
	private synchronized GenericServletResponse startNachtroutine(ClientSession requestClientSession,
			LoginSession requestLoginSession, JSONObject params) throws GenericException {

		// Firma 0 meldet den Start der generellen Nachtverarbeitung und setzt den Kontext zurück.
		// Start-Meldungen mit Firma != 0 setzen eine vorherige Meldung mit Firma 0 voraus und
		// dürfen je Firma nur einmal eintreffen.

		try {
			// Only the presence of "firma" is checked here; a missing key is reported as
			// PARAMETER_MISSING.
			JSONUtils.requireParameter(params, "firma");
		} catch (JSONException e) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "firma");
		}
		int firma = JSONUtils.getIntOrDefault(params, "firma", 0);

		// Only the first matching branch runs. Example: after start 0 and start 5, a second start
		// 5 throws at the duplicate check. After start 0 and start 5, a start 7 with no end for 5
		// instead closes 5 as failed and continues. A start 0 on a non-empty context clears
		// everything, so the later checks are skipped for it.
		if (firma == 0 && !statusContext.isStatusMapEmpty()) {
			
			nachtroutineLog.error("Eine Start-Meldung der Firma 0 ging ein obwohl die Map nicht leer ist. Hier muss ein Fehler vorliegen");
			nachtroutineLog.warn("Die Status-Map wird geleert");

			// Deletes the file and empties the context before the new general record is created
			// below.
			clearNRData();
			
		} else
		if (firma != 0 && statusContext.isStatusMapEmpty()) {
			
			nachtroutineLog.error("Eine Start-Meldung der Firma " + firma + " ging ein, aber es wurde noch keine Meldung mit der "
					+ "Firma 0 abgegeben. Hier muss ein Fehler vorliegen");
			
			throw new GenericException("Meldung einer Firma ohne vorherige globale Start-Meldung");
			
		} else
		if (statusContext.containsEntryForCompany(firma)) {
			
			nachtroutineLog.error("Start zu Firma " + firma + " ging ein, wobwohl diese laut lokaler Information bereits als gestartet gemeldet wurde");
			throw new GenericException("Start-Meldung der Firma " + firma + " bereits bekannt");
			
		} else
		if (statusContext.getLastCompanyStatus() != null) {
			
			nachtroutineLog.warn("Eine Start-Meldung ging ein obwohl eine andere Session noch nicht beendet wurde");
			nachtroutineLog.warn("Erwartet: Close-Meldung von " + statusContext.getLastCompanyStatus().getFirma());
			nachtroutineLog.warn("Erhalten: Start-Meldung von " + firma);
			
			nachtroutineLog.warn("Schließe die vorherige Session mit einem Fehler ab");
			
			// The open session is marked ended and failed and then released, so the new company
			// can become the open session.
			statusContext.getLastCompanyStatus().setEnd(System.currentTimeMillis());
			statusContext.getLastCompanyStatus().setSuccess(false);
			statusContext.setLastCompanyStatus(null);

		}
		
		if (firma == 0) {
			
			nachtroutineLog.info("Das DMS meldet den Start der generellen Nachtverarbeitung");
			
			// The general record starts with permit true and success false. An end of 0 marks it
			// as not yet finished, and endeNachtroutine with firma 0 later fills it in.
			NRStatusData status = new NRStatusData(firma);
			status.setStart(System.currentTimeMillis());
			status.setEnd(0L);
			status.setPermit(true);
			status.setSuccess(false);
			
			statusContext.setStatus(firma, status);
			
			statusContext.setDirty(true);
			// The general record is persisted before the open-file scan runs.
			saveTempData();

			// Ohne aktive Logins noch offene Dateien im DMS-Datenverzeichnis protokollieren
			
			List<ClientSession> clientSessions = serverContext.getClientEngine().getClientSessions();
			
			// Open files are only listed when no client sessions exist. The result is a log
			// warning only, and a company 0 start is always answered with "OK".
			if (clientSessions.size() == 0) {

				List<OpenFile> openFiles = Utils.listOpenFiles(serverContext.getDmsEngine().getDmsDatenPath());
				if (openFiles.size() > 0) {
					
					StringBuilder buf = new StringBuilder();

					for (OpenFile of : openFiles) {
						buf.append("\t+ " + of.getOpenFile() + ", Modus:" + of.getOeffnungsmodus() + 
								", Sperren:" + of.getSperrungsanzahl() + ", Zugriff durch:" + of.getZugriffDurch()).append("\n");
					}
					
					nachtroutineLog.warn("Es gibt keine aktiven Logins, aber es sind noch Dateien offen die Probleme während der Nachtroutine verursachen können! Es folgt eine Liste der noch geöffneten Dateien\n" + buf.toString());
					
				}

			}

			JSONMethodResponse response = new JSONMethodResponse();
			response.put("result", "OK");

			return response;
			
		}
		
		nachtroutineLog.info("Das DMS beginnt mit der Nachtverarbeitung in Firma " + firma);
		
		// For a company start, every login of every client session is collected. The employee's
		// full name is used when present, otherwise the user name.
		List<ClientSession> clientSessions = serverContext.getClientEngine().getClientSessions();
		
		List<String> loggedUsers = new ArrayList<>();
		
		if (clientSessions.size() != 0) {

			StringBuilder bufLog = new StringBuilder();

			for (ClientSession clientSession : clientSessions) {

				bufLog.append("Client: " + clientSession.getLogIdent()).append("\n");

				for (LoginSession loginSession : clientSession.getLoginSessions()) {
					
					EmployeeDto mitarbeiter = loginSession.getMitarbeiter();

					bufLog.append("\tAnwender: ");
					
					if (mitarbeiter != null) {
						bufLog.append(mitarbeiter.getFullName());
						loggedUsers.add(mitarbeiter.getFullName());
					} else {
						bufLog.append(loginSession.getUser().getUserName());
						loggedUsers.add(loginSession.getUser().getUserName());
					}
					
					bufLog.append(" (").append(loginSession.getUser().getUserLogin()).append(")").append("\n");

					for (ApplicationSession applicationSession : loginSession.getApplicationSessions()) {
						bufLog.append("\t\t- ").append(applicationSession).append("\n");
					}

				}

			}
			
			nachtroutineLog.warn("Die Nachtroutine startet während noch aktive DMS-Sitzungen laufen. Der Start wird abgelehnt! Es folgt eine Liste aller aktiven Logins mit ihren geöffneten Applikationen\n" + bufLog.toString());
			

		}
		
		NRStatusData status = new NRStatusData(firma);
		// The record is stored before the outcome is known. A rejected start therefore still
		// counts as started for this company, and a repeated start for it fails the duplicate
		// check.
		statusContext.setStatus(firma, status);

		status.setStart(System.currentTimeMillis());
		
		JSONMethodResponse response = new JSONMethodResponse();
		
		// Only an accepted start becomes the open session (lastCompanyStatus), which the matching
		// end message must close. A rejected start is closed at once with permit false, and no
		// session stays open for it.
		if (loggedUsers.size() == 0) {
			
			statusContext.setLastCompanyStatus(status);
			
			status.setEnd(0L);
			status.setPermit(true);
			status.setSuccess(false);
			
			response.put("result", "OK");
			
		} else {
			
			status.setEnd(System.currentTimeMillis());
			status.setPermit(false);
			status.setLog("Angemeldete Benutzer: " + String.join(", ", loggedUsers));
			status.setSuccess(false);

			// The caller learns of the rejection through "REJECT" plus the list of users; the
			// record's log holds the same text.
			response.put("result", "REJECT");
			response.put("reason", "Angemeldete Benutzer: " + String.join(", ", loggedUsers));
			
			// Kunden über den abgelehnten Start benachrichtigen
			serverContext.getMailEngine().sendNotification(MailServer.NotificationType.Warning, SpecialRecipient.CUSTOMER, "Nachtroutine",
					String.format("Nachtroutine in Firma %d konnte nicht ausgeführt werden", Integer.valueOf(firma)),
					String.format("Die Nachtroutine in Firma %d konnte nicht starten!\nEs sind noch Benutzer angemeldet, die"
							+ " den Start der Nachtroutine verhindern.\n\nListe der noch angemeldeten Benutzer:\n- %s",
							Integer.valueOf(firma), String.join("\n- ", loggedUsers)));
			
		}
		
		// Accepted and rejected starts alike are written to the file.
		statusContext.setDirty(true);
		saveTempData();

		return response;
		
	}
	
	/**
	 * Nachtroutine ist beendet
	 */
	private synchronized GenericServletResponse endeNachtroutine(ClientSession clientSession, LoginSession loginSession, JSONObject params) throws GenericException {

		// An empty context means no start has arrived since the last clear, so there is nothing to
		// end.
		if (statusContext.isStatusMapEmpty()) {
			nachtroutineLog.error("Ende-Meldung ohne jeglichen vorherigen Start");
			throw new GenericException("Ende-Meldung ohne jeglichen vorherigen Start");
		}

		int firma = 0;
		boolean success = false;
		String log = null;
		
		try {
			JSONUtils.requireParameter(params, "firma");
			// getInt throws JSONException for a value that is not an int; that case is also
			// reported as a missing "firma".
			firma = params.getInt("firma");
		} catch (JSONException e) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "firma");
		}

		try {
			JSONUtils.requireParameter(params, "success");
			success = params.getBoolean("success");
			
			// The log text is read only for a failed run. A missing "log" falls back to a fixed
			// text, which is then trimmed.
			if (!success) {
				log = JSONUtils.getStringOrDefault(params, "log", "Unbekannt/Nicht angegeben").trim();
			}
		} catch (JSONException e) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "success");
		}

		NRStatusData currentCompanyStatus = null;
		
		if (firma == 0) {
			
			// Company 0 ends the general record kept in the map, not the open company session.
			currentCompanyStatus = statusContext.getStatus(0);
			
			if (success) {
				nachtroutineLog.info("Das DMS meldet den generellen Abschluss der Nachtverarbeitung");
			} else {
				nachtroutineLog.warn("Das DMS meldet den generellen Abschluss der Nachtverarbeitung mit dem Fehler: " + log);
				currentCompanyStatus.setLog(log);
			}
			
			// A company session still open when the general end arrives is closed as failed, as in
			// the start handler.
			if (statusContext.getLastCompanyStatus() != null) {

				nachtroutineLog.warn("Eine übergreifende Ende-Meldung ging ein, obwohl noch eine andere Session aktiv war");
				nachtroutineLog.warn("Erwartet: Close-Meldung von " + statusContext.getLastCompanyStatus().getFirma());
				nachtroutineLog.warn("Erhalten: Übergreifende Close-Meldung");
				
				nachtroutineLog.warn("Schließe die vorherige Session mit einem Fehler ab");
				
				statusContext.getLastCompanyStatus().setEnd(System.currentTimeMillis());
				statusContext.getLastCompanyStatus().setSuccess(false);

				statusContext.setLastCompanyStatus(null);

			}
			
		} else {
			
			// For other companies the record to close is the open session. The failure log is
			// attached only if that session belongs to the reported company.
			currentCompanyStatus = statusContext.getLastCompanyStatus();

			if (success) {
				nachtroutineLog.info("Das DMS hat die Nachtverarbeitung in Firma " + firma + " abgeschlossen");
			} else {
				nachtroutineLog.warn("Das DMS hat die Nachtverarbeitung in Firma " + firma + " mit dem Fehler '" + log + "' abgeschlossen");
				if (currentCompanyStatus != null && currentCompanyStatus.getFirma() == firma) {
					currentCompanyStatus.setLog(log);
				}
			}
			
			if (currentCompanyStatus == null) {
				nachtroutineLog.error("Ende-Meldung zu Firma " + firma + " ohne vorherigen Start. Meldung wird ignoriert");
				throw new GenericException("Ende-Meldung zu Firma " + firma + " ohne das zuvor eine Start-Meldung einging");
			}
			
			// Example: open session for 5 and an end for 7: the exception leaves session 5 open
			// and unchanged, so a later end for 5 can still close it.
			if (firma != currentCompanyStatus.getFirma()) {
				nachtroutineLog.error("Ende-Meldung einer falschen Firma (Firma " + firma + ") ging ein. Meldung wird ignoriert da hier kein logischer Schluss gezogen werden kann");
				throw new GenericException("Ende-Meldung zu Firma " + firma + " wurde gemeldet, erwartet wurde jedoch Firma " + statusContext.getLastCompanyStatus().getFirma());
			}

		}

		// Sets the end time and outcome on the chosen record, then releases the open session. For
		// company 0 the open session is already null at this point.
		currentCompanyStatus.setEnd(System.currentTimeMillis());
		currentCompanyStatus.setSuccess(success);

		statusContext.setLastCompanyStatus(null);

		statusContext.setDirty(true);
		saveTempData();

		return GenericServletResponse.VOID;

	}

	/**
	 * Removes the persisted file and empties the context in place. The file only reappears on the
	 * next save.
	 */
	public void clearNRData() {
		dataFile.delete();
		statusContext.clearAll();
	}

	/**
	 * Returns the same context instance that the handlers change, not a snapshot.
	 */
	public NRStatusContext getNRStatusContext() {
		return statusContext;
	}
	
	/**
	 * Any read or cast failure is logged, and the file is deleted so it is not read again.
	 * statusContext then falls back to an empty context.
	 */
	private void loadTempData() {
		if (dataFile.exists()) {
			FileInputStream fIn = null;
			ObjectInputStream oIn = null;
			try {
				fIn = new FileInputStream(this.dataFile);
				oIn = new ObjectInputStream(fIn);
				// The cast requires that the file holds an NRStatusContext; a ClassCastException
				// lands in the catch like any other failure.
				statusContext = (NRStatusContext) oIn.readObject();
			} catch (Exception e) {
				logger.error("Die temporären Daten konnten nicht geladen werden und wurden verworfen", e);
				// If the ObjectInputStream could not be built, only the file stream exists and
				// must be closed here. Otherwise the finally block closes the object stream, which
				// also closes the underlying file stream.
				if (oIn == null && fIn != null)
					try {
						fIn.close();
					} catch (IOException e2) {
					}
				dataFile.delete();
			} finally {
				if (oIn != null)
					try {
						oIn.close();
					} catch (IOException e) {
					}
			}
		}

		if (statusContext == null) {
			statusContext = new NRStatusContext();
		}
	}
	
	/**
	 * Overwrites the whole file with the current context. Errors are only logged and the file is
	 * deleted, so the calling handler still returns normally and the next load begins with an
	 * empty context.
	 */
	private void saveTempData() {
		FileOutputStream fOut = null;
		ObjectOutputStream oOut = null;
		try {
			fOut = new FileOutputStream(dataFile);
			oOut = new ObjectOutputStream(fOut);
			oOut.writeObject(statusContext);
			// Flushes the serialized bytes to the file stream before the finally block closes it.
			oOut.flush();
		} catch (Exception e) {
			logger.error("Die temporären Daten konnten nicht geschrieben werden", e);
			// The file stream is closed here only when the object stream was never created;
			// otherwise closing oOut in finally also closes it.
			if (oOut == null && fOut != null)
				try {
					fOut.close();
				} catch (IOException e2) {
				}
			dataFile.delete();
		} finally {
			if (oOut != null)
				try {
					oOut.close();
				} catch (IOException e) {
				}
		}
		
	}

}
