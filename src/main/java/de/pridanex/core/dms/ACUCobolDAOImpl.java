/*
 * Connects the server to the COBOL-based dealer system. Each public method fills a CobolParameter
 * with fixed-width fields and calls a COBOL program through the shared cobolEngine. Results come
 * back through in/out parameters, returned strings, or files the program writes to the DMS temp
 * directory. Many calls first run ensureMetaVersion for their program. Manufacturer and parameter
 * lookups keep parsed data in the engine's file cache, keyed by program name and company and
 * refreshed when the source data file changes; manufacturer entries are also indexed in
 * herstellerDataCache. Authentication checks built-in logins, then database employees or the DMS
 * itself, and login then opens the DMS session.
 */
package de.pridanex.core.dms;

import de.pridanex.api.auth.AuthentificationException;
import de.pridanex.api.cobol.CobolParameter;
import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.cobol.CobolString;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.ServerContext;
import de.pridanex.core.db.entity.MitarbeiterDAO;
import de.pridanex.core.dms.cobol.CobolEngine;
import de.pridanex.core.dms.cobol.CobolFileCacheLastModificationTime;
import de.pridanex.core.utils.DateUtils;
import de.pridanex.core.utils.Utils;
import de.pridanex.shared.security.DMSUser;
import de.pridanex.shared.security.FibuUser;
import de.pridanex.shared.security.User;
import de.pridanex.shared.security.UserRole;
import de.fernausoft.commons.JSONUtils;
import de.fernausoft.commons.PathsUtils;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.lanvotix.globals.Brand;
import de.kfz3000plus.shared.dto.CustomerRegistrationDto;
import de.kfz3000plus.shared.dto.EmployeeDto;
import de.kfz3000plus.shared.dto.LoginInfosDto;
import de.kfz3000plus.shared.dto.PrintJobDto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.javatuples.Pair;
import org.javatuples.Quartet;
import org.javatuples.Triplet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACUCobolDAOImpl extends AbstractACUCobolDAOImpl {

    private static Logger logger = Logger.getLogger(ACUCobolDAOImpl.class);


    /**
     * Name of the COBOL program that insertSMSLog calls with a fixed 10000 timeout.
     */
    private static final String insertSMSLog_ProgramName = "insertsmslog.cob";
    /**
     * Index of manufacturer JSON objects by "company/code", e.g. "3/AB" for code AB of company 3.
     * Only getHersteller(int) fills it, after clearing that company's entries, so once a refresh
     * completes it matches the cached list of that company.
     */
    private Map<String, JSONObject> herstellerDataCache = new HashMap<>();


    public ACUCobolDAOImpl(ServerContext serverContext, DMSEngine dmsEngine, CobolEngine cobolEngine) {
        super(serverContext, dmsEngine, cobolEngine);
    }

    /**
     * Unlike most methods here, it first calls ensureCobolEngineRunning. Elements 1 to 3 of the
     * registration quartet become customer number, key and name, and COBOL errors are rethrown as
     * DMSRuntimeException.
     */
    @Override
    CustomerRegistrationDto loadCustomerRegistration() {
        ensureCobolEngineRunning();
        try {
            CustomerRegistrationDto registration = new CustomerRegistrationDto();
            Quartet<String, Integer, String, String> result = _getCustomerRegistration();

            registration.setKdnr(result.getValue1());
            registration.setCustomerKey(result.getValue2());
            registration.setCustomerName(result.getValue3());
            return registration;

        } catch (CobolRuntimeException e) {
            throw new DMSRuntimeException(e);
        }
    }

    /**
     * Makes the DMS base directory the working directory of the COBOL side by passing its absolute
     * path, in a 250-character field, to the chdir program. print calls this before printing.
     */
    @Override
    public void resetSystem() throws CobolRuntimeException {
        ensureMetaVersion("001chdir.cob", 1);
        CobolParameter params = new de.pridanex.api.cobol.CobolParameter("directory");
        params.setParameter("directory", new CobolString(250, serverContext.getDmsEngine().getBasePath().toAbsolutePath().toString()));
        cobolEngine.callProgram("001chdir.cob", params, TIMEOUT);
    }

    /**
     * Returns null, not an empty list, when the engine is stopped, the answer is empty, the call
     * fails or a company number is not an integer, so callers must check for null.
     */
    @Override
    public List<Firma> getFirmen() {
        if (!cobolEngine.isRunning()) {
            logger.error("Konnte die Firmenliste nicht abfragen, da keine CobolEngine läuft!");
            return null;
        }

        try {
            Pair<String, String> result = _getFirmen();

            String answer = result.getValue1();
            List<Firma> firmen = new ArrayList<>();

            if (answer == null || "".equals(answer)) {
                logger.error("Die Abfrage schlug fehl: Die DMS Antwort war im falschen Format");
                return null;
            }

            // Each line holds "number,name"; the pattern accepts both CRLF and LF line endings.
            String[] firmenLines = answer.split("\r?\n");
            for (String firmaLine : firmenLines) {
                // Only the first comma separates the fields: "2,Werk A, Halle 3" gives number 2
                // and name "Werk A, Halle 3".
                String firmenNr = firmaLine.substring(0, firmaLine.indexOf(","));
                String firmenBezeichnung = firmaLine.substring(firmaLine.indexOf(",") + 1);

                Firma firma = new Firma(Integer.parseInt(firmenNr), firmenBezeichnung);
                firmen.add(firma);
            }
            return firmen;

        } catch (CobolRuntimeException e) {
            logger.error(e.getLocalizedMessage(), e);
            return null;

        } catch (NumberFormatException e) {
            logger.error("Die Abfrage schlug fehl: Keine gültige Firmennummer: " + e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * The module number is used as a character index into the string from getModules, so module 17
     * reads the 18th character. Modules 8, 17 and 19 count any digit 1 to 9 as enabled, while 16,
     * 43 and 128 accept only 0 or 1. Every other module number throws.
     */
    @Override
    public boolean isModuleEnabled(int companyNumber, int module) throws DMSRuntimeException {
        String values = getModules(companyNumber);

        switch (module) {
            case 8:
                return interpret_0_9_module(values, module, "Zeiterfassung");
            case 16:
                return interpret_0_1_module(values, module, "Shop");
            case 17:
                return interpret_0_9_module(values, module, "Kasse");
            case 19:
                return interpret_0_9_module(values, module, "Verkaufssteuerung");
            case 43:
                return interpret_0_1_module(values, module, "Mietwagen");
            case 128:
                return interpret_0_1_module(values, module, "Ford-FSA");
            default:
                throw new DMSRuntimeException("Modul nicht unterstützt");
        }
    }

    @Override
    public FibuType getFibuType(int companyNumber) throws DMSRuntimeException {
        // Position 22 of the module string holds a single digit; getModuleValue checks that the
        // position lies inside the string before reading.
        char value = getModuleValue(getModules(companyNumber), 22, "Fibu");

        // Each digit from '0' to '9' maps to one FibuType, with '0' meaning KEINE; any other
        // character throws.
        switch (value) {
            case '0':
                return FibuType.KEINE;
            case '1':
                return FibuType.DATEV;
            case '2':
                return FibuType.HSFIBU;
            case '3':
                return FibuType.BRACHT;
            case '4':
                return FibuType.SAGE;
            case '5':
                return FibuType.CPSNET;
            case '6':
                return FibuType.DATEVKNE;
            case '7':
                return FibuType.SAP;
            case '8':
                return FibuType.MEGAFIBU;
            case '9':
                return FibuType.ADDISON;

            default:
                throw new DMSRuntimeException("Unbekannte Finanzbuchhaltung mit Moduloption " + value);
        }
    }

    /**
     * Sends a generic request instead of calling a named COBOL program. The response's JSON keys
     * are document numbers as text and are parsed to int; entries whose value JSONUtils returns as
     * null are left out of the map.
     */
    @Override
    public Map<Integer, String> getBelegbezeichnungenWerkstatt(int company) throws DMSRuntimeException {
        Map<Integer, String> bezeichnungen = new HashMap<>();
        GenericRequest request = new GenericRequest("Stammdaten::Tabellen", "getBelegbezeichnungenWerkstatt");
        request.put("firma", company);

        try {
            GenericResponse response = serverContext.getDmsEngine().getCobolEngine().genericRequest(request);
            JSONObject belege = response.getResponse();
            for (String belegNrStr : belege.keySet()) {
                int belegNr = Integer.parseInt(belegNrStr);
                String bezeichnung = JSONUtils.getStringOrNull(belege, belegNrStr);
                if (bezeichnung != null) {
                    bezeichnungen.put(belegNr, bezeichnung);
                }
            }
        } catch (CobolRuntimeException | GenericException e) {
            throw new DMSRuntimeException("Abruf fehlgeschlagen: " + e.getLocalizedMessage(), e);
        }

        return bezeichnungen;
    }

    /**
     * Returns a company's manufacturer list as a JSON array, served from the engine's file cache
     * while the data file is unchanged. On the first call for a company, the file is located
     * case-insensitively and a cache entry is registered for it. If no file exists, an empty array
     * is returned and nothing is registered, so the next call searches again.
     */
    @Override
    public JSONArray getHersteller(int company) throws DMSRuntimeException, IOException {
        CobolFileCacheLastModificationTime cache = (CobolFileCacheLastModificationTime) cobolEngine.getCobolFileCacheContext().getCobolFileCache("getHersteller.cob", company);
        if (cache == null) {
            String filename = "hest-" + company + "r7.dat";

            Path file = PathsUtils.findPathCaseInsensitive(dmsEngine.getDmsDatenPath(), filename);
            if (file == null) {
                return new JSONArray();
            }

            cache = new CobolFileCacheLastModificationTime(file);
            cobolEngine.getCobolFileCacheContext().putCobolFileTimestamps("getHersteller.cob", company, cache);
        }

        JSONArray parameter = new JSONArray();

        // A cache hit returns the stored array itself, so callers share one instance with the
        // cache.
        if (cache.isUpToDate()) {
            logger.trace("(getHersteller) Cach-Hit: Daten werden aus dem Cache geliefert");
            parameter = (JSONArray) cache.getData();

        } else {
            try {
                // Drops the company's old index entries before refilling. The slash in the prefix
                // keeps company 1 from removing entries of company 12, since "12/" does not start
                // with "1/".
                herstellerDataCache.keySet().removeIf(key -> key.startsWith(company + "/"));

                Pair<String, String> data = _getHersteller(company);
                // The COBOL answer is JSON array text; a malformed answer raises JSONException,
                // which becomes DMSRuntimeException.
                parameter = new JSONArray(data.getValue1());

                cache.setData(parameter);
                for (int i = 0; i < parameter.length(); i++) {
                    JSONObject hersteller = parameter.getJSONObject(i);
                    herstellerDataCache.put(company + "/" + hersteller.getString("code"), hersteller);
                }
                // update runs only after both the data and the index are stored, so a failed call
                // leaves the entry out of date and the next call retries.
                cache.update();

            } catch (JSONException e) {
                throw new DMSRuntimeException("Fehlerhafte Rückgabe vom DMS", e);

            } catch (CobolRuntimeException e) {
                throw new DMSRuntimeException("Abruf fehlgeschlagen: " + e.getLocalizedMessage());
            }
        }
        return parameter;
    }

    /**
     * Looks up one manufacturer by code. The list is reloaded first when there is no cache entry
     * or it is stale, which also rebuilds herstellerDataCache. Returns null for a code that is not
     * in the list, or when the company has no data file.
     */
    @Override
    public JSONObject getHersteller(int company, String hc) throws DMSRuntimeException, IOException {
        Objects.requireNonNull(hc, "Der Herstellercode darf nicht null sein");

        // zur Sicherheit rufe den GetHersteller-Befehl auf. Dieser überprüft ob sich der Cash aktualisieren lässt
        CobolFileCacheLastModificationTime cache = (CobolFileCacheLastModificationTime) cobolEngine.getCobolFileCacheContext().getCobolFileCache("getHersteller.cob", company);
        if (cache == null || !cache.isUpToDate()) {
            getHersteller(company);
        }

        return herstellerDataCache.get(company + "/" + hc);
    }

    /**
     * Maps a manufacturer code to a Brand through the entry's "interne-kennung" value. Returns
     * null when the code is unknown or the entry lacks that key, but throws when the key is
     * present and Brand.valueOfInternalKey finds no match.
     */
    @Override
    public Brand getBrandFromHC(int company, String hc) throws DMSRuntimeException, IOException {
        Brand brand = null;

        JSONObject herstellerData = getHersteller(company, hc);
        if (herstellerData != null) {
            String interneKennung = JSONUtils.getStringOrNull(herstellerData, "interne-kennung");
            if (interneKennung != null) {
                brand = Brand.valueOfInternalKey(interneKennung);
                if (brand == null) {
                    throw new DMSRuntimeException("Die interne Kennung '" + interneKennung + "' konnte keinem Hersteller zugeordnet werden");
                }
            }
        }

        return brand;
    }

    /**
     * Returns a JSON object mapping each upper-case program name to an array of its 80 integer
     * parameters, cached like the manufacturer list. Here, unlike that list, a missing data file
     * is an IOException. On a stale cache, the COBOL program writes a semicolon-separated file
     * into the DMS temp directory and returns its name. That file is read and then deleted in the
     * finally block whether parsing succeeds or not.
     */
    @Override
    public JSONObject getParameter(int company) throws DMSRuntimeException, IOException {
        CobolFileCacheLastModificationTime cache = (CobolFileCacheLastModificationTime) cobolEngine.getCobolFileCacheContext().getCobolFileCache("001param.cob", company);
        if (cache == null) {
            // der Dateiname kann in der Groß-/Kleinschreibung abweichen
            String filename = "ppar-" + company + "r7.dat";

            Path file = PathsUtils.findPathCaseInsensitive(dmsEngine.getDmsDatenPath(), filename);
            if (file == null) {
                throw new IOException("Datei " + filename + " wurde nicht gefunden");
            }

            cache = new CobolFileCacheLastModificationTime(file);
            cobolEngine.getCobolFileCacheContext().putCobolFileTimestamps("001param.cob", company, cache);
        }

        JSONObject parameter = new JSONObject();

        if (cache.isUpToDate()) {
            logger.trace("(getParameter) Cach-Hit: Daten werden aus dem Cache geliefert");
            parameter = (JSONObject) cache.getData();

        } else {
            File csvFile = null;
            try {
                String csvFileName = _getParameter(company);

                csvFile = new File(dmsEngine.getDmsTmpPath(), csvFileName);
                if (!csvFile.canRead()) {
                    throw new FileNotFoundException("Die vom DMS exportierte Datei " + csvFile.getAbsolutePath() + " ist nicht lesbar");
                }

                try (BufferedReader in = new BufferedReader(new FileReader(csvFile))) {
                    String line = null;
                    while ((line = in.readLine()) != null) {
                        // One trailing semicolon is dropped so the line splits into exactly the
                        // program name plus 80 values: "ab;1;2;...;80;" yields 81 columns.
                        if (line.endsWith(";")) {
                            line = line.substring(0, line.length() - 1);
                        }
                        String[] cols = line.split(";");

                        // A line consisting only of separators splits into zero columns, because
                        // split drops trailing empty strings.
                        if (cols.length == 0) {
                            throw new IOException("Unbekanntes Format für die DMS-Rückgabe");
                        }

                        // Program names are stored in upper case, matching the lookup in
                        // getParameter(int, String, int).
                        String prog = cols[0].toUpperCase();
                        if (cols.length < 81) {
                            throw new IOException("Zu wenig Parameter für Programm " + prog);
                        } else if (cols.length > 81) {
                            throw new IOException("Zu viele Parameter für Programm " + prog);
                        }

                        JSONArray params = new JSONArray();
                        parameter.put(prog, params);

                        for (int i = 1; i < cols.length; i++) {
                            // Every value must be an integer; any other text raises
                            // NumberFormatException, which is reported as an unknown parameter
                            // format.
                            params.put(Integer.parseInt(cols[i]));
                        }
                    }
                }
                // Data and timestamp are stored only after the whole file has parsed, so a bad
                // line leaves the cache stale and forces a new export next time.
                cache.setData(parameter);
                cache.update();

            } catch (NumberFormatException e) {
                throw new DMSRuntimeException("Unbekanntes Parameterformat", e);

            } catch (CobolRuntimeException e) {
                throw new DMSRuntimeException("Abruf fehlgeschlagen: " + e.getLocalizedMessage());

            } finally {
                if (csvFile != null) {
                    csvFile.delete();
                }
            }
        }

        return parameter;
    }

    /**
     * Returns one parameter, numbered 1 to 80, of one program. The name is compared in upper case,
     * so "abc" and "ABC" find the same entry; parameter 5 of program ABC is element 4 of its
     * array.
     */
    @Override
    public int getParameter(int company, String program, int parameter) throws DMSRuntimeException, IOException {
        if (parameter < 1 || parameter > 80) {
            throw new IOException("Parameter außerhalb des Bereichs 1-80");
        }

        JSONObject params = getParameter(company);

        program = program.toUpperCase();
        if (!params.has(program)) {
            throw new IOException("Programm '" + program + "' nicht in den Parametern gefunden");
        }

        // Parameter 1-80 liegen an den Indizes 0-79
        return params.getJSONArray(program).getInt(parameter - 1);
    }

    /**
     * Fills a 2000-character buffer with a company's module flags through 001modul.cob, passing
     * the layout string "X2000I" as given. Each character of the returned string is one module's
     * setting, addressed by position in isModuleEnabled and getFibuType.
     */
    @Override
    public String getModules(int firma) throws DMSRuntimeException {
        try {
            ensureMetaVersion("001modul.cob", 1);

            CobolParameter params = new CobolParameter("modules", "firma");
            params.setParameter("modules", new de.pridanex.api.cobol.CobolString(2000));
            params.setParameter("firma", firma);

            cobolEngine.callProgram("001modul.cob", "X2000I", params, TIMEOUT);

            return (String) params.getParameter("modules");

        } catch (CobolRuntimeException e) {
            throw new DMSRuntimeException("Abruf fehlgeschlagen: " + e.getLocalizedMessage());
        }
    }

    /**
     * Authenticates a short login and returns the user together with the employee record where one
     * applies. A firma of 0 or more checks three built-in logins and otherwise the employee table.
     * A negative firma checks two built-in logins and otherwise asks the DMS, returning no
     * employee. COBOL status errors are turned into AuthentificationException.
     */
    @Override
    public Pair<User, EmployeeDto> authUser(String kuerzel, String passwort, int firma) throws AuthentificationException {
        // Passwort vorbereiten (lt. Cobol soll alles zu Großbuchstaben (bis auf das ß) und autokürzend auf 10 Zeichen)
        passwort = passwort.replace('ß', '\u9999').toUpperCase().replace('\u9999', 'ß');
        // The cut to 10 characters happens after upper-casing, so "geheimwort12" becomes
        // "GEHEIMWORT".
        if (passwort.length() > 10) {
            passwort = passwort.substring(0, 10);
        }

        User user = null;
        EmployeeDto mitarbeiter = null;

        try {
            if (firma >= 0) {
                MitarbeiterDAO mitarbeiterDAO = null;
                boolean internalUser = false;
                int internalMitarbeiterId = 0; // ToDo: festen Mitarbeiter für den WF Admin bzw. SuperAdmin anlegen
                if ("%31".equals(kuerzel)) {
                    if (!Utils.getSuperAdminKey(true).equals(passwort)) {
                        throw new AuthentificationException("Unbekannter Benutzer und/oder Passwort falsch");

                    } else {
                        user = new DMSUser();
                        user.setUserLogin("%31");
                        user.setUserName("SuperAdmin");
                        user.setUserRole(UserRole.SuperAdmin);
                        ((DMSUser) user).setFirma(firma);
                        internalUser = true;
                        // The built-in logins get employee ids derived from the company: for firma
                        // 3 this one is 32, and the next two are 33 and 34.
                        internalMitarbeiterId = (firma * 10) + 2;
                    }

                } else if ("$wF".equals(kuerzel)) {
                    if (!Utils.checkInternalAdminKey(passwort)) {
                        throw new AuthentificationException("Unbekannter Benutzer und/oder Passwort falsch");

                    } else {
                        user = new DMSUser();
                        user.setUserLogin("$wF");
                        user.setUserName("Admin");
                        user.setUserRole(UserRole.Admin);
                        ((DMSUser) user).setFirma(firma);
                        internalUser = true;
                        internalMitarbeiterId = (firma * 10) + 3;
                    }

                } else if ("$st".equals(kuerzel)) {
                    // No password is compared for this login, and it always receives the Guest
                    // role.
                    user = new DMSUser();
                    user.setUserLogin("$st");
                    user.setUserName("Stempeluhr");
                    user.setUserRole(UserRole.Guest);
                    ((DMSUser) user).setFirma(firma);
                    internalUser = true;
                    internalMitarbeiterId = (firma * 10) + 4;
                }

                if (!internalUser) {
                    mitarbeiterDAO = serverContext.getDatabaseEngine().getDaoFactory().getMitarbeiterDAO();
                    // Employees are synced for the company before the lookup, so the short name is
                    // searched in current data.
                    mitarbeiterDAO.sync(firma);

                    mitarbeiter = mitarbeiterDAO.getMitarbeiterByLoginShort(firma, kuerzel);
                    if (mitarbeiter == null) {
                        logger.warn("Authentifizierungsfehler: Unbekannter Benutzer: '" + kuerzel + "'");
                        throw new AuthentificationException("Unbekannter Benutzer: '" + kuerzel + "'");

                    } else if (!mitarbeiter.isValid()) {
                        throw new AuthentificationException("Der Benutzer wurde als ungültig markiert");

                    } else {
                        Date exitDate = mitarbeiter.getExitDate();
                        if (exitDate != null) {
                            // addiere einen Tag, damit der Mitarbeiter am Austrittstag sich noch einloggen kann
                            Calendar cal = Calendar.getInstance();
                            // With an exit date at midnight of a given day, the limit becomes
                            // midnight of the following day, and login is refused only once that
                            // moment has passed.
                            cal.setTime(exitDate);
                            cal.add(Calendar.DAY_OF_YEAR, 1);
                            if (!cal.getTime().after(new Date())) {
                                throw new AuthentificationException("Der Benutzer ist bereits ausgeschieden");
                            }
                        }

                        // Compared case-insensitively against the stored password, using the
                        // upper-cased and truncated input from above.
                        if (!passwort.equalsIgnoreCase(mitarbeiter.getLoginPassword())) {
                            logger.warn("Authentifizierungsfehler: Falsches Kennwort für User '" + kuerzel + "'");
                            throw new AuthentificationException("Unbekannter Benutzer und/oder Passwort falsch");

                        } else {
                            user = new DMSUser();
                            user.setUserLogin(kuerzel);
                            user.setUserName(mitarbeiter.getFullName());
                            user.setUserRole(mitarbeiter.isLoginIsAdmin() ? UserRole.Admin : UserRole.User);
                            ((DMSUser) user).setFirma(firma);
                        }
                    }

                } else {
                    // Benutzerdaten holen, aber nicht validieren und nicht als Anmeldung markieren
                    mitarbeiterDAO = serverContext.getDatabaseEngine().getDaoFactory().getMitarbeiterDAO();
                    mitarbeiter = mitarbeiterDAO.getMitarbeiterById(internalMitarbeiterId);
                }

            } else {
                if ("%31".equals(kuerzel)) {
                    if (!Utils.getSuperAdminKey(true).equals(passwort)) {
                        throw new AuthentificationException("Unbekannter Benutzer und/oder Passwort falsch");

                    } else {
                        user = new FibuUser();
                        user.setUserLogin("%31");
                        user.setUserName("SuperAdmin");
                        user.setUserRole(UserRole.SuperAdmin);
                    }
                } else if ("$wF".equals(kuerzel)) {
                    if (!Utils.checkInternalAdminKey(passwort)) {
                        throw new AuthentificationException("Unbekannter Benutzer und/oder Passwort falsch");

                    } else {
                        user = new FibuUser();
                        user.setUserLogin("$wF");
                        user.setUserName("Admin");
                        user.setUserRole(UserRole.Admin);
                    }
                } else {
                    // Asks the DMS with company -1. An unknown user or a wrong password arrives as
                    // a CobolRuntimeException status, handled in the catch below.
                    Pair<String, String> authResult = _auth(kuerzel, passwort, -1);
                    String answer = authResult.getValue1();
                    if (answer == null || "".equals(answer)) {
                        throw new AuthentificationException("Die Antwort vom DMS war ungültig [03]");
                    }

                    // Trailing non-word characters such as spaces or line breaks are removed. The
                    // last character left is the admin flag J or N, and the name is everything
                    // before the separator that precedes it: "Name X;N" gives name "Name X" and
                    // role User.
                    answer = answer.replaceFirst("\\W*$", "");
                    if (answer.length() < 2) {
                        throw new AuthentificationException("Die Antwort vom DMS war ungültig [01]");
                    }

                    String admin = answer.substring(answer.length() - 1).toUpperCase();
                    String username = answer.substring(0, answer.length() - 2);

                    if (!"J".equals(admin) && !"N".equals(admin)) {
                        throw new AuthentificationException("Die Antwort vom DMS war ungültig [02]");
                    }

                    user = new FibuUser();
                    user.setUserLogin(kuerzel);
                    user.setUserName(username);
                    user.setUserRole("J".equals(admin) ? UserRole.Admin : UserRole.User);
                }
            }

        } catch (CobolRuntimeException e) {
            // Status 6 is logged as an unknown user and 7 as a wrong password, but both give the
            // caller the same message so the two cases cannot be told apart; other statuses wrap
            // the original exception.
            if (e.getStatusCode() == 6) {
                logger.warn("Authentifizierungsfehler: Unbekannter Benutzer " + kuerzel);
                throw new AuthentificationException("Unbekannter Benutzer und/oder Passwort falsch");

            } else if (e.getStatusCode() == 7) {
                logger.warn("Authentifizierungsfehler: Falsches Kennwort für User " + kuerzel);
                throw new AuthentificationException("Unbekannter Benutzer und/oder Passwort falsch");

            } else {
                throw new AuthentificationException(e);
            }
        }

        return Pair.with(user, mitarbeiter);
    }

    /**
     * Writes one SMS log record through the COBOL program. Each string goes into a fixed-width
     * field: station name 12, user 3, number 20, program 8, message 2000 and error 200 characters.
     * Failures of the call are only logged and never thrown.
     */
    @Override
    public void insertSMSLog(int firma, long deliveryTime, String senderLocalHost, String user, boolean isCustomer, int kdnr, String receiverNumber, String senderProgram, String message, String error) throws DMSRuntimeException{
        CobolParameter importLog = new CobolParameter(
                "Firma", "Ausführungszeit", "Stationsname", "Bedienerkürzel",
                "Kunde/Interessent", "KDNR", "Telefonnummer", "Programmname",
                "Nachricht", "Fehler");
        Date deliveryTimeDate = null;
        // A delivery time earlier than the current moment is logged as now; a future time is kept
        // as given.
        if(deliveryTime < System.currentTimeMillis()){
            deliveryTimeDate = new Date();

        } else {
            deliveryTimeDate = new Date(deliveryTime);
        }
        importLog.setParameter("Firma", firma);
        importLog.setParameter("Ausführungszeit", new CobolString(14,
                insertSMSLog_SenderTimeFormat.format(deliveryTimeDate)));

        importLog.setParameter("Stationsname", new CobolString(12, senderLocalHost));
        importLog.setParameter("Bedienerkürzel", new CobolString(3, user));
        // Customers are marked "K" and all other contacts "I".
        importLog.setParameter("Kunde/Interessent", new CobolString(13, isCustomer ? "K" : "I"));
        importLog.setParameter("KDNR", kdnr);

        importLog.setParameter("Telefonnummer", new CobolString(20, receiverNumber));
        importLog.setParameter("Programmname", new CobolString(8, senderProgram));
        importLog.setParameter("Nachricht", new CobolString(2000, message));
        importLog.setParameter("Fehler", new CobolString(200, error));

        try {
            serverContext.getCobolEngine().callProgram(insertSMSLog_ProgramName, importLog, 10000);

        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
        }
    }

    /**
     * Returns the file the export step produced; IO and COBOL errors both become
     * DMSRuntimeException.
     */
    @Override
    public File exportBirthdaySMSCustomers(int firma, Date datum) throws DMSRuntimeException {
        try {
            return _exportBirthdaySMSCustomers(firma, datum).getValue1();

        } catch (IOException e) {
            throw new DMSRuntimeException("Fehler beim Export der Kundendaten", e);

        } catch (CobolRuntimeException e) {
            throw new DMSRuntimeException("Fehler beim Export der Kundendaten", e);
        }
    }

    /**
     * Same wrapping as the birthday export, for appointment customers.
     */
    @Override
    public File exportAppointmentSMSCustomers(int firma, Date datum) throws DMSRuntimeException {
        try {
            return _exportAppointmentSMSCustomers(firma, datum).getValue1();

        } catch (IOException e) {
            throw new DMSRuntimeException("Fehler beim Export der Kundendaten", e);

        } catch (CobolRuntimeException e) {
            throw new DMSRuntimeException("Fehler beim Export der Kundendaten", e);
        }
    }

    /**
     * Same wrapping again; only the file element of the result is returned.
     */
    @Override
    public File exportNetconnectionData(int firma) throws DMSRuntimeException {
        try {
            return _exportNetconnectionData(firma).getValue1();

        } catch (IOException e) {
            throw new DMSRuntimeException("Fehler beim Export der Netconnection-Daten", e);

        } catch (CobolRuntimeException e) {
            throw new DMSRuntimeException("Fehler beim Export der Netconnection-Daten", e);
        }
    }

    /**
     * Returns null instead of throwing for incomplete input: an empty short name or password, a
     * company outside 1 to 9, or no DMS session id. Otherwise it authenticates first, so a bad
     * password stops the login before any DMS session is opened, then opens the session and parses
     * its session info.
     */
    @Override
    public LoginResults login(String kuerzel, String passwort, int firma, String dmsSessionId, int port) throws AuthentificationException {
        if (kuerzel == null
                || passwort == null
                || "".equals(kuerzel)
                || "".equals(passwort)
                || firma <= 0
                || firma >= 10
                || dmsSessionId == null
                || dmsSessionId.equals("")) {
            return null;
        }

        LoginResults result = new LoginResults();

        Pair<User, EmployeeDto> auth = authUser(kuerzel, passwort, firma);
        result.setUser(auth.getValue0());
        result.setMitarbeiter(auth.getValue1());

        try {
            Pair<String, String> loginResult = _login(kuerzel, passwort, firma, dmsSessionId, port);
            result.setLoginInfos(LoginInfosDto.parseDMSSession(loginResult.getValue1()));

        } catch (CobolRuntimeException e) {
            throw new AuthentificationException(e);

        } catch (JSONException e) {
            throw new AuthentificationException(e);
        }

        // The last login is recorded only when authUser returned an employee record.
        if (auth.getValue1() != null) {
            serverContext.getDatabaseEngine().getDaoFactory().getMitarbeiterDAO().updateLastLogin(auth.getValue1().getId());
        }

        return result;
    }

    /**
     * DMS logout errors are logged and swallowed, so logout never fails for the caller.
     */
    @Override
    public void logout(int firma, String session) {
        try {
            _logout(firma, session);

        } catch (CobolRuntimeException e) {
            logger.error("Fehler beim Logout im DMS. Fehler wird ignoriert und nicht an den Client weiter gegeben", e);
        }
    }

    /**
     * Maps the DMS text to a state; any text other than "warning" or "error" counts as Ok.
     */
    @Override
    public LoginInfosDto.NachtroutineState releaseNachtroutine(int firma) throws DMSRuntimeException {
        try {
            String state = _releaseNachtroutine(firma);
            switch (state) {

                case "ok":
                    return LoginInfosDto.NachtroutineState.Ok;

                case "warning":
                    return LoginInfosDto.NachtroutineState.Warning;

                case "error":
                    return LoginInfosDto.NachtroutineState.Error;

                default:
                    return LoginInfosDto.NachtroutineState.Ok;
            }

        } catch (CobolRuntimeException e) {
            throw new DMSRuntimeException(e);
        }
    }

    /**
     * Reads the exported JSON array from the file in ISO-8859-1. The file is deleted after a
     * successful parse unless the server runs in debugging mode; if parsing fails, it remains in
     * place.
     */
    @Override
    public JSONArray exportMitarbeiter(int firma, LocalDateTime datum) throws DMSRuntimeException {
        try {
            Pair<String, File> result = _exportMitarbeiter(firma, datum);
            JSONArray export = new JSONArray(Utils.readFileContentAsString(result.getValue1(), "ISO8859-1"));
            if (!serverContext.getServerProperties().isDebugging()) { // behalte die Datei beim debugging
                result.getValue1().delete();
            }
            return export;

        } catch (FileNotFoundException e) {
            throw new DMSRuntimeException("Fehler beim Export der Mitarbeiter", e);

        } catch (CobolRuntimeException e) {
            throw new DMSRuntimeException("Fehler beim Export der Mitarbeiter", e);

        } catch (JSONException e) {
            throw new DMSRuntimeException("Fehler beim Export der Mitarbeiter", e);

        } catch (IOException e) {
            throw new DMSRuntimeException("Fehler beim Export der Mitarbeiter", e);
        }
    }

    /**
     * com-data carries the request and the answer: up to 10000 characters go in, and the program's
     * answer is returned afterwards, trimmed of field padding. The call uses ISO-8859-1, and an
     * unsupported encoding is rethrown as CobolRuntimeException.
     */
    @Override
    public String hyundaiWorkshopAutomationCall(String aktion, int firma, String data) throws CobolRuntimeException {
        ensureMetaVersion("kfzHyundaiWA.cob", 1);
        CobolParameter cobolParams = new CobolParameter("com-aktion", "com-firma", "com-data");
        cobolParams
                .setParameter("com-aktion", new CobolString(30, aktion))
                .setParameter("com-firma", firma)
                .setParameter("com-data", new CobolString(10000, data));

        try {
            cobolEngine.callProgram("kfzHyundaiWA.cob", cobolParams, "ISO8859-1");

        } catch (UnsupportedEncodingException e) {
            throw new CobolRuntimeException(e);
        }

        return cobolParams.getParameter("com-data").toString().trim();
    }

    /* ********************************************
     * Hilfsmethoden
     ******************************************* */

    private boolean interpret_0_1_module(String values, int position, String moduleName) {
        // Reads the character at the module's position: '1' means enabled, '0' disabled, and any
        // other character throws.
        char value = values.charAt(position);
        if (value == '1') {
            return true;

        } else if (value == '0') {
            return false;

        } else {
            throw new DMSRuntimeException("Unbekannte Ausprägung für Modul '" + moduleName + "': " + value);
        }
    }

    /**
     * Any digit from '1' to '9' means enabled and '0' means disabled; any other character throws.
     */
    private boolean interpret_0_9_module(String values, int position, String moduleName) {
        char value = values.charAt(position);
        switch (value) {
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return true;

            case '0':
                return false;

            default:
                throw new DMSRuntimeException("Unbekannte Ausprägung für Modul '" + moduleName + "': " + value);
        }
    }

    /**
     * Guards the index before reading: position 22 in a 20-character string throws, naming 20 in
     * the message.
     */
    private char getModuleValue(String values, int position, String moduleName) {
        if (position >= values.length()) {
            throw new DMSRuntimeException("Unbekannte Modulposition '" + position + "' für Modul '" + moduleName + "'. Die höchst mögliche Position ist '" + values.length() + "'");
        }
        return values.charAt(position);
    }

    /**
     * The program answers with two file names separated by a pipe, each made of word characters
     * and dots, such as "a.txt|b.csv". Both files must exist in the DMS temp directory.
     */
    @Override
    public Pair<File, File> jlrRIMGenerateInitialReport(int firma, Brand brand) throws CobolRuntimeException {
        String data = callJLRPRIMInterface("001JPRS6.cob", 1, firma, brand, null);
        Pattern p = Pattern.compile("([\\w\\.]+)\\|([\\w\\.]+)");

        logger.trace("Rückmeldung: '" + data + "'");
        Matcher m = p.matcher(data);
        if (!m.matches()) {
            logger.error("[jlrRIMGenerateInitialReport] Die Rückmeldung des DMS wurde nicht erkannt: " + data);
            throw new CobolRuntimeException("Die Rückgame des DMS entsprach nicht dem erwarteten Format");
        }

        File rp1 = new File(serverContext.getDmsEngine().getDmsTmpPath(), m.group(1));
        File rp2 = new File(serverContext.getDmsEngine().getDmsTmpPath(), m.group(2));

        if (!rp1.exists()) {
            throw new CobolRuntimeException("Die gemeldete Datei " + rp1.getAbsolutePath() + " existiert nicht");
        }

        if (!rp2.exists()) {
            throw new CobolRuntimeException("Die gemeldete Datei " + rp2.getAbsolutePath() + " existiert nicht");
        }

        return Pair.with(rp1, rp2);
    }

    /**
     * The whole trimmed answer is taken as one file name in the DMS temp directory, and that file
     * must exist.
     */
    @Override
    public File jlrRIMGenerateDailyReport(int firma, Brand brand) throws CobolRuntimeException {
        String data = callJLRPRIMInterface("002JPRS6.cob", 1, firma, brand, null);
        File file = new File(serverContext.getDmsEngine().getDmsTmpPath(), data);

        if (!file.exists()) {
            throw new CobolRuntimeException("Die gemeldete Datei " + file.getAbsolutePath() + " existiert nicht");
        }

        return file;
    }

    /**
     * Same flow as the daily report, with a different program.
     */
    @Override
    public File jlrRIMGenerateWeeklyReport(int firma, Brand brand) throws CobolRuntimeException {
        String data = callJLRPRIMInterface("003JPRS6.cob", 1, firma, brand, null);
        File file = new File(serverContext.getDmsEngine().getDmsTmpPath(), data);

        if (!file.exists()) {
            throw new CobolRuntimeException("Die gemeldete Datei " + file.getAbsolutePath() + " existiert nicht");
        }

        return file;
    }

    /**
     * Passes the file name in the data field; the program's answer is not used.
     */
    @Override
    public void jlrRIMImportOrderConfirmation(int firma, Brand brand, String fileName) throws CobolRuntimeException {
        callJLRPRIMInterface("004JPRS6.cob", 1, firma, brand, fileName);
    }

    /**
     * Shared call for the report programs. It checks the program's meta version, accepts only the
     * two supported brands, and passes their internal key in a 2-character field. data is both
     * input and output in a 10000-character field, and its trimmed content is returned.
     */
    private String callJLRPRIMInterface(String program, int metaVersion, int firma, Brand brand, String data) throws CobolRuntimeException {
        ensureMetaVersion(program, metaVersion);

        CobolString cobolData = new CobolString(10000, data);
        String hc = "";

        switch (brand) {
            case JAGUAR:
                hc = brand.getInternalKey();
                break;
            case LAND_ROVER:
                hc = brand.getInternalKey();
                break;
            default:
                throw new CobolRuntimeException("Nicht unterstützter Hersteller");
        }

        CobolParameter params = new CobolParameter("firma", "hc", "data");
        params.setParameter("firma", firma);
        params.setParameter("hc", new CobolString(2, hc));
        params.setParameter("data", cobolData);

        cobolEngine.callProgram(program, params);

        return params.getParameter("data").toString().trim();
    }

    /**
     * Exports to a brand-specific XML file in the DMS temp directory, plus a second file for two
     * of the three supported brands, whose name the program returns in out-file2. An existing
     * result file is deleted first, so its presence after the call shows the program wrote it
     * anew.
     */
    @Override
    public Pair<File, File> snaponPrism(int firma, Brand brand, LocalDateTime exportDateTime) throws CobolRuntimeException, IOException {
        ensureMetaVersion("001PRISM.cob", 4);

        if (exportDateTime == null) {
            throw new CobolRuntimeException("Das Export-Datum darf nicht leer sein");
        }

        String hc = "";
        String resultFilename = "";
        switch (brand) {
            case JAGUAR:
                hc = brand.getInternalKey();
                resultFilename = "jag-prism.xml";
                break;
            case LAND_ROVER:
                hc = brand.getInternalKey();
                resultFilename = "lan-prism.xml";
                break;
            case NISSAN:
                hc = brand.getInternalKey();
                resultFilename = "nis-prism.xml";
                break;
            default:
                throw new CobolRuntimeException("Nicht unterstützter Hersteller");
        }

        File file1 = new File(serverContext.getDmsEngine().getDmsTmpPath(), resultFilename);
        if (file1.exists()
                && !file1.delete()) {
            throw new IOException("Die Datei " + file1.getName() + " existiert bereits und ein Versuch diese Datei zu löschen schlug fehl");
        }

        File file2 = null;
        CobolParameter params = new CobolParameter("firma", "hc", "datum", "out-file2");
        params.setParameter("firma", firma);
        params.setParameter("hc", new CobolString(2, hc));
        params.setParameter("out-file2", new CobolString(50));
        params.setParameter("datum", exportDateTime.format(DateUtils.dateTimeFormatter_ddMMyyyyHHmmss));

        // An export date more than one month back takes the long-running call: two months back
        // does, while two weeks back uses the normal call.
        if (exportDateTime.plusMonths(1).isBefore(LocalDateTime.now())) {
            // längere Zeit - starte die lang laufende Methode
            cobolEngine.callLongRunningProgram("001PRISM.cob", params);

        } else {
            cobolEngine.callProgram("001PRISM.cob", params);
        }

        if (!file1.exists()) {
            throw new CobolRuntimeException("Die laut definition abgestellte Datei '" + file1.getAbsolutePath() + "' existiert nicht");
        }

        // Only the brands that deliver a second file read out-file2; for the third brand the
        // second element stays null.
        switch (brand) {
            // Land Rover und Jaguar geben auch eine zweite Datei zurück
            case JAGUAR:
            case LAND_ROVER:
                String fileName = params.getParameter("out-file2").toString().trim();
                if (fileName == null || "".equals(fileName)) {
                    throw new CobolRuntimeException("Bei Jaguar und Landrover wird eine zweite Export-Datei erwartet");

                } else {
                    file2 = new File(serverContext.getDmsEngine().getDmsTmpPath(), fileName);
                    if (!file2.exists()) {
                        throw new CobolRuntimeException("Die angegebene zweite Export-Datei '" + file2.getAbsolutePath() + "' existiert nicht");
                    }
                }
                break;

            case NISSAN:
                break;

            default:
                throw new CobolRuntimeException("Nicht unterstützter Hersteller");
        }

        return Pair.with(file1, file2);
    }

    /**
     * Writes a CSV export to a fixed file name in the DMS temp directory and returns it with the
     * last bill date and the out-hdlnr value the program reports. Any old file is deleted first.
     * Status 1 from the program makes the method return null instead of throwing, so callers must
     * handle null.
     */
    @Override
    public Triplet<File, LocalDate, String> toyotaEfa(int firma, LocalDateTime exportDateTime) throws CobolRuntimeException, IOException {
        ensureMetaVersion("001efar6.cob", 1);

        if (exportDateTime == null) {
            throw new CobolRuntimeException("Das Export-Datum darf nicht leer sein");
        }

        File exportFile = new File(serverContext.getDmsEngine().getDmsTmpPath(), "TOYOTA-E-FA.CSV");
        if (exportFile.exists()
                && !exportFile.delete()) {
            throw new IOException("Die Datei " + exportFile.getName() + " existiert bereits und ein Versuch diese Datei zu löschen schlug fehl");
        }

        CobolParameter params = new CobolParameter("firma", "datum", "uhrzeit", "out-hdlnr");
        // Two zeros are appended to the 14-digit time stamp. The first 8 digits become datum, and
        // the remaining 8, e.g. "14300500" for 14:30:05, become uhrzeit.
        String time_yyyyMMddHHmmss00 = exportDateTime.format(DateUtils.dateTimeFormatter_yyyyMMddHHmmss) + "00";

        params.setParameter("firma", firma);
        params.setParameter("datum", time_yyyyMMddHHmmss00.substring(0, 8));
        params.setParameter("uhrzeit", time_yyyyMMddHHmmss00.substring(8));
        params.setParameter("out-hdlnr", new CobolString(5));

        try {
            if (exportDateTime.plusMonths(1).isBefore(LocalDateTime.now())) {
                // längere Zeit - starte die lang laufende Methode
                cobolEngine.callLongRunningProgram("001efar6.cob", params);

            } else {
                cobolEngine.callProgram("001efar6.cob", params);
            }

        } catch (CobolRuntimeException e) {
            if (e.getStatusCode() == 1) {
                return null;

            } else {
                throw e;
            }
        }

        if (!exportFile.exists()) {
            throw new CobolRuntimeException("Die laut Definition erstellte Export-Datei '" + exportFile.getAbsolutePath() + "' existiert nicht");
        }

        LocalDate lastBillDate = null;
        // datum is read back after the call as the last bill date in yyyyMMdd form; text that does
        // not parse ends the call with a CobolRuntimeException.
        String lastBillDateString = params.getParameter("datum").toString().trim();
        try {
            lastBillDate = LocalDate.parse(lastBillDateString, DateUtils.dateTimeFormatter_yyyyMMdd);

        } catch (DateTimeParseException e) {
            throw new CobolRuntimeException("Fehler bei der Interpretation des letzten Rechnungsdatums '" + lastBillDateString + "'", e);
        }

        return Triplet.with(exportFile, lastBillDate, params.getParameter("out-hdlnr").toString().trim());
    }

    /**
     * Passes the file path in a 256-character field next to an empty 30-character field; nothing
     * is read back.
     */
    @Override
    public void fordCustomerUpdateImport(int firma, String fileName) throws CobolRuntimeException {
        ensureMetaVersion("C66XFIR6.COB", 1);

        CobolParameter params = new CobolParameter("firma", "com-kunde-fordid", "com-filepath");
        params.setParameter("firma", firma);
        params.setParameter("com-kunde-fordid", new CobolString(30));
        params.setParameter("com-filepath", new CobolString(256, fileName));

        cobolEngine.callProgram("C66XFIR6.COB", params);
    }

    /**
     * The file name goes into the 10000-character data field, and aktion is sent as an empty
     * 30-character field.
     */
    @Override
    public void fordVehicleOrderInformation(int firma, String fileName) throws CobolRuntimeException {
        ensureMetaVersion("FordVehicleOrderInfo.cob", 1);

        CobolParameter params = new CobolParameter("aktion", "firma", "data");
        params.setParameter("aktion", new CobolString(30));
        params.setParameter("firma", firma);
        params.setParameter("data", new CobolString(10000, fileName));

        cobolEngine.callProgram("FordVehicleOrderInfo.cob", params);
    }

    /**
     * Same request/answer pattern as the other action-based call above, on another program:
     * com-data returns the trimmed answer, using ISO-8859-1 encoding.
     */
    @Override
    public String fordOnlineServiceBooking(String aktion, int firma, String data) throws CobolRuntimeException {
        ensureMetaVersion("FordOnlineBooking.cob", 1);
        CobolParameter cobolParams = new CobolParameter("com-aktion", "com-firma", "com-data");
        cobolParams
                .setParameter("com-aktion", new CobolString(30, aktion))
                .setParameter("com-firma", firma)
                .setParameter("com-data", new CobolString(10000, data));

        try {
            cobolEngine.callProgram("FordOnlineBooking.cob", cobolParams, "ISO8859-1");

        } catch (UnsupportedEncodingException e) {
            throw new CobolRuntimeException(e);
        }

        return cobolParams.getParameter("com-data").toString().trim();
    }

    /**
     * printVariation, printerName and printParams must be non-null. A null user becomes empty, and
     * firma is clamped to 0 to 9, so -3 becomes 0 and 12 becomes 9. Before the call, configuration
     * conflicts are resolved and the working directory is reset, and the call gets a 60-second
     * timeout.
     */
    @Override
    public void print(int firma, String user, PrintJobDto.PrintVariation printVariation, String printerName, String printTitle, String printParams) throws CobolRuntimeException {
        Objects.requireNonNull(printVariation);
        Objects.requireNonNull(printerName);
        Objects.requireNonNull(printParams);

        if (user == null)
            user = "";

        if(firma < 0) {
            firma = 0;
        } else if(firma > 9) {
            firma = 9;
        }

        ensureMetaVersion("001druck.cob", 1);

        try {
            // An unresolved configuration conflict stops the print before any COBOL program runs.
            dmsEngine.checkAndSolveConfigurationConflict();

        } catch(IOException e) {
            throw new CobolRuntimeException("Es gibt einen Konflikt mit einer bestehenden Konfigurationsdatei der nicht behoben werden konnte", e);
        }

        // Arbeitsverzeichnis auf den DMS-Basispfad setzen
        resetSystem();

        // zweck receives the variation's internal id, and the strings go into fixed-width fields
        // of 6, 100, 100 and 1000 characters.
        CobolParameter params = new CobolParameter("firma", "user", "zweck", "drucker", "titel", "params");
        params.setParameter("firma", firma);
        params.setParameter("user", new CobolString(6, user));
        params.setParameter("zweck", printVariation.getInternalId());
        params.setParameter("drucker", new CobolString(100, printerName));
        params.setParameter("titel", new CobolString(100, printTitle));
        params.setParameter("params", new CobolString(1000, printParams));

        // lange Zeitspanne rechnen
        cobolEngine.callProgram("001druck.cob", params, 60000, true);
    }
}
