/*
 * Base class for DMS access through the ACUCobol programs. Each protected underscore method fills
 * a CobolParameter with integers and fixed-width CobolString buffers. It calls the program through
 * the CobolEngine with the TIMEOUT limit, then returns the program's result string together with
 * the output parameters, read back and trimmed. The customer registration is loaded once through
 * the subclass's loadCustomerRegistration and then reused, unless the DMS engine enables the
 * override of key and number. The export methods let the program write a file and resolve the
 * reported name against the DMS tmp folder.
 */
package de.pridanex.core.dms;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.Date;

import org.javatuples.Pair;
import org.javatuples.Quartet;

import de.kfz3000plus.shared.dto.CustomerRegistrationDto;
import de.lanvotix.globals.CobolProgramDefinition;
import de.pridanex.api.cobol.CobolParameter;
import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.cobol.CobolString;
import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.cobol.CobolEngine;

/**
 * Grundlage des DMS-Zugriffs unter ACUCobol: Kundenregistrierung (KDNR, Key, Name) und die Aufrufe der
 * Cobol-Programme, deren Ergebnisse ACUCobolDAOImpl auswertet.
 */
public abstract class AbstractACUCobolDAOImpl implements DMSDAO, CobolProgramDefinition {

	/**
	 * Passed as the timeout argument of every time-limited program call in this class; the unit is
	 * whatever CobolEngine.callProgram expects.
	 */
	protected static final int TIMEOUT = 15000;

	protected final ServerContext serverContext;
	protected final DMSEngine dmsEngine;
	protected final CobolEngine cobolEngine;

	/**
	 * Null until getCustomerRegistration first loads it; nothing here resets it afterwards, so a
	 * registration once loaded stays for the life of the object.
	 */
	private CustomerRegistrationDto customerRegistration;

	protected AbstractACUCobolDAOImpl(ServerContext serverContext, DMSEngine dmsEngine, CobolEngine cobolEngine) {

		this.serverContext = serverContext;
		this.dmsEngine = dmsEngine;
		this.cobolEngine = cobolEngine;
	}

	abstract CustomerRegistrationDto loadCustomerRegistration();

	/**
	 * Synchronized so that concurrent first callers load the registration only once; if
	 * loadCustomerRegistration returns null, the next call tries again.
	 */
	private synchronized CustomerRegistrationDto getCustomerRegistration() {

		if (customerRegistration == null) {
			customerRegistration = loadCustomerRegistration();
		}
		return customerRegistration;
	}

	/** Der Key aus der Konfiguration hat Vorrang, wenn dms.kdnrkey.override gesetzt ist */
	@Override
	public String getDmsKey() throws DMSRuntimeException {

		// With the override enabled the registration is not loaded at all; otherwise the first
		// call triggers the load.
		return dmsEngine.isOverrideKeyEnabled() ? dmsEngine.getOverrideKey() : getCustomerRegistration().getCustomerKey();
	}

	@Override
	public int getDmsKdnr() throws DMSRuntimeException {

		// The override number is a string that is trimmed before parsing, so " 4711 " gives 4711;
		// a non-numeric value throws NumberFormatException.
		return dmsEngine.isOverrideKeyEnabled() ? Integer.parseInt(dmsEngine.getOverrideKdnr().trim()) : getCustomerRegistration().getKdnr();
	}

	@Override
	public String getDmsKunde() throws DMSRuntimeException {

		// Unlike key and number, the name has no override and always comes from the DMS
		// registration.
		return getCustomerRegistration().getCustomerName();
	}

	protected void ensureCobolEngineRunning() {

		if (!cobolEngine.isRunning()) {
			// Unchecked, so callers need not declare it.
			throw new DMSRuntimeException("Die Cobol-Engine läuft nicht");
		}
	}

	protected void ensureMetaVersion(String program, int minVersion) throws CobolRuntimeException {

		int version = cobolEngine.getMetaVersion(program);
		// Example: an installed program at version 3 with minVersion 4 fails here before any call
		// is made.
		if (version < minVersion) {
			throw new CobolRuntimeException("Das Programm " + program + " hat die Version " + version + ", benötigt wird mindestens " + minVersion);
		}
	}

	/** Ergebnis, KDNR, Key, Name */
	protected Quartet<String, Integer, String, String> _getCustomerRegistration() throws CobolRuntimeException {

		ensureMetaVersion(GetCustimerInfo, GetCustimerInfo_INTERFACE$VERSION);
		// kdnr starts at 0, and name and key are empty buffers of 30 and 9 characters; the program
		// overwrites all three, and they are read back after the call.
		CobolParameter params = new CobolParameter("kdnr", "name", "key");
		params.setParameter("kdnr", 0).setParameter("name", new CobolString(30)).setParameter("key", new CobolString(9));
		String result = cobolEngine.callProgram(GetCustimerInfo, GetCustimerInfo_INTERFACE$LINKAGE_SIGNATURE, params, TIMEOUT);
		// The cast expects the program to leave an Integer in kdnr; key and name lose their
		// padding through trim.
		return Quartet.with(result, (Integer) params.getParameter("kdnr"), params.getParameter("key").toString().trim(), params.getParameter("name").toString().trim());
	}

	/** Ergebnis, Zeilen "nr,name" */
	protected Pair<String, String> _getFirmen() throws CobolRuntimeException {

		ensureMetaVersion(GetFirmen, GetFirmen_INTERFACE$VERSION);
		// A 500-character buffer receives every company as lines of the form "nr,name".
		CobolParameter params = new CobolParameter("firmen").setParameter("firmen", new CobolString(500));
		String result = cobolEngine.callProgram(GetFirmen, GetFirmen_INTERFACE$LINKAGE_SIGNATURE, params, TIMEOUT);
		return Pair.with(result, params.getParameter("firmen").toString().trim());
	}

	/** Ergebnis, JSON-Array der Hersteller */
	protected Pair<String, String> _getHersteller(int firma) throws CobolRuntimeException {

		ensureMetaVersion(GetHersteller, GetHersteller_INTERFACE$VERSION);
		CobolParameter params = new CobolParameter("firma", "data").setParameter("firma", firma).setParameter("data", new CobolString(10000));
		// Unlike most calls here, this one passes no linkage signature; the answer is a JSON array
		// in a 10000-character buffer.
		String result = cobolEngine.callProgram(GetHersteller, params, TIMEOUT);
		return Pair.with(result, params.getParameter("data").toString().trim());
	}

	/** Name der exportierten Parameterdatei in tmp */
	protected String _getParameter(int firma) throws CobolRuntimeException {

		ensureMetaVersion(GetParameter, GetParameter_INTERFACE$VERSION);
		CobolParameter params = new CobolParameter("firma").setParameter("firma", firma);
		String result = cobolEngine.callProgram(GetParameter, GetParameter_INTERFACE$LINKAGE_SIGNATURE, params, TIMEOUT);
		// The program reports the file name as its result; null passes through unchanged.
		return result == null ? null : result.trim();
	}

	/** Ergebnis, "<Name> <J|N>" (J = Administrator) */
	protected Pair<String, String> _auth(String kuerzel, String passwort, int firma) throws CobolRuntimeException {

		ensureMetaVersion(Auth, Auth_INTERFACE$VERSION);
		CobolParameter params = new CobolParameter("name", "kuerzel", "passwort", "admin", "firma");
		// kuerzel and passwort are written into 6- and 20-character fields; name (35) and admin
		// (1) start empty and are filled by the program.
		params.setParameter("name", new CobolString(35)).setParameter("kuerzel", new CobolString(6, kuerzel)).setParameter("passwort", new CobolString(20, passwort))
				.setParameter("admin", new CobolString(1)).setParameter("firma", firma);
		String result = cobolEngine.callProgram(Auth, Auth_INTERFACE$LINKAGE_SIGNATURE, params, TIMEOUT);
		// The two outputs are joined with one blank, e.g. name "Werkstatt" and admin "J" give
		// "Werkstatt J".
		return Pair.with(result, params.getParameter("name").toString().trim() + " " + params.getParameter("admin").toString().trim());
	}

	protected Pair<String, File> _exportBirthdaySMSCustomers(int firma, Date datum) throws CobolRuntimeException, IOException {

		// The date goes to the program as an 8-character yyyyMMdd string.
		return export(GetGeburtstage, firma, CobolDate_yyyyMMdd.format(datum));
	}

	protected Pair<String, File> _exportAppointmentSMSCustomers(int firma, Date datum) throws CobolRuntimeException, IOException {

		return export(GetTermine, firma, CobolDate_yyyyMMdd.format(datum));
	}

	protected Pair<String, File> _exportNetconnectionData(int firma) throws CobolRuntimeException, IOException {

		// An empty date string becomes an 8-character field of padding.
		return export(ExportNetconnectionData, firma, "");
	}

	protected Pair<String, File> _exportMitarbeiter(int firma, LocalDateTime datum) throws CobolRuntimeException, IOException {

		ensureMetaVersion(ExportMitarbeiter, ExportMitarbeiter$VERSION);
		// Of the export calls, only this one checks the program version first; a null datum sends
		// an empty date.
		return export(ExportMitarbeiter, firma, datum == null ? "" : datum.format(dateTimeFormatter_CobolDate_yyyyMMdd));
	}

	/** Das Programm schreibt eine Datei nach tmp und meldet deren Namen */
	private Pair<String, File> export(String program, int firma, String datum) throws CobolRuntimeException, IOException {

		CobolParameter params = new CobolParameter("firma", "datum", "datei");
		// datei is a 256-character output buffer for the name of the written file, relative to the
		// DMS tmp folder.
		params.setParameter("firma", firma).setParameter("datum", new CobolString(8, datum)).setParameter("datei", new CobolString(256));
		String result = cobolEngine.callProgram(program, params, TIMEOUT);
		// The trimmed name is resolved against the DMS engine's tmp path.
		File file = new File(dmsEngine.getDmsTmpPath(), params.getParameter("datei").toString().trim());
		// An empty name resolves to the tmp folder itself, which is not a regular file, so that
		// case also ends in FileNotFoundException.
		if (!file.isFile()) {
			throw new FileNotFoundException("Die vom DMS exportierte Datei " + file.getAbsolutePath() + " existiert nicht");
		}
		return Pair.with(result, file);
	}

	/** Ergebnis, JSON der DMS-Sitzung */
	protected Pair<String, String> _login(String kuerzel, String passwort, int firma, String dmsSessionId, int port) throws CobolRuntimeException {

		// No version check here; the session id fills a 50-character field, and the session JSON
		// comes back in a 2000-character data buffer.
		CobolParameter params = new CobolParameter("kuerzel", "passwort", "firma", "session", "port", "data");
		params.setParameter("kuerzel", new CobolString(6, kuerzel)).setParameter("passwort", new CobolString(20, passwort)).setParameter("firma", firma)
				.setParameter("session", new CobolString(50, dmsSessionId)).setParameter("port", port).setParameter("data", new CobolString(2000));
		String result = cobolEngine.callProgram(Login, params, TIMEOUT);
		return Pair.with(result, params.getParameter("data").toString().trim());
	}

	protected void _logout(int firma, String session) throws CobolRuntimeException {

		CobolParameter params = new CobolParameter("firma", "session").setParameter("firma", firma).setParameter("session", new CobolString(50, session));
		// The program's result string is ignored; only a CobolRuntimeException signals failure.
		cobolEngine.callProgram(Logout, params, TIMEOUT);
	}

	/** Status der letzten Nachtroutine der Firma ("ok", "warning", "error"); das DMS setzt ihn zurück */
	protected String _releaseNachtroutine(int firma) throws CobolRuntimeException {

		CobolParameter params = new CobolParameter("firma", "status").setParameter("firma", firma).setParameter("status", new CobolString(10));
		// status is a 10-character output buffer; the call's result string is not used.
		cobolEngine.callProgram(Nachfrei, params, TIMEOUT);
		return params.getParameter("status").toString().trim();
	}
}
