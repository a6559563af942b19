/*
 * Receives Ford online service booking requests on the generic message channel "Ford::OSB". It
 * finds the company configuration whose site code matches the request and passes one of three
 * actions to the DMS through a single COBOL call. start registers this object as the receiver and
 * shutdown removes it; between those calls genericServletRequest checks the shared parameters and
 * dispatches by method name. Availability and appointment creation turn zoned timestamps into
 * server-local time before the call, store request and response copies as trace files, and parse
 * the DMS output as JSON. configChange checks that a company enabling OSB also has a dealer
 * number.
 */
package de.pridanex.core.service.manufacturer.ford.osb;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.generic.JSONMethodResponse;
import de.pridanex.core.service.DynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.fernausoft.commons.JSONUtils;
import de.fernausoft.commons.StringUtils;
import de.fernausoft.commons.Utils;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.kfz3000plus.shared.db.file.DatabaseFileException;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.db.file.metadata.Metadata;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class OSBContext implements DynamicSubService, GenericServlet {

	/**
	 * Parses incoming timestamps that must carry an offset in the XX form, such as +0100 or Z; an
	 * offset written with a colon does not match this pattern.
	 */
	private static final DateTimeFormatter osbZonedFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXX");
	/**
	 * Output form handed to the DMS: the same fields with no offset, read as server-local time.
	 */
	private static final DateTimeFormatter osbLocalFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
	
	private static Logger logger = Logger.getLogger(OSBContext.class);
	
	/**
	 * Konvertiert einen Datetime String (inkl. Zonen-Offset) in
	 * einen Datetime String in der aktuellen Zeitzone (ohne Offset).
	 */
	private static String convertZonedDateTimeToLocalDateTimeString(String osbZonedDateTimeString) throws DateTimeParseException {
		// Throws DateTimeParseException when the offset is missing or the text deviates from the
		// pattern; callers turn that into PARAMETER_FORMAT_ERROR.
		ZonedDateTime osbTimeParsed = ZonedDateTime.parse(osbZonedDateTimeString, osbZonedFormat);

		// Keeps the instant and shifts the clock fields into the JVM default zone, so the result
		// depends on the server's zone setting; for example, T08:30:00+0000 on a server at UTC+2
		// becomes T10:30:00.
		return osbTimeParsed.withZoneSameInstant(ZoneId.systemDefault()).format(osbLocalFormat);
	}
	
	/**
	 * Single source for the server context, DMS engine, company configurations and service file
	 * server used by every request.
	 */
	private FordService fordService;
	
	public OSBContext(FordService fordService) {
		this.fordService = fordService;
	}

	@Override
	public void start() throws ServiceException {
		// The receiver key must match the one removed in shutdown, or a stale receiver stays
		// registered.
		this.fordService.getServerContext().getGenericMessageReceiverContext().setGenericServerMessageReceiver("Ford::OSB", this);
	}

	@Override
	public void shutdown() {
		this.fordService.getServerContext().getGenericMessageReceiverContext().removeGenericServerMessageReceiver("Ford::OSB");
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		
		// Checks every company the DMS engine knows, not only those touched by the change.
		List<Firma> firmen = fordService.getServerContext().getDmsEngine().getFirmen();
		
		ConfigurationChangeEntry entry = null;
		
		for(Firma f : firmen) {
			// The entry is dereferenced without a null check, so the event is expected to supply
			// this key for every company.
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].osb.enable");
			
			// Only an enabled OSB needs a dealer number; a disabled one is always accepted.
			if(entry.getNewValue().getBoolean()) {
				ConfigurationChangeEntry checkParam = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].dealer-number");
				
				if(!checkParam.getNewValue().isNotEmpty()) {
					// The error is attached to the enable entry, not to the dealer-number entry,
					// so the message appears on the setting that caused the check.
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "OnlineServiceBooking in Firma " + f.getFirmenNr() + " benötigt die Händlernummer");
				} else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				}
			} else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
		}
	}
	
	@Override
	public GenericServletResponse genericServletRequest(final String method, final GenericServletParameter parameter) throws GenericException {
		JSONObject requestParameter = parameter.getRequestParameter();

		// All three shared parameters are checked before any of them is read, whatever the method.
		JSONUtils.requireParameterNonNull(requestParameter, "site-code");
		JSONUtils.requireParameterNonNull(requestParameter, "ford-tracking-id");
		JSONUtils.requireParameterNonNull(requestParameter, "remote-host");
		
		String siteCode = null;
		String fordTrackingId = null;
		String remoteHost = null;
		
		try {
			siteCode = requestParameter.getString("site-code");
			fordTrackingId = requestParameter.getString("ford-tracking-id");
			remoteHost = requestParameter.getString("remote-host");
		} catch (RuntimeException e) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR);
		}
		
		CompanyConfiguration config = null;

		// The first configuration whose site code matches, ignoring case, wins; later duplicates
		// are never reached, and a null site code in a configuration simply fails to match.
		for (CompanyConfiguration c : fordService.getCompanyConfigurations()) {
			if (siteCode.equalsIgnoreCase(c.getSiteCode())) {
				config = c;
				break;
			}
		}

		if (config == null) {
			throw new GenericException("SiteCode " + siteCode + " passt zu keinen lokalen Einstellungen");
		}

		// A known site code alone is not enough; the company must also have OSB switched on.
		if (!config.isOsbEnabled()) {
			throw new GenericException("Für SiteCode " + siteCode + " wurde die Schnittstelle OSB nicht aktiviert");
		}
		
		// Method names are compared exactly and are case-sensitive; each action gets the resolved
		// configuration and the tracking id and host read above.
		switch (method) {
		case "getAvailability":
			return new JSONMethodResponse(this.getAvailability(config, fordTrackingId, remoteHost, requestParameter));
		case "createAppointment":
			return new JSONMethodResponse(this.createAppointment(config, fordTrackingId, remoteHost, requestParameter));
		case "cancelAppointment":
			return new JSONMethodResponse(this.cancelAppointment(config, fordTrackingId, remoteHost, requestParameter));
		default:
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, String.format("Methode %s unbekannt", method));
		}		
	}
	
	private JSONObject getAvailability(CompanyConfiguration companyConfiguration, String fordTrackingId, String remoteHost, JSONObject parameter) throws GenericException {
		DatabaseFileServer dbFileServer = fordService.getServiceFileServer();
		
		if(logger.isDebugEnabled()) {
			logger.debug(String.format("[Firma:%d, HändlerNummer:%s, GetAvailability] Anfrage Terminliste. Remote-Addr: %s", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber(), remoteHost));
		}
		
		if(logger.isTraceEnabled()) {
			logger.trace(parameter.toString(2));
		}
		
		// options is the only optional field; the other three are required and checked below.
		String appointmentType = JSONUtils.getStringOrNull(parameter, "appointmentType");
		String startDateTime = JSONUtils.getStringOrNull(parameter, "startDateTime");
		String endDateTime = JSONUtils.getStringOrNull(parameter, "endDateTime");
		String options = JSONUtils.getStringOrNull(parameter, "options");
		
		if(StringUtils.isEmpty(appointmentType)) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "appointmentType wurde nicht angegeben");
		}
		
		if(StringUtils.isEmpty(startDateTime)) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "startDateTime wurde nicht angegeben");
		}
		
		if(StringUtils.isEmpty(endDateTime)) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "endDateTime wurde nicht angegeben");
		}
		
		if(appointmentType == null) { appointmentType = ""; }		
		if(startDateTime == null) { startDateTime = ""; }		
		if(endDateTime == null) { endDateTime = ""; }		
		// A missing options becomes an empty last field, e.g. type X yields "X|<start>|<end>|".
		if(options == null) { options = ""; }
		
		try {
			// Converts only non-empty values, leaving any empty field empty in the joined data.
			if(!"".equals(startDateTime)) {
				startDateTime = convertZonedDateTimeToLocalDateTimeString(startDateTime);
			}
		} catch (DateTimeParseException e) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Format error startDateTime", e);
		}
		
		try {
			if(!"".equals(endDateTime)) {
				endDateTime = convertZonedDateTimeToLocalDateTimeString(endDateTime);
			}
		} catch (DateTimeParseException e) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "Format error endDateTime", e);
		}
		
		// Values are joined without escaping, so the DMS reads them by position in this fixed
		// order.
		String data = String.join("|",
				appointmentType,
				startDateTime,
				endDateTime,
				options);
		
		Path file = null;
		
		try {
			// For this action the COBOL call returns the name of a result file it wrote into the
			// DMS tmp path, not the data itself.
			String fileName = this.cobolCall("getAvailability", companyConfiguration.getFirma().getFirmenNr(), data);
			file = fordService.getServerContext().getDmsEngine().getTmpPath().resolve(fileName);
		} catch (CobolRuntimeException e) {
			logger.error(String.format("[Firma:%d, HändlerNummer:%s, GetAvailability] Fehler während der Verarbeitung der Anfrage im DMS", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()), e);
			throw new GenericException(extractErrorCodeFromException(e), e);
		}
		
		// A returned name without a matching file is treated as no data from the DMS.
		if(!Files.exists(file)) {
			logger.error(String.format("[Firma:%d, HändlerNummer:%s, GetAvailability] Das DMS lieferte keine Resultat-Datei im TMP-ORdner", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()));
			throw new GenericException("Keine Daten vom DMS erhalten");
		}
		
		try {

			// Keeps a trace copy of the DMS result; a storage failure is only logged so the caller
			// still gets its answer.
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
			logger.error("Fehler bei der Speicherung der Daten in der DB", e);
		}
		
		try {
			// The DMS writes the file in the IBM850 charset, so it must be decoded with that
			// charset before parsing as JSON; the file is left in place afterwards.
			return new JSONObject(Utils.readFileContentAsString(file.toFile(), Charset.forName("IBM850")));
		} catch (IOException e) {
			logger.error(String.format("[Firma:%d, HändlerNummer:%s, GetAvailability] IO-Fehler während der Verarbeitung der Anfrage im DMS", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()), e);
			throw new GenericException(e);
		} catch (JSONException e) {
			logger.error(String.format("[Firma:%d, HändlerNummer:%s, GetAvailability] Die Antwort vom DMS war kein JSON", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()), e);
			throw new GenericException("Die Antwort vom DMS war kein JSON", e);
		}
	}
	
	private JSONObject createAppointment(CompanyConfiguration companyConfiguration, String fordTrackingId, String remoteHost, JSONObject parameter) throws GenericException {
		DatabaseFileServer dbFileServer = fordService.getServiceFileServer();

		if(logger.isDebugEnabled()) {
			logger.debug(String.format("[Firma:%d, HändlerNummer:%s, CreateAppointment] Erstellen eines Termins. Remote-Addr: %s", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber(), remoteHost));
		}
		
		if(logger.isTraceEnabled()) {
			logger.trace(parameter.toString(2));
		}
		
		// Als JSON-String kommt das Objekt mit den Terminparametern
		String request = JSONUtils.getStringOrNull(parameter, "request");
		
		if(StringUtils.isEmpty(request)) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "request wurde nicht angegeben");
		}		

		try {
			JSONObject requestParsed = new JSONObject(request);
			
			String appointmentDateOriginal = JSONUtils.getStringOrNull(requestParsed, "appointmentDate");
			
			// appointmentDate is the only field this method inspects; the rest of the request goes
			// to the DMS untouched.
			if(appointmentDateOriginal == null) {
				throw new GenericException(ErrorCode.PARAMETER_MISSING, "Missing required parameter appointmentDate in request json");
			}
			
			// Originales Datum aufbewahren
			requestParsed.put("appointmentDate-original", appointmentDateOriginal);
			// Und Datum Umwandeln (somit behält man immernoch das original bei.)
			requestParsed.put("appointmentDate", convertZonedDateTimeToLocalDateTimeString(appointmentDateOriginal));
			
			// The rewritten request now carries both the zoned original and the local form of the
			// date.
			request = requestParsed.toString();
		} catch (JSONException e) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "request not valid json string", e);
		} catch (DateTimeParseException e) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "appointmentDate is not valid time format", e);
		}
		
		try {
			// The trace copy is taken after the date rewrite, so it shows exactly what the DMS
			// receives.
			dbFileServer.createDatabaseFileBuilder()
					.from(request)
					.setName("createAppointmentRequest.json")
					.setCompanyCode(companyConfiguration.getFirma().getFirmenNr())
					.setMediaType("application/json")
					.withMetadata(dbFileServer.createMetadataBuilder()
							.setDirection(Metadata.Direction.Incoming)
							.setInterface(Interface.ID0439)
							.setBrand(Brand.FORD)
							.isTraceFile()
							.build())
					.build();
		} catch (DatabaseFileException e) {
			logger.error("Fehler bei der Speicherung der Daten in der DB", e);
		}
		
		Path tmpPath = fordService.getServerContext().getDmsEngine().getTmpPath();
		// The tracking id becomes the file name of the request in the DMS tmp path.
		Path requestFileCandidate = tmpPath.resolve(fordTrackingId + ".json");
		
		// Rejects ids that resolve outside the tmp path after normalising; for example "../x"
		// lands in the parent folder and fails the startsWith test.
		if (!requestFileCandidate.toAbsolutePath().normalize().startsWith(tmpPath.toAbsolutePath().normalize())) {
			throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR, "ford-tracking-id ist ungültig");
		}
		
		Path requestFile = null;
		
		try {
			// requestFile is set before writing so the finally block tries to delete it even if
			// the write itself failed.
			requestFile = requestFileCandidate;
			// Written in IBM850 to match the charset the DMS uses for its files.
			Utils.writeStringToPath(requestFile, request, Charset.forName("IBM850"));
			
			// Only the bare file name is passed, so the DMS looks for it in its own tmp path; the
			// return value here is the JSON text itself, unlike getAvailability.
			String response = this.cobolCall("createAppointment", companyConfiguration.getFirma().getFirmenNr(), requestFile.getFileName().toString());			
			
			try {
				dbFileServer.createDatabaseFileBuilder()
						.from(response)
						.setName("createAppointmentResponse.json")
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
				logger.error("Fehler bei der Speicherung der Daten in der DB", e);
			}
			
			// A reply that is not a JSON object raises JSONException, which is handled below with
			// the other failures.
			return new JSONObject(response);
		} catch (IOException e) {
			logger.error(String.format("[Firma:%d, HändlerNummer:%s, CreateAppointment] IO-Fehler während der Verarbeitung der Anfrage im DMS", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()), e);
			throw new GenericException(e);
		} catch (CobolRuntimeException e) {
			logger.error(String.format("[Firma:%d, HändlerNummer:%s, CreateAppointment] Fehler während der Verarbeitung der Anfrage im DMS", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()), e);
			throw new GenericException(extractErrorCodeFromException(e), e);
		} catch (JSONException e) {
			logger.error(String.format("[Firma:%d, HändlerNummer:%s, CreateAppointment] Die Antwort vom DMS war kein JSON", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()), e);
			throw new GenericException("Die Antwort vom DMS war kein JSON", e);
		} finally {
			// The request file is removed on success and on every failure path; a deletion error
			// is swallowed so it cannot hide the real result or exception.
			if(requestFile != null) {
				try {
					Files.delete(requestFile);
				} catch (IOException e) {
					// Kann man nicht korrigieren
				}
			}
		}
	}
	
	/**
	 * Aus den aktuellen Cobol Status codes wird versucht den entsprechenden OSB400 Status
	 * herauszulesen.  
	 * @param e Fehler aus dem Cobol-Aufruf
	 * @return OSB400 bei bekannten Status codes, sonst null
	 */
	private ErrorCode extractErrorCodeFromException(CobolRuntimeException e) {
		
		// Any status code outside the listed set leaves this null.
		ErrorCode errorCode = null;
		
		// Status codes 54 to 56, 64 to 66, 68 and 71 to 74 all map to the same OSB400 code; for
		// example status 65 yields OSB400, status 60 yields null.
		switch(e.getStatusCode()) {
			case 54:
			case 55:
			case 56:
			case 64:
			case 65:
			case 66:
			case 68:
			case 71:
			case 72:
			case 73:
			case 74:
				errorCode = ErrorCode.from("OSB400");
				break;
		}
		
		return errorCode;
	}
	
	/**
	 * Needs no file exchange: the identifier is sent as the call data, and the DMS return value is
	 * ignored.
	 */
	private JSONObject cancelAppointment(CompanyConfiguration companyConfiguration, String fordTrackingId, String remoteHost, JSONObject parameter) throws GenericException {

		if(logger.isDebugEnabled()) {
			logger.debug(String.format("[Firma:%d, HändlerNummer:%s, CancelAppointment] Löschen eines Termins. Remote-Addr: %s", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber(), remoteHost));
		}
		
		if(logger.isTraceEnabled()) {
			logger.trace(parameter.toString(2));
		}

		String appointmentsIdentifier = JSONUtils.getStringOrNull(parameter, "appointmentsIdentifier");
		
		// An empty identifier is rejected before reaching the DMS.
		if(StringUtils.isEmpty(appointmentsIdentifier)) {
			throw new GenericException(ErrorCode.PARAMETER_MISSING, "appointmentsIdentifier wurde nicht angegeben");
		}
		
		try {
			this.cobolCall("cancelAppointment", companyConfiguration.getFirma().getFirmenNr(), appointmentsIdentifier);			
		} catch (CobolRuntimeException e) {
			logger.error(String.format("[Firma:%d, HändlerNummer:%s, CancelAppointment] Fehler während der Verarbeitung der Anfrage im DMS", companyConfiguration.getFirma().getFirmenNr(), companyConfiguration.getDealerNumber()), e);
			throw new GenericException(extractErrorCodeFromException(e), e);
		}
		
		// Success is signalled by an empty JSON object; failures only arrive as exceptions.
		return new JSONObject();
	}
		
	/**
	 * Eigentlicher CobolAufruf auf das DMS
	 */
	protected String cobolCall(String aktion, int firma, String data) throws CobolRuntimeException {
		// All three actions share this one DAO entry point, told apart by the action name; being
		// protected, a subclass can replace the DMS call.
		return fordService.getServerContext().getDmsEngine().getDmsDAO().fordOnlineServiceBooking(aktion, firma, data);
	}
	
	/**
	 * Package-private access to the shared service for other classes in this package.
	 */
	FordService getFordService() {
		return this.fordService;
	}
	
}
