/*
 * Answers a SOAP parts lookup by first checking the caller's credentials from the transaction
 * header and resolving the dealer's configuration. The search fields are then joined into one
 * pipe-separated string and passed to a COBOL program, which writes an export file into the DMS
 * temp directory. That file is stored on the database file server as a trace file and then parsed
 * line by line into PartMaster entries of the response. Authentication, configuration, COBOL,
 * storage and parse failures are reported as message headers on the same response. Afterwards the
 * temp file is moved to a debug name or deleted.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.part.ArrayOfPartMaster;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.part.ObjectFactory;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.part.PartMaster;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.part.PartsGet;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.part.PartsGetRequest;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.part.PartsGetResponse;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.part.PartsSoap;
import de.pridanex.core.utils.CobolUtils;
import de.pridanex.core.utils.Utils;
import de.fernausoft.commons.FileUtils;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.kfz3000plus.shared.db.file.DatabaseFileException;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.db.file.metadata.Metadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;

import org.apache.log4j.Logger;

/**
 * Der WebService Endpunkt für die Teileübertragung
 */
public class PartImpl extends AbstractWAService implements PartsSoap {

	private static Logger logger = Logger.getLogger(PartImpl.class);
	/**
	 * One factory instance is shared by all instances and calls to build the response objects.
	 */
	private static ObjectFactory objectFactory = new ObjectFactory();

	public PartImpl(WorkshopAutomation context) {
		super(context, "Parts");
	}

	@Override
	public PartsGetResponse partsGet(PartsGetRequest request) {
		DatabaseFileServer dbFileServer = workshopAutomation.getHyundaiService().getServiceFileServer();

		PartsGetResponse response = objectFactory.createPartsGetResponse();
		// The transaction header is copied before any check, so error responses carry it as well.
		response.setTransactionHeader(request.getTransactionHeader());

		WAConfiguration config = null;

		String username = request.getTransactionHeader().getUsername();
		String password = request.getTransactionHeader().getPassword();

		// A failed login returns code "02" before the configuration lookup, so no COBOL call is
		// made and no file is created.
		if (!auth(username, password)) {
			logger.error(String.format("[partsGet] Authentifikationsfehler! Benutzername:%s, Endpunkt:%s", username, getRemoteHost()));
			appendMessageHeaders(objectFactory, response, AbstractWAService.ErrorCode.ERROR, "Authentifikationsfehler", "02", "Username or password wrong");
			return response;
		}

		// The logger is passed in so the lookup can log its own reason; a null result returns only
		// a generic hint to those logs.
		config = getConfigurationForDealerId(request.getTransactionHeader().getDealerID(), logger);

		if (config == null) {
			appendMessageHeaders(objectFactory, response, AbstractWAService.ErrorCode.ERROR, "Aktivierungsfehler", "02", "Please see logs of KFZ3000");
			return response;
		}

		File file = null;
		long cobolFileDate = 0;
		try {
			String herstellerCode = config.getHerstellerCode();
			String teileNummer = "";
			String suchbegriff = "";
			String modellCode = "";
			String vin = "";

			PartsGet get = request.getPartsGet();

			// Without a PartsGet element all four search fields stay empty and only the
			// manufacturer code is sent. Only the description and the VIN are upper-cased.
			if (get != null) {
				teileNummer = getStringOrDefault(get.getPartNumber(), "");
				suchbegriff = getStringOrDefault(get.getPartDescription(), "").toUpperCase();
				modellCode = getStringOrDefault(get.getModel(), "");
				vin = getStringOrDefault(get.getVIN(), "").toUpperCase();
			}

			int processId = dbFileServer.getNextGlobalUniqueProcessId();
			attachTraceHandler("partsGet", config.getFirma(), processId, "PartsGet Anfrage. Teilenummer:" + teileNummer + ", Suchbegriff:" + suchbegriff);

			// For example, manufacturer "HY", part "123" and nothing else gives "HY|123|||".
			String data = String.join("|", herstellerCode, teileNummer, suchbegriff, modellCode, vin);

			// The returned value is the name of the export file. The timestamp taken right after
			// it is reused in the finally block for the debug file name.
			String fileName = cobolCall("PartsGet", config.getFirma(), data);
			cobolFileDate = System.currentTimeMillis();
			file = new File(serverContext.getDmsEngine().getDmsTmpPath(), fileName);
			if (!file.exists()) {
				throw new WAException("Exportdatei '" + file.getAbsolutePath() + "' wurde vom DMS nicht erzeugt");
			}

			try {
				// The raw export is stored as a trace file before parsing, so it is kept even when
				// parsing fails later.
				dbFileServer.createDatabaseFileBuilder().from(file).setName("partsGet.txt").setCompanyCode(config.getFirma()).setMediaType("text/plain").withMetadata(dbFileServer.createMetadataBuilder()
						.setDirection(Metadata.Direction.Local)
						.withDescription("Parts Roh-Daten vom DMS")
						.setProcessId(processId)
						.setInterface(Interface.ID0429)
						.setBrand(Brand.HYUNDAI)
						.addTag("PARTS")
						.isTraceFile().build()).build();
			} catch (DatabaseFileException e) {
				// A storage failure is rethrown as WAException, which gives code "02". The
				// DatabaseFileException handler with code "03" therefore only sees such exceptions
				// thrown outside this inner block.
				throw new WAException("Exportdatei '" + file.getAbsolutePath() + "' konnte nicht in der DB gespeichert werden");
			}

			if (workshopAutomation.getHyundaiService().isDebuggingEnabled()) {
				logger.info("Export vom DMS in Datei '" + file.getAbsolutePath() + "'");
			}

			// The list is attached before parsing. If a later line fails, the entries already
			// added stay in the response next to the error header.
			ArrayOfPartMaster arrayOfOPCodeMaster = objectFactory.createArrayOfPartMaster();
			response.setPartMasters(arrayOfOPCodeMaster);
			// The export is read as ISO-8859-1.
			try (BufferedReader bIn = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO8859-1"))) {
				String line = null;
				while ((line = bIn.readLine()) != null) {
					line = line.trim();
					// Blank lines, including lines of only whitespace, are skipped rather than
					// counted as malformed.
					if (!line.equals("")) {
						// The limit -1 keeps trailing empty columns, so a line like "A|B|1|2|"
						// with an empty stock column yields 5 values.
						String[] values = line.split("\\|", -1);

						// check number of columns
						if (values.length != 5) {
							// This is caught by the handler below and reported with code "01",
							// ending the parse at this line.
							throw new IOException("Falsche Anzahl Spalten für den PartsGet Export. Soll: 5, Ist: " + values.length);
						}

						int col = 0;
						String partNumber = values[col++].trim();
						String partDescription = values[col++].trim();
						String partUnitPrice = values[col++].trim();
						String partUnitPriceIncludeTax = values[col++].trim();
						String partStockQuantity = values[col++].trim();

						PartMaster partMaster = objectFactory.createPartMaster();
						arrayOfOPCodeMaster.getPartMaster().add(partMaster);
						// Each part carries the dealer id from the request header.
						partMaster.setDMSDealerID(request.getTransactionHeader().getDealerID());
						partMaster.setPartNumber(partNumber);
						partMaster.setPartDescription(partDescription);
						// A value that cannot be parsed throws ParseException, which is handled
						// like a malformed line.
						partMaster.setUnitPrice(CobolUtils.decimalToBigDecimal(partUnitPrice, null));
						partMaster.setUnitPriceIncludeTax(CobolUtils.decimalToBigDecimal(partUnitPriceIncludeTax, null));
						partMaster.setStockQuantity(CobolUtils.decimalToBigDecimal(partStockQuantity, null));
					}
				}
				// Success is only set after every line has been parsed.
				appendMessageHeaders(objectFactory, response, AbstractWAService.ErrorCode.SUCCESS, null, null, null);
			} catch (IOException | ParseException e) {
				logger.error("Fehler beim Laden der Daten aus dem DMS", e);
				appendMessageHeaders(objectFactory, response, AbstractWAService.ErrorCode.ERROR, "Fehler beim Laden der Daten aus dem DMS", "01", e.getLocalizedMessage());
			}
		} catch (CobolRuntimeException e) {
			logger.error("Fehler während der Verarbeitung der Anfrage", e);
			// For COBOL failures the message text is built from the exception itself.
			createResultMessage(objectFactory, response, AbstractWAService.ErrorCode.ERROR, e);
		} catch (WAException e) {
			logger.error("Fehler während der Verarbeitung", e);
			appendMessageHeaders(objectFactory, response, AbstractWAService.ErrorCode.ERROR, "Fehler während der Verarbeitung: " + e.getLocalizedMessage(), "02", e.getLocalizedMessage());
		} catch (DatabaseFileException e) {
			logger.error("Fehler während der Verarbeitung", e);
			appendMessageHeaders(objectFactory, response, AbstractWAService.ErrorCode.ERROR, "Fehler während der Verarbeitung: " + e.getLocalizedMessage(), "03", e.getLocalizedMessage());
		} finally {
			// Cleanup runs on both success and error paths once a file name has been obtained.
			if (file != null) {
				if (workshopAutomation.getHyundaiService().isDebuggingEnabled()) {
					// In debug mode the export is kept under a name built from the timestamp and
					// the three labels, plus ".txt". Otherwise it is deleted. A failure in either
					// case is only logged and does not change the response.
					String debugFileName = Utils.createDebugFilename(cobolFileDate, new String[] { "Hyundai-WA", "PartsGet", "FromDMS" }) + ".txt";
					File debugFile = new File(serverContext.getDmsEngine().getDmsTmpPath(), debugFileName);
					try {
						FileUtils.move(file, debugFile);
					} catch (IOException e) {
						logger.error("Konnte die temporäre Datei " + file.getAbsolutePath() + " nicht nach " + debugFile.getAbsolutePath() + " umbenennen", e);
					}
				} else if (!file.delete()) {
					logger.error("Konnte die temporäre Datei " + file.getAbsolutePath() + " nicht löschen!");
				}
			}
		}

		return response;
	}
}
