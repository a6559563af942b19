package de.pridanex.core.dms;

import de.pridanex.api.auth.AuthentificationException;
import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.shared.security.User;
import de.lanvotix.globals.Brand;
import de.kfz3000plus.shared.dto.EmployeeDto;
import de.kfz3000plus.shared.dto.LoginInfosDto;
import de.kfz3000plus.shared.dto.PrintJobDto;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.javatuples.Pair;
import org.javatuples.Triplet;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Gives access to the DMS data of its companies. Almost every call names the company by its
 * firmennummer; getFirmen lists the companies.
 */
public interface DMSDAO {
	/**
	 * The two trailing zeros are literal characters, not pattern letters. So 14:05:09 formats as
	 * "14050900", always eight digits, and parsing requires the closing "00".
	 */
	public static final SimpleDateFormat CobolTimeFormat_HHmmss00 = new SimpleDateFormat("HHmmss00");
	/**
	 * This uses the same pattern as the SimpleDateFormat above, for java.time values. Every
	 * SimpleDateFormat here has such a twin except insertSMSLog_SenderTimeFormat.
	 */
	public static final DateTimeFormatter dateTimeFormatter_CobolTimeFormat_HHmmss00 = DateTimeFormatter.ofPattern("HHmmss00");
	/**
	 * The result is fourteen digits with no separators, running from the year down to the seconds.
	 * As text it sorts chronologically, and as a number it fits in a long.
	 */
	public static final SimpleDateFormat insertSMSLog_SenderTimeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	
	/**
	 * Only month and day are kept. Text in this form cannot be turned back into a full date
	 * without a year from elsewhere.
	 */
	public static final SimpleDateFormat CobolDate_MMdd = new SimpleDateFormat("MMdd");
	public static final DateTimeFormatter dateTimeFormatter_CobolDate_MMdd = DateTimeFormatter.ofPattern("MMdd");
	
	/**
	 * Putting the year first makes these strings sort in date order.
	 */
	public static final SimpleDateFormat CobolDate_yyyyMMdd = new SimpleDateFormat("yyyyMMdd");
	public static final DateTimeFormatter dateTimeFormatter_CobolDate_yyyyMMdd = DateTimeFormatter.ofPattern("yyyyMMdd");
	
	/**
	 * Putting the day first means these strings do not sort by date. The SimpleDateFormat
	 * constants render a Date in the default time zone read when the interface is initialised.
	 */
	public static final SimpleDateFormat CobolDate_ddMMyyyy = new SimpleDateFormat("ddMMyyyy");
	public static final DateTimeFormatter dateTimeFormatter_CobolDate_ddMMyyyy = DateTimeFormatter.ofPattern("ddMMyyyy");

	public List<Firma> getFirmen() throws DMSRuntimeException;

	/**
	 * Alle Funktionen auf Datenbank Ebene benötigen einen DMS Key um zu wissen von welchem
	 * DMS sie die Daten holen müssen.
	 * Wichtig zu wissen ist das es nur einen DMS Key gibt wen niemals die Daten zwischen zwei DMS geteilt werden müssen.
	 * 
	 * Wenn es Daten geben sollte für die der DMS Key verwendet wird, auf die auch vom anderen DMS zugegriffen werden muss
	 * (weil es kein geteilte Daten sind), dann muss die Funktion es entsprechen regeln.
	 * 
	 * @return Der DMS Key
	 */
	public String getDmsKey() throws DMSRuntimeException;

	public int getDmsKdnr() throws DMSRuntimeException;

	public String getDmsKunde() throws DMSRuntimeException;

	public boolean isModuleEnabled(int firmennummer, int modul) throws DMSRuntimeException;

	public FibuType getFibuType(int firmennummer) throws DMSRuntimeException;

	/**
	 * <p>Gibt alle verfügbaren Herstelleradressen zurück.</p>
	 * <p>Example: <pre>
	 * [
	 *	  {
	 *	    "adnr": 6,
	 *	    "geschart": "G",
	 *	    "bezeichnung": "VW/SKODA/SEAT (SOWIE HYUNDAI)",
	 *	    "sorte": "H",
	 *	    "lfdnr": 3200002,
	 *	    "email": "",
	 *	    "luecke": "C",
	 *	    "nummer": 31102,
	 *	    "koerper": { },
	 *	    "name2": "",
	 *	    "hersteller": "VW",
	 *	    "land": "D",
	 *	    "kz": "4557",
	 *	    "name4": "",
	 *	    "name3": "",
	 *	    "name1": "VW / AUDI WOLFSBURG",
	 *	    "ort": "WOLFSBURG",
	 *	    "druckstring": "",
	 *	    "kommunikation": "I",
	 *	    "schluessel": "M00010003",
	 *	    "webadresse": ""
	 *	  }
	 *	]
	 * </pre></p>
	 * @param firmennummer
	 * @return
	 * @throws DMSRuntimeException
	 */
	public JSONArray getHersteller(int firmennummer) throws DMSRuntimeException, IOException;

	/**
	 * <p>Gibt die Adresse zu dem Herstellercode zurück mit dem beginn des Herstellercodes angegeben werden.</p>
	 * <p>Example: <pre>
	 * {
	 *	  "adnr": 6,
	 *	  "geschart": "G",
	 *	  "bezeichnung": "VW/SKODA/SEAT (SOWIE HYUNDAI)",
	 *	  "sorte": "H",
	 *	  "lfdnr": 3200002,
	 *	  "email": "",
	 *	  "luecke": "C",
	 *	  "nummer": 31102,
	 *	  "koerper": { },
	 *	  "name2": "",
	 *	  "hersteller": "VW",
	 *	  "land": "D",
	 *	  "kz": "4557",
	 *	  "name4": "",
	 *	  "name3": "",
	 *	  "name1": "VW / AUDI WOLFSBURG",
	 *	  "ort": "WOLFSBURG",
	 *	  "druckstring": "",
	 *	  "kommunikation": "I",
	 *	  "schluessel": "M0001000{N/S}",
	 *	  "webadresse": ""
	 *	}
	 * </pre></p>
	 * @param firmennummer
	 * @param hc
	 * @return
	 * @throws DMSRuntimeException
	 */
	public JSONObject getHersteller(int firmennummer, String hc) throws DMSRuntimeException, IOException;

	public Brand getBrandFromHC(int firmennummer, String hc) throws DMSRuntimeException, IOException;

	/**
	 * Liest alle Belegbezeichnungen für Werkstatbelege aus
	 * 
	 * @param firmennummer
	 * @return
	 * @throws DMSRuntimeException 
	 */
	public Map<Integer, String> getBelegbezeichnungenWerkstatt(int firmennummer) throws DMSRuntimeException;

	/**
	 * <p>Return value:</p>
	 * <p><pre>
	 * {
	 *	  "lieferadresseagb": true,
	 *	  "eigeneWagen1": 2,
	 *	  "multiGebaeude": false,
	 *	  "importFIAT": false,
	 *	  "schrittgeschwindigkeit1": 120,
	 *	  "telefon": true,
	 *	  "eigeneWagen2": 0,
	 *	  "loginPassword": "",
	 *	  "maximaleTeileSuche": 15,
	 *	  "mcsChecklist": "",
	 *	  "verwaltergebaeude": false,
	 *	  "catiufo": false,
	 *	  "importVolvo": false,
	 *	  "verkaufspreisZeit": "0900",
	 *	  "terrorliste": true,
	 *	  "loginPasswordAlt": "",
	 *	  "wochentag": "06.02.2019",
	 *	  "datevBK": "Y",
	 *	  "bausoftHost": "",
	 *	  "bausoftFirma": 0,
	 *	  "anfragefristEhltage": 4,
	 *	  "wagentyp": "K",
	 *	  "version": "2019.2.0.329",
	 *	  "summen": 0,
	 *	  "nullpreiskz": false,
	 *	  "anfragefrist": 3,
	 *	  "drogeriemartkz": true,
	 *	  "serverVersion": "01.00",
	 *	  "kalkulationGebrauchtwagen": "K",
	 *	  "maximaleLeasingZeichen": "32",
	 *	  "tabletBezeichnung": "",
	 *	  "cati": "I",
	 *	  "loginPasswordGueltig": "20201231",
	 *	  "lexware": "I",
	 *	  "importVW": false,
	 *	  "excelAjourServiceHeft": false,
	 *	  "eigeneWagen": "",
	 *	  "ndl": true,
	 *	  "datevEDVKz": "L",
	 *	  "prkz": false,
	 *	  "importAudi": false,
	 *	  "maximaleMietwagenKm2": 0,
	 *	  "maximaleMietwagenKm3": 0,
	 *	  "maximaleMietwagenKm1": 0,
	 *	  "feldnamenInAdressfeldern": true,
	 *	  "crefo": false,
	 *	  "lagernummer": true,
	 *	  "alwiduebergabe": true,
	 *	  "faxlogokurz": false,
	 *	  "vwTeileversand": true,
	 *	  "woh": false,
	 *	  "firmalock": false,
	 *	  "reifenlagerStorage": true,
	 *	  "nacht": false
	 *	}
	 * </p>
	 * @param firmennummer
	 * @return
	 * @throws DMSRuntimeException 
	 */
	public JSONObject getParameter(int firmennummer) throws DMSRuntimeException, IOException;

	String getModules(int firmennummer) throws DMSRuntimeException;
	
	int getParameter(int firmennummer, String programm, int parameterNr) throws DMSRuntimeException, IOException;

	/**
	 * Holt aktuell ein Token und die Session aus dem DMS
	 * 
	 * @param user
	 * @param password
	 * @param firmennummer
	 * @return
	 * @throws AuthentificationException 
	 */
	public Pair<User, EmployeeDto> authUser(String user, String password, int firmennummer) throws AuthentificationException;

	public LoginResults login(String kuerzel, String passwort, int firmennummer, String dmsSessionId, int port) throws AuthentificationException;

	public void logout(int firmennummer, String dmsSessionId) throws DMSRuntimeException;

	/**
	 * Liest ein ob die Nachtroutine gestartet werden kann
	 * 
	 * @param firmennummer
	 * @return
	 * @throws DMSRuntimeException
	 */
	public LoginInfosDto.NachtroutineState releaseNachtroutine(int firmennummer) throws DMSRuntimeException;

	public void insertSMSLog(int firmennummer, long ausfuehrungszeit, String stationsname, String bedienerKuerzel, boolean istKunde, int kundennummer, String telefonnummer, String programmname, String nachricht, String fehler) throws DMSRuntimeException;

	public File exportBirthdaySMSCustomers(int firmennummer, Date datum) throws DMSRuntimeException;

	public File exportAppointmentSMSCustomers(int firmennummer, Date datum) throws DMSRuntimeException;

	public File exportNetconnectionData(int firmennummer) throws DMSRuntimeException;

	/**
	 * Exportiert die Mitarbeiter im JSON Format
	 * 
	 * @param firmennummer
	 * @param from
	 * @return
	 * @throws DMSRuntimeException 
	 */
	public JSONArray exportMitarbeiter(int firmennummer, LocalDateTime from) throws DMSRuntimeException;

	public String hyundaiWorkshopAutomationCall(String aktion, int firmennummer, String data) throws CobolRuntimeException;

	public String fordOnlineServiceBooking(String aktion, int firmennummer, String data) throws CobolRuntimeException;

	public Pair<File, File> jlrRIMGenerateInitialReport(int firmenNummer, Brand brand) throws CobolRuntimeException;

	public File jlrRIMGenerateDailyReport(int firmenNummer, Brand brand) throws CobolRuntimeException;
	
	public File jlrRIMGenerateWeeklyReport(int firmenNummer, Brand brand) throws CobolRuntimeException;

	public void jlrRIMImportOrderConfirmation(int firmenNummer, Brand brand, String filePath) throws CobolRuntimeException;

	public Pair<File, File> snaponPrism(int firmenNummer, Brand brand, LocalDateTime heute) throws CobolRuntimeException, IOException;

	/**
	 * Führt den Toyota EFA Export durch
	 * 
	 * @param firmennummer
	 * @param heute
	 * @return Ein Tripel mit dem Exportierten file, das Datum des letzten Exportieren Autos, und der zeitstempel des Exports, also das Heute Datum im Format yyyyMMdd
	 * @throws CobolRuntimeException
	 * @throws IOException
	 */
	public Triplet<File, LocalDate, String> toyotaEfa(int firmennummer, LocalDateTime heute) throws CobolRuntimeException, IOException;

	public void fordCustomerUpdateImport(int firmennummer, String fileFullPath) throws CobolRuntimeException;

	public void fordVehicleOrderInformation(int firmennummer, String fileFullPath) throws CobolRuntimeException;

	public void print(int firmennummer, String user, PrintJobDto.PrintVariation variation, String drucker, String titel, String params) throws CobolRuntimeException;

	public void resetSystem() throws CobolRuntimeException;

}
