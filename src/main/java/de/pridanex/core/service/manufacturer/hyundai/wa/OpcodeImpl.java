/*
 * Answers an opcode lookup request from the workshop interface by checking the header credentials,
 * loading the dealer's configuration and handing a pipe-joined query string to a COBOL call that
 * writes an export file into the DMS temp directory. That file is archived in the database file
 * server as a trace file, then read line by line, and each ten-column row becomes one OPCodeMaster
 * in the response. Failures caught here are written into the response as error message headers
 * rather than thrown. The finally block either keeps the export under a debug name or deletes it.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode.ArrayOfOPCodeMaster;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode.OPCodeGet;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode.OPCodeGetRequest;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode.OPCodeGetResponse;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode.OPCodeMaster;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode.OPCodeSoap;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode.ObjectFactory;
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

public class OpcodeImpl  extends AbstractWAService implements OPCodeSoap {

  private static Logger logger = Logger.getLogger(OpcodeImpl.class);
  /**
   * One static factory builds every response and element object for all requests.
   */
  private static ObjectFactory objectFactory = new ObjectFactory();

  public OpcodeImpl(WorkshopAutomation context) {
    super(context, "OPCode");
  }

  @Override
  public OPCodeGetResponse opCodeGet(OPCodeGetRequest request) {

    // The file server supplies the process ID and later stores the raw export.
    DatabaseFileServer dbFileServer = workshopAutomation.getHyundaiService().getServiceFileServer();
    
    OPCodeGetResponse response = objectFactory.createOPCodeGetResponse();
    // The caller's transaction header is echoed back, even on the early error returns below.
    response.setTransactionHeader(request.getTransactionHeader());

    WAConfiguration config = null;
    String username = request.getTransactionHeader().getUsername();
    String password = request.getTransactionHeader().getPassword();
    
    // A failed login returns at once with code "02", before any COBOL call or file is made.
    if (!auth(username, password)) {
      logger.error(String.format("[opCodeGet] Authentifikationsfehler! Benutzername:%s, Endpunkt:%s", username, getRemoteHost()));
      appendMessageHeaders(objectFactory,  response, AbstractWAService.ErrorCode.ERROR, "Authentifikationsfehler", "02", "Username or password wrong");
      return response;
    }
    
    // Lade Konfiguration basieren auf der DealerID
    config = getConfigurationForDealerId(request.getTransactionHeader().getDealerID(), logger);
    // A missing configuration also returns early, and its message points the caller to the logs.
    if (config == null) {
      appendMessageHeaders(objectFactory, response, AbstractWAService.ErrorCode.ERROR, "Aktivierungsfehler", "02", "Please see logs of KFZ3000");
      return response;      
    }        
    
    // Both are declared outside the try so the finally block can see them; file stays null until
    // the COBOL call has returned a name, so earlier failures skip cleanup.
    File file = null;
    long cobolFileDate = 0l;
    
    try {
      
      // The same process ID labels the trace handler and the archived file's metadata.
      int processId = dbFileServer.getNextGlobalUniqueProcessId();
      attachTraceHandler("opCodeGet", config.getFirma(), processId, "OpCodeGet Anfrage");
      
      // Hersteller-Id aus der Konfiguration
      String herstellerCode = config.getHerstellerCode();
      
      // Stundensatz aus der Konfiguration
      String bereichStundensatz = "" + config.getBereichStundensatz();
      
      // Optionale Parameter
      String awNummer = "";
      // Every optional field defaults to empty so it still holds its slot in the data string.
      String suchbegriff ="";
      String modellCode = "";
      String kundennummer = "";
      String vin = "";
      String termin = "";
      String auftragsNummer = "";
      
      OPCodeGet get = request.getOPCodeGet();    
      // Without an OPCodeGet element all seven optional slots stay empty, so with "H" and "12"
      // from the configuration the string becomes "H|12|||||||", nine fields and eight pipes.
      if (get != null) {
        
        // Arbeitswertnummer
        awNummer = getStringOrDefault(get.getOPCode(), "");
        
        // Suchbetriff
        suchbegriff = getStringOrDefault(get.getOPDescription(), "").toUpperCase();
        
        // Modellcodierung
        modellCode = getStringOrDefault(get.getModelCode(), "");
        
        // Kunden-Nr.
        kundennummer = getStringOrDefault(get.getCustomerID(), "");
        
        // VIN des Fahrzeuges
        vin = getStringOrDefault(get.getVehicleID(), "").toUpperCase();
        
        // Terminliste/Auftragsaustragsliste:
        // Terminnummer
        termin = getStringOrDefault(get.getDMSAppointmentNo(), "");
        
        // Auftragsnummer
        auftragsNummer = getStringOrDefault(get.getDMSRepairOrderNo(), "");
      }
      
      // Datenstring "<Hersteller-ID>|<Bereich-Stundensatz>|<Arbeitswertnummer>|<Suchbegriff>|<Modellcodierung>|<Kunden-Nr.>|<VIN>|<Terminnummer>|<Auftragsnummer>"
      String data = String.join("|", herstellerCode, bereichStundensatz, awNummer, suchbegriff, modellCode, kundennummer, vin, termin, auftragsNummer);
      
      // Arbeitswert (Opcode)-Export vom DMS anfordern
      String fileName = cobolCall("OPCodeGet", config.getFirma(), data);
      // This timestamp is used only to name the debug copy in the finally block.
      cobolFileDate = System.currentTimeMillis();
      
      // The COBOL call returns only a file name, which is resolved against the DMS temp path.
      file = new File(serverContext.getDmsEngine().getDmsTmpPath(), fileName);
      // A missing export is reported with code "02"; file is already set, so the finally block
      // still tries to move or delete the missing path and logs that it failed.
      if (!file.exists()) {
        throw new WAException("Exportdatei '" + file.getAbsolutePath() + "' wurde vom DMS nicht erzeugt");
      }
      
      if (workshopAutomation.getHyundaiService().isDebuggingEnabled()) {
        logger.info("Export vom DMS in Datei '" + file.getAbsolutePath() + "'");
      }

      // Datei im DatabaseFileServer ablegen
      dbFileServer.createDatabaseFileBuilder()
        .from(file)
        .setName("opCodeGet.txt")
        .setCompanyCode(config.getFirma())
        .setMediaType("text/plain")
        .withMetadata(
            dbFileServer.createMetadataBuilder()
              .setDirection(Metadata.Direction.Local)
              .withDescription("OPCode Roh-Daten vom DMS")
              .setProcessId(processId)
              .setInterface(Interface.ID0429)
              .setBrand(Brand.HYUNDAI)
              .addTag("OPCODE")
              .isTraceFile()
              .build()
        ).build();  
      
      // The raw file was archived before parsing, so the trace copy exists even when parsing
      // fails. The array is attached before rows are read, so after a parse error the response
      // keeps the rows read so far next to the error header.
      ArrayOfOPCodeMaster arrayOfOPCodeMaster = objectFactory.createArrayOfOPCodeMaster();
      response.setOPCodeMasters(arrayOfOPCodeMaster);
      
      // The export is read as ISO-8859-1, and try-with-resources closes the reader before the
      // finally block moves or deletes the file.
      try (BufferedReader bIn = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO8859-1"))) {
        
        String line = null;
       
        while ((line = bIn.readLine()) != null) {
          
          // Blank or whitespace-only lines, such as a trailing empty line, are not counted as
          // rows.
          line = line.trim();
          if (line.equals("")) {
            continue;
          }
                    
          // The pipe is escaped because split takes a regular expression. The limit -1 keeps
          // trailing empty columns.
          String[] values = line.split("\\|", -1);
          
          
          // A row without exactly 10 columns fails here. One bad row aborts parsing of the whole
          // export.
          if (values.length != 10) {
            throw new IOException("Falsche Anzahl Spalten für den OPCodeGet Export. Soll: 10, Ist: " + values.length);
          }
          
          // The column index advances once per read, so the order of the reads below fixes which
          // column feeds which field.
          int col = 0;
          
          // Arbeitswertenummer
          String opCode = values[col++].trim();
          
          // Suchbegriff (Art. Stammtext)
          String opDescription = values[col++].trim();
          
          // Modellcodierung
          String opModelCode = values[col++].trim();
          
          // Marke
          String markenCode = values[col++].trim();
          
          // Modell
          String modelTypeCode = values[col++].trim();
          
          // BauJahr
          String modelYear = values[col++].trim();
          
          // Variante
          String variant = values[col++].trim();
          
          // AW-Stunden
          String estimatedHours = values[col++].trim();          
          
          // Vorgabewert
          String opUnitPrice = values[col++].trim();

          // Vorgabewert MwSt
          String opUnitPriceIncludeTax = values[col++].trim();

          OPCodeMaster opCodeMaster = objectFactory.createOPCodeMaster();
          arrayOfOPCodeMaster.getOPCodeMaster().add(opCodeMaster);
          
          // The dealer ID comes from the request header, not from the export row.
          opCodeMaster.setDMSDealerID(request.getTransactionHeader().getDealerID());
          opCodeMaster.setOPCode(opCode);
          opCodeMaster.setOPDescription(opDescription);
          opCodeMaster.setModelCode(opModelCode);
          // TODO MarkenCode
          // TODO ModelTypeCode
          // TODO ModelYear
          // TODO variant
          opCodeMaster.setEstimatedHours(CobolUtils.decimalToBigDecimal(estimatedHours, null));
          // The numeric columns are converted by CobolUtils.decimalToBigDecimal with a null second
          // argument; a ParseException from it ends the loop and is reported with code "01".
          opCodeMaster.setUnitPrice(CobolUtils.decimalToBigDecimal(opUnitPrice, null));
          opCodeMaster.setUnitPriceIncludeTax(CobolUtils.decimalToBigDecimal(opUnitPriceIncludeTax, null));
        }
        
        // The success header is added only after every line of the file has been parsed.
        appendMessageHeaders(objectFactory, response, AbstractWAService.ErrorCode.SUCCESS, null, null, null);
        
      } catch (IOException | ParseException e) {
        logger.error("Fehler beim Laden der Daten aus dem DMS", e);
        // Read and parse errors get code "01", with the exception's message as the detail.
        appendMessageHeaders(objectFactory, response, AbstractWAService.ErrorCode.ERROR, "Fehler beim Laden der Daten aus dem DMS", "01", e.getLocalizedMessage());
      }
      
    } catch (CobolRuntimeException e) {
      logger.error("Fehler während der Verarbeitung der Anfrage", e);
      // COBOL errors are turned into the message by createResultMessage from the exception itself.
      createResultMessage(objectFactory, response, AbstractWAService.ErrorCode.ERROR, e);  
    } catch (WAException e) {
      logger.error("Fehler während der Verarbeitung", e);
      // WAException, such as a missing export file, is reported with code "02".
      appendMessageHeaders(objectFactory, response, AbstractWAService.ErrorCode.ERROR, "Fehler während der Verarbeitung: " + e.getLocalizedMessage(), "02", e.getLocalizedMessage());
    } catch (DatabaseFileException e) {
      logger.error("Fehler während der Verarbeitung", e);
      // Database file errors, raised while archiving, get code "03" and stop processing before any
      // row is parsed.
      appendMessageHeaders(objectFactory, response, AbstractWAService.ErrorCode.ERROR, "Fehler während der Verarbeitung: " + e.getLocalizedMessage(), "03", e.getLocalizedMessage());      
    } finally {    
     
      // Datei löschen
      if (file != null) {
        // With debugging on, the export is kept under a name built from the call time; otherwise
        // it is deleted. Either failure is only logged and does not change the response.
        if (workshopAutomation.getHyundaiService().isDebuggingEnabled()) {
          
          String debugFileName = Utils.createDebugFilename(cobolFileDate, "Hyundai-WA", "OpCodeGet", "FromDMS") + ".txt";
          File debugFile = new File(serverContext.getDmsEngine().getDmsTmpPath(), debugFileName);
                    
          try {
            FileUtils.move(file, debugFile);
          } catch (IOException e) {
            logger.error("Konnte die temporäre Datei " + file.getAbsolutePath() + " nicht nach " + debugFile.getAbsolutePath() + " umbenennen", e);
          }
        } else {
          if (!file.delete()) {
            logger.error("Konnte die temporäre Datei " + file.getAbsolutePath() + " nicht löschen!");
          }
        }
      }
    }
    
    // Every path that reaches here returns the response, and its message headers carry success or
    // the error.
    return response;
  }
}
