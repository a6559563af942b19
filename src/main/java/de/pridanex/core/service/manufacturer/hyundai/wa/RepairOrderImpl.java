/*
 * Serves the two repair-order web service operations by exchanging pipe-delimited files with COBOL
 * programs of the DMS through its temp directory. repairOrderGet checks the credentials and
 * resolves the dealer configuration. It then has the DMS write an export file, archives it as a
 * trace file, parses it with readDMSExport into AuftragBean trees and maps these through the three
 * copyBeanData overloads into JAXB response objects. repairOrderCreateChange runs the other way:
 * it filters and renumbers the request items, builds beans, serializes them into a uniquely named
 * temp file, archives it and passes its name to a COBOL call that returns the order number. Both
 * operations build every JAXB object through the shared objectFactory field and turn the
 * exceptions they catch into message headers on the response. In finally, each either moves its
 * temp file to a debug name or deletes it.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.utils.LoggerUtils;
import de.pridanex.core.dms.DMSRuntimeException;
import de.pridanex.core.service.manufacturer.hyundai.wa.bean.CustomerBean;
import de.pridanex.core.service.manufacturer.hyundai.wa.bean.VehicleBean;
import de.pridanex.core.service.manufacturer.hyundai.wa.bean.auftrag.ArbeitswertBean;
import de.pridanex.core.service.manufacturer.hyundai.wa.bean.auftrag.AuftragBean;
import de.pridanex.core.service.manufacturer.hyundai.wa.bean.auftrag.AuftragKopfBean;
import de.pridanex.core.service.manufacturer.hyundai.wa.bean.auftrag.JobBean;
import de.pridanex.core.service.manufacturer.hyundai.wa.bean.auftrag.TeilBean;
import de.pridanex.core.service.manufacturer.hyundai.wa.bean.auftrag.TextBean;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.AdditionalField;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.Address;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.ArrayOfAdditionalField;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.ArrayOfAddress;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.ArrayOfContact;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.ArrayOfCustomer;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.ArrayOfDescription;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.ArrayOfOPCode;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.ArrayOfPart;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.ArrayOfRepairOrder;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.ArrayOfRepairOrderDocument;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.ArrayOfRequestItem;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.ArrayOfServicePackage;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.Contact;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.Customer;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.Description;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.OPCode;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.ObjectFactory;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.Part;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.RepairOrder;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.RepairOrderCreateChangeRequest;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.RepairOrderCreateChangeResponse;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.RepairOrderDocument;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.RepairOrderGet;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.RepairOrderGetRequest;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.RepairOrderGetResponse;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.RepairOrderSoap;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.RequestItem;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.ServicePackage;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.Vehicle;
import de.pridanex.core.utils.CobolUtils;
import de.pridanex.core.utils.DateUtils;
import de.pridanex.core.utils.Utils;
import de.fernausoft.commons.FileUtils;
import de.fernausoft.commons.XMLUtils;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.kfz3000plus.shared.db.file.DatabaseFileException;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.db.file.metadata.Metadata;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigDecimal;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBElement;
import javax.xml.datatype.XMLGregorianCalendar;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * Hauptklasse für den Webservice RepairOrder
 */
public class RepairOrderImpl extends AbstractWAService implements RepairOrderSoap {
   /**
    * Logger für WorkshopAutomation
    */
   private static Logger logger = Logger.getLogger(RepairOrderImpl.class);

   /**
    * ObjectFactory für die JAXB-Objekte des Webservices
    */
   private ObjectFactory objectFactory = new ObjectFactory();

   /**
    * Konstruktor
    * 
    * @param context
    *           Kontext der WorkshopAutomation
    */
   public RepairOrderImpl(WorkshopAutomation context) {
      // Hands the context and the service name to AbstractWAService; the fields
      // workshopAutomation, serverContext and dmsdao used below are not declared in this class and
      // come from that base.
      super(context, "RepairOrder");
   }

   /**
    * Liefert die offenen und/oder kürzlich veränderten Aufträge bzw. einen einzelnen Auftrag aus dem DMS
    * 
    * @param request
    *           RepairOrderGetRequest
    * @return RepairOrderGetResponse Rückgabewert des Webservices
    */
   @Override
   public RepairOrderGetResponse repairOrderGet(RepairOrderGetRequest request) {
      // The file server supplies the process id that ties the trace handler to the archived export
      // file, and it stores that file.
      final DatabaseFileServer dbFileServer = workshopAutomation.getHyundaiService().getServiceFileServer();

      // The response is created and given the request's transaction header before authentication,
      // so even the early error returns carry that header back.
      final RepairOrderGetResponse response = objectFactory.createRepairOrderGetResponse();
      response.setTransactionHeader(request.getTransactionHeader());

      WAConfiguration config = null;
      final String username = request.getTransactionHeader().getUsername();
      final String password = request.getTransactionHeader().getPassword();
      // A failed check returns before the try block, so no temp file exists yet and the cleanup in
      // finally is never reached.
      if (!auth(username, password)) {
         logger.error(String
               .format("[repairOrderGet] Authentifikationsfehler! Benutzername:%s, Endpunkt:%s", username, getRemoteHost()));
         appendMessageHeaders(objectFactory, response, ErrorCode.ERROR, "Authentifikationsfehler", "02", "Username or password wrong");
         return response;
      } else {
         // A null configuration means no usable setup for this dealer id; the lookup receives this
         // class's logger, and the caller only gets an activation error pointing to the logs.
         config = getConfigurationForDealerId(request.getTransactionHeader().getDealerID(), logger);
         if (config == null) {
            appendMessageHeaders(objectFactory, response, ErrorCode.ERROR, "Aktivierungsfehler", "02", "Please see logs of KFZ3000");
            return response;
         }
      }

      File file = null;
      long cobolFileDate = 0;
      try {
         // Parameter des Dienstes
         final String herstellerCode = config.getHerstellerCode();
         String lastModDate = "";
         Date lastModDateDate = null;
         String fakturiertOnly = "";
         String auftragsNummer = "";

         // Without a RepairOrderGet element all three filters stay empty and the DMS is asked for
         // open orders without restriction.
         final RepairOrderGet get = request.getRepairOrderGet();
         if (null != get) {
            final XMLGregorianCalendar xmlcal = get.getLastModifiedDateTimeFromUTC();
            if (null != xmlcal) {
               lastModDateDate = xmlcal.toGregorianCalendar().getTime();
               // The formatter yields 17 digits down to milliseconds; dropping the last one leaves
               // 16 digits, so the filter sent to the DMS resolves to hundredths of a second.
               lastModDate = DateUtils.createDateFormat_yyyyMMddHHmmssSSS().format(lastModDateDate);
               // Letzte Stelle der Millisekunden abschneiden
               lastModDate = lastModDate.substring(0, lastModDate.length() - 1);
            }
            // Missing values become empty strings, so each of the four fields is present in the
            // joined parameter string even when unset.
            fakturiertOnly = getStringOrDefault(get.getInvoicedYN(), "");
            auftragsNummer = getStringOrDefault(get.getDMSRONo(), "");
         }

         // A fresh process id per call keeps the trace output and the archived file of parallel
         // requests apart.
         final int processId = dbFileServer.getNextGlobalUniqueProcessId();
         attachTraceHandler("repairOrderGet", config.getFirma(), processId, "RepairOrderGet Anfrage. Auftrag: " + auftragsNummer);
         // The log shows an empty invoiced filter as N for readability, but the parameter string
         // below still sends the empty value.
         if ("".equals(auftragsNummer)) {
            LoggerUtils.debug(logger, "[firma:{0}] Anfrage nach offenen Aufträgen. Filter: InvoicedYN={1}, LastModifiedDateTime={2}", config
                  .getFirma(), ("".equals(fakturiertOnly))? "N":fakturiertOnly, (lastModDateDate == null)? "-" : DateUtils.createDateFormat_DefaultFullDateWithTime().format(lastModDateDate) );
         } else {
            LoggerUtils.debug(logger, "[firma:{0}] Anfrage nach Auftrag {1}", config.getFirma(), auftragsNummer);
         }

         // With a manufacturer code C, no date filter, no invoiced filter and order 4711 the
         // string becomes "C|||4711"; the COBOL side relies on this fixed field order.
         final String data = String.join("|", herstellerCode, lastModDate, fakturiertOnly, auftragsNummer);

         // Ergebnis des DMS-Calls
         List<AuftragBean> repairOrderDatas = new ArrayList<AuftragBean>();

         // The inner try exists only so that the DMS status codes of a CobolRuntimeException can
         // be judged before the general handling below.
         try {
            // ********************************************************************
            // Exportdatei vom DMS holen
            // ********************************************************************
            final String fileName = cobolCall("RepairOrderGet", config.getFirma(), data);
            // This timestamp names the debug copy of the export in finally.
            cobolFileDate = System.currentTimeMillis();
            file = new File(serverContext.getDmsEngine().getDmsTmpPath(), fileName);
            // The WAException is caught by the outer handler and reported as an error with code
            // "02".
            if (!file.exists()) {
               throw new WAException("Exportdatei '" + file.getAbsolutePath() + "' wurde vom DMS nicht erzeugt");
            }
            // The raw export is archived before parsing, so the data stays available even if
            // readDMSExport fails on it.
            dbFileServer.createDatabaseFileBuilder()
               .from(file)
               .setName("repairOrderGet.txt")
               .setCompanyCode(config.getFirma())
               .setMediaType("text/plain")
               .withMetadata(dbFileServer.createMetadataBuilder()
                  .setDirection(Metadata.Direction.Local)
                  .withDescription("RO Roh-Daten vom DMS")
                  .setProcessId(processId)
                  .setInterface(Interface.ID0429)
                  .setBrand(Brand.HYUNDAI)
                  .addTag("REPAIRORDER")
                  .isTraceFile()
                  .build()
               ).build();
            
            
            // Debug mode also keeps the file after the call, see the finally block.
            if (workshopAutomation.getHyundaiService().isDebuggingEnabled()) {
               logger.debug("Export vom DMS in Datei '" + file.getAbsolutePath() + "'");
            }

            // ********************************************************************
            // Exportdatei verarbeiten
            // ********************************************************************
            repairOrderDatas = readDMSExport(file);

         } catch (CobolRuntimeException e) {
            // A non-empty order number means a single order was asked for, so the status codes are
            // judged for that order.
            if (!auftragsNummer.isEmpty()) {
               // Antworten die sich auf einen konkreten Auftrag beziehen
               switch(e.getStatusCode()) {
                  // Status 58 and 64 are handled the same way: error log, then the call fails.
                  case 58: // Enthaelt nicht unterstuetzte Positionen
                     LoggerUtils.error(logger, "[firma:{0}] Auftrag {1} enthält Positionen die nicht zu WorkshopAutomation kompatibel sind. Der Auftrag kann nicht geladen werden", config.getFirma(), auftragsNummer);
                     // LoggedException marks a failure that is already logged; the outer handler
                     // then logs only at debug level and reports the wrapped cause.
                     throw new LoggedException(e);

                  case 62: // Auftrag existiert nicht (mehr)
                     // A missing order is not reported as an error: the caller gets a success
                     // answer holding just this order with status 12.
                     LoggerUtils.warn(logger, "[firma:{0}] Auftrag {1} existiert nicht. Sende Status 12 für 'Auftrag geschlossen'", config.getFirma(), auftragsNummer);

                     {
                        // The same document, order array and order nesting as the normal path is
                        // built here, but with a single order that carries only dealer id, number
                        // and status.
                        final ArrayOfRepairOrderDocument arrayOfRepairOrderDocument = objectFactory.createArrayOfRepairOrderDocument();
                        response.setRepairOrderDocuments(arrayOfRepairOrderDocument);

                        final RepairOrderDocument repairOrderDocument = objectFactory.createRepairOrderDocument();
                        arrayOfRepairOrderDocument.getRepairOrderDocument().add(repairOrderDocument);

                        final ArrayOfRepairOrder arrayOfRepairOrder = objectFactory.createArrayOfRepairOrder();
                        repairOrderDocument.setRepairOrders(arrayOfRepairOrder);

                        final RepairOrder repairOrder = objectFactory.createRepairOrder();
                        arrayOfRepairOrder.getRepairOrder().add(repairOrder);

                        repairOrder.setDMSDealerID(request.getTransactionHeader().getDealerID());
                        repairOrder.setDMSRONo(auftragsNummer);
                        repairOrder.setDMSROStatus("12"); // Auftrag geschlossen


                        appendMessageHeaders(objectFactory, response, ErrorCode.SUCCESS, null, null, null);
                        // Returning here still runs finally, but the file variable was never set
                        // because cobolCall threw, so there is nothing to move or delete.
                        return response;
                     }

                  case 64: // Enthaelt nicht unterstuetzte Positionen
                     LoggerUtils.error(logger, "[firma:{0}] Auftrag {1} enthält Positionen die nicht zu WorkshopAutomation kompatibel sind. Der Auftrag kann nicht geladen werden", config.getFirma(), auftragsNummer);
                     throw new LoggedException(e);

                  case 65: // Falsche Auftragsbelegart
                     LoggerUtils.error(logger, "[firma:{0}] Auftrag {1} enthält eine nicht kompatible Auftragsbelegart: {2}", config.getFirma(), auftragsNummer, e.getLocalizedMessage());
                     throw new LoggedException(e);


                  case 99: // Auftrag wird von einem anderen Anwender bearbeitet
                     LoggerUtils.error(logger, "[firma:{0}] Auftrag {1} durch einen anderen Anwender in Bearbeitung", config.getFirma(), auftragsNummer);
                     throw new LoggedException(e);

                  default:
                     // Any other status is rethrown and reaches the outer CobolRuntimeException
                     // handler, which logs it as an error and builds the result message from it.
                     throw e;
               }
            } else {
               // Antworten die sich auf alle Auftraege beziehen
               switch(e.getStatusCode()) {
                  // For list requests status 62 means no orders; breaking out leaves the list
                  // empty, and the normal path still answers success with an empty order array.
                  case 62: // Es liegen keine Auftraege vor, trotzdem Information an WA, das keine ROs vorliegen
                     break;

                  default:
                     throw e;
               }
            }
         }     

         // ********************************************************************
         // Antwort mit den ROs aus dem DMS aufbauen
         // ********************************************************************
         {
            // Every successful list answer holds exactly one RepairOrderDocument; all orders go
            // into its single RepairOrders array.
            final ArrayOfRepairOrderDocument arrayOfRepairOrderDocument = objectFactory.createArrayOfRepairOrderDocument();
            response.setRepairOrderDocuments(arrayOfRepairOrderDocument);

            final RepairOrderDocument repairOrderDocument = objectFactory.createRepairOrderDocument();
            arrayOfRepairOrderDocument.getRepairOrderDocument().add(repairOrderDocument);

            final ArrayOfRepairOrder arrayOfRepairOrder = objectFactory.createArrayOfRepairOrder();
            repairOrderDocument.setRepairOrders(arrayOfRepairOrder);

            // ********************************************************************
            // Ergebnisse vorbereitet und zurückgeben
            // ********************************************************************
            for (final AuftragBean repairOrderData : repairOrderDatas) {
               final RepairOrder repairOrder = objectFactory.createRepairOrder();
               arrayOfRepairOrder.getRepairOrder().add(repairOrder);
   
               // The dealer id is echoed from the request header, not read from the export.
               repairOrder.setDMSDealerID(request.getTransactionHeader().getDealerID());
   
               // Daten des Auftragskopfes
               copyBeanData(repairOrderData.getAuftragKopf(), repairOrder);
   
               // Kunde des Auftrags
               final ArrayOfCustomer arrayOfCustomer = objectFactory.createArrayOfCustomer();
               // The array is attached before filling; each order carries exactly one Customer.
               repairOrder.setCustomers(arrayOfCustomer);
   
               final Customer customer = objectFactory.createCustomer();
               arrayOfCustomer.getCustomer().add(customer);
   
               final CustomerBean customerBean = repairOrderData.getCustomer();
               copyBeanData(customerBean, customer);
   
               // Fahrzeug des Auftrags
               final Vehicle vehicle = objectFactory.createVehicle();
               repairOrder.setVehicle(vehicle);
   
               final VehicleBean vehicleBean = repairOrderData.getVehicle();
               copyBeanData(vehicleBean, vehicle);
   
               // Positionen des Auftrags
               final ArrayOfRequestItem arrayOfRequestItem = objectFactory.createArrayOfRequestItem();
               repairOrder.setRequestItems(arrayOfRequestItem);

               // This flag makes sure the order texts are written only once, into the first job's
               // descriptions.
               boolean anfangstexteUbermittelt = false;
               // The placeholder is added to the bean's own job list, so an order without JOB
               // lines still yields one request item numbered 1 named "Auftrag".
               if (repairOrderData.getJobs().isEmpty()) {
                  // Ohne Jobs wird ein Platzhalter-Job übertragen
                  repairOrderData.getJobs().add(new JobBean(1, "Auftrag"));
               }
               for (final JobBean job : repairOrderData.getJobs()) {
                  final RequestItem requestItem = objectFactory.createRequestItem();
                  arrayOfRequestItem.getRequestItem().add(requestItem);
   
                  // The job number becomes the service line number as text, matching the numbering
                  // that repairOrderCreateChange assigns on the way in.
                  requestItem.setServiceLineNumber("" + job.getNr());
                  requestItem.setRequestItemType("Job");
                  requestItem.setRequestDescription(job.getName());
                  // Service type and work type of each request item are fixed to "1" and are not
                  // taken from the export.
                  requestItem.setServiceType("1");
                  requestItem.setWorkType("1");

                  final ArrayOfDescription arrayOfDescription = objectFactory.createArrayOfDescription();
                  requestItem.setDescriptions(arrayOfDescription);

                  // Die Texte derzeit an Position 1 packen
                  // TODO: Positionen berücksichtigen
                  if (!anfangstexteUbermittelt) {
                     // All texts of the order land in the first job; later jobs get an empty
                     // description array.
                     for (final TextBean textBean : repairOrderData.getTexte()) {
                        final Description description = objectFactory.createDescription();
                        arrayOfDescription.getDescription().add(description);
   
                        description.setSequenceNumber(textBean.getSequenceNo());
                        description.setDescriptionComment(textBean.getTextDescription());
                        // Display order is only written for positive values; otherwise the element
                        // stays absent and its Specified flag is not set.
                        if (textBean.getDisplayOrder() > 0) {
                           description.setDisplayOrderSpecified(true);
                           description.setDisplayOrder(objectFactory.createDescriptionDisplayOrder(textBean.getDisplayOrder()));
                        }
                     }
                     anfangstexteUbermittelt = true;
                  }

                  // Teile und Arbeitswerte in ein ServicePackage zusammenfassen
                  final ArrayOfServicePackage arrayOfServicePackage = objectFactory.createArrayOfServicePackage();
                  requestItem.setServicePackages(arrayOfServicePackage);

                  // Each job gets exactly one container ServicePackage with sequence "-1"; the
                  // create path likewise accepts only one package per item.
                  final ServicePackage servicePackage = objectFactory.createServicePackage();
                  arrayOfServicePackage.getServicePackage().add(servicePackage);

                  servicePackage.setSequenceNumber("-1");
                  servicePackage.setContainerYN("Y");

                  // Arbeitswerte des Jobs übertragen
                  final ArrayOfOPCode arrayOfOPCode = objectFactory.createArrayOfOPCode();
                  servicePackage.setOPCodes(arrayOfOPCode);
                  
                  // Op codes inside the container are marked as non-containers; the estimated
                  // hours of each labour value are sent as its quantity.
                  for (final ArbeitswertBean arbeitswertBean : job.getArbeitswerte()) {
                     final OPCode opCode = objectFactory.createOPCode();
                     arrayOfOPCode.getOPCode().add(opCode);
   
                     opCode.setSequenceNumber(arbeitswertBean.getSequence());
                     opCode.setContainerYN("N");
                     opCode.setOPCode(arbeitswertBean.getOpCode());
                     opCode.setOPDescription(arbeitswertBean.getOpDescription());
                     // Prices, tax-inclusive prices and discount are copied one to one from the
                     // bean; the order's totals are not recomputed here.
                     opCode.setQuantity(arbeitswertBean.getEstimatedHours());
                     opCode.setUnitPrice(arbeitswertBean.getUnitPrice());
                     opCode.setUnitPriceIncludeTax(arbeitswertBean.getUnitPriceIncludeTax());
                     opCode.setDiscountRatePercent(arbeitswertBean.getDiscountPercent());
                     opCode.setTotalPrice(arbeitswertBean.getTotalPrice());
                     opCode.setTotalPriceIncludeTax(arbeitswertBean.getTotalPriceIncludeTax());
                     if (arbeitswertBean.getDisplayOrder() > 0) {
                        opCode.setDisplayOrderSpecified(true);
                        opCode.setDisplayOrder(objectFactory.createOPCodeDisplayOrder(arbeitswertBean.getDisplayOrder()));
                     }
                  }

                  // Teile des Jobs übertragen
                  final ArrayOfPart arrayOfPart = objectFactory.createArrayOfPart();
                  servicePackage.setParts(arrayOfPart);

                  // Parts follow the same pattern as op codes, including the positive-only display
                  // order.
                  for (final TeilBean teileBean : job.getTeile()) {
                     final Part part = objectFactory.createPart();
                     arrayOfPart.getPart().add(part);

                     part.setSequenceNumber(teileBean.getSequence());
                     part.setPartNumber(teileBean.getPartNumber());
                     part.setPartDescription(teileBean.getPartDescription());
                     part.setQuantity(teileBean.getQuantity());
                     part.setUnitPrice(teileBean.getUnitPrice());
                     part.setUnitPriceIncludeTax(teileBean.getUnitPriceIncludeTax());
                     part.setDiscountRatePercent(teileBean.getDiscountPercent());
                     part.setTotalPrice(teileBean.getTotalPrice());
                     part.setTotalPriceIncludeTax(teileBean.getTotalPriceIncludeTax());
                     if (teileBean.getDisplayOrder() > 0) {
                        part.setDisplayOrderSpecified(true);
                        part.setDisplayOrder(objectFactory.createPartDisplayOrder(teileBean.getDisplayOrder()));
                     }
                  }
               }
            }
            
            // Rückmeldung im Erfolgsfall
            appendMessageHeaders(objectFactory, response, ErrorCode.SUCCESS, null, null, null);
         }
      } catch (final LoggedException e) {
         // The stack trace appears only at debug level because the specific error was logged where
         // the LoggedException was thrown.
         if (logger.isDebugEnabled()) {
            logger.debug("Fehler während der Verarbeitung der Anfrage", e);
         }
         // The result message is built from the wrapped CobolRuntimeException, not from the
         // wrapper.
         createResultMessage(objectFactory, response, ErrorCode.ERROR, e.getCause());
      } catch (final CobolRuntimeException e) {
         // DMS errors that were not turned into a LoggedException, such as rethrown unknown status
         // codes, end here.
         logger.error("Fehler während der Verarbeitung der Anfrage", e);
         createResultMessage(objectFactory, response, ErrorCode.ERROR, e);

      } catch (final IOException | WAException | ParseException | CobolUtils.TransformationException | RuntimeException e) {
         // RuntimeException is part of this group, so an unchecked failure while parsing or
         // mapping also becomes an error header with code "02" instead of leaving the method.
         logger.error("Fehler während der Verarbeitung", e);
         appendMessageHeaders(objectFactory, response, ErrorCode.ERROR, "Fehler während der Verarbeitung: " + e.getLocalizedMessage(), "02",
               e.getLocalizedMessage());
      } catch (final DatabaseFileException e) {
         // Failures while archiving the export are reported with code "03" instead of "02".
         logger.error("Fehler während der Verarbeitung", e);
         appendMessageHeaders(objectFactory, response, ErrorCode.ERROR, "Fehler während der Verarbeitung: " + e.getLocalizedMessage(), "03",
               e.getLocalizedMessage());
      } finally {
         // Exportdatei löschen
         try {
            // The file is null when the COBOL call failed or the method returned before the file
            // was set.
            if (file != null) {
               // In debug mode the export is kept under a name built from the call time instead of
               // being deleted.
               if (workshopAutomation.getHyundaiService().isDebuggingEnabled()) {
                  String debugFileName = Utils.createDebugFilename(cobolFileDate, "Hyundai-WA", "RepairOrderGet", "FromDMS") + ".txt";
                  final File debugFile = new File(serverContext.getDmsEngine().getDmsTmpPath(), debugFileName);
                  try {
                     FileUtils.move(file, debugFile);
                  } catch (final IOException e) {
                     logger.error("Konnte die temporäre Datei " + file.getAbsolutePath() + " nicht nach " + debugFile.getAbsolutePath()
                           + " umbenennen", e);
                  }
   
               } else if (!file.delete()) {
                  logger.error("Konnte die temporäre Datei " + file.getAbsolutePath() + " nicht löschen!");
               }
            }
         } catch (final Exception e) {
            logger.error("Fehler beim Debug-Processing", e);
         }
      }
      // The response is returned in every case that reaches here, filled either with orders or
      // with error headers.
      return response;
   }

   /**
    * Kopkiere alls notwendigen Daten vom Auftragskopf in das Ergebnisobjekt
    * 
    * @param bean
    *           Bean mit der Auftragsinformation
    * @param dataObject
    *           Ergebnisobjekt
    */
   private void copyBeanData(final AuftragKopfBean bean, final RepairOrder dataObject) {
      // Overloads of copyBeanData are picked by the static bean type; this one fills the order
      // head, and the four optional dates are only set when present.
      dataObject.setDMSRONo(bean.getRoNumber());
      dataObject.setDMSROStatus(bean.getStatus());
      if (null != bean.getOpenDateTime()) {
         dataObject.setOpenDateTimeLocal(XMLUtils.createXMLGregorianCalendar(bean.getOpenDateTime()));
      }
      if (null != bean.getCloseDateTime()) {
         dataObject.setCloseDateTimeLocal(XMLUtils.createXMLGregorianCalendar(bean.getCloseDateTime()));
      }
      if (null != bean.getEstimatedDateTime()) {
         dataObject.setEstimatedDeliveryDateTimeLocal(XMLUtils.createXMLGregorianCalendar(bean.getEstimatedDateTime()));
      }
      if (null != bean.getDeliveryDateTime()) {
         dataObject.setDeliveryDateTimeLocal(XMLUtils.createXMLGregorianCalendar(bean.getDeliveryDateTime()));
      }
      dataObject.setWorkType(bean.getWorkType());
      dataObject.setServiceType(bean.getServiceType());
      // Opening mileage always goes out as a BigDecimal, also when the bean holds zero.
      dataObject.setInMileage(new BigDecimal(bean.getKmStandEroeffnung()));
      // The employee id is turned into text by string concatenation.
      dataObject.setSAEmployeeID("" + bean.getEmployeeId());
      dataObject.setSAEmployeeName(bean.getEmployeeName());
      dataObject.setPaymentMethod(bean.getPaymentMethod());
      dataObject.setLastModifiedDateTimeUTC(XMLUtils.createXMLGregorianCalendar(bean.getLastModifiedDateTime()));
      // The appointment number is only written when the bean has one, so the element is left out
      // otherwise.
      if (bean.getDmsAppointmentNo() != null) {
         dataObject.setDMSAppointmentNo(bean.getDmsAppointmentNo());
      }
   }

   /**
    * Kopkiere alls notwendigen Daten vom Fahrzeug in das Ergebnisobjekt
    * 
    * @param bean
    *           Bean mit der Fahrzeuginformation
    * @param dataObject
    *           Ergebnisobjekt
    */
   private void copyBeanData(final VehicleBean bean, final Vehicle dataObject) {
      // Fahrgestellnr1 goes out as the DMS vehicle number and Fahrgestellnr2 as the VIN;
      // repairOrderCreateChange maps the two the same way back.
      dataObject.setDMSVehicleNo(bean.getFahrgestellnr1());
      dataObject.setVIN(bean.getFahrgestellnr2());
      dataObject.setLicensePlateNo(bean.getAmtlKennz());
      dataObject.setModelName(bean.getModell());
      dataObject.setModelCode(bean.getModelCode());
      dataObject.setColor(bean.getFarbe());
      dataObject.setEngineNo(bean.getMotornr());
      if (bean.getFolgezulassung() != null) {
         // The registration date and the next inspection date use the yyyy-MM-dd formatter from
         // DateUtils.
         dataObject.setDateDelivered(bean.getFolgezulassung().format(DateUtils.dateTimeFormatter_yyyy_MM_dd));
      }
      // The guard skips an empty mileage, since new BigDecimal(String) throws
      // NumberFormatException on text that is not a number.
      if (Utils.ensureNotEmpty(bean.getKmStand())) {
         dataObject.setLastMileage(new BigDecimal(bean.getKmStand()));
      }

      // Weitere Daten als AdditionalFields
      final ArrayOfAdditionalField arrayOfAdditionalField = objectFactory.createArrayOfAdditionalField();
      dataObject.setAdditionalFields(arrayOfAdditionalField);

      AdditionalField additionalField = null;
      if (bean.getnInspektion() != null) {
         additionalField = objectFactory.createAdditionalField();
         additionalField.setAdditionalFieldName("NextInspectionDate");
         additionalField.setAdditionalFieldValue(bean.getnInspektion().format(DateUtils.dateTimeFormatter_yyyy_MM_dd));

         arrayOfAdditionalField.getAdditionalField().add(additionalField);
      }

      additionalField = objectFactory.createAdditionalField();
      additionalField.setAdditionalFieldName("KBANO");
      additionalField.setAdditionalFieldValue(bean.getKbaNr());

      arrayOfAdditionalField.getAdditionalField().add(additionalField);

      additionalField = objectFactory.createAdditionalField();
      additionalField.setAdditionalFieldName("HP");
      additionalField.setAdditionalFieldValue(bean.getKw());

      arrayOfAdditionalField.getAdditionalField().add(additionalField);

      additionalField = objectFactory.createAdditionalField();
      additionalField.setAdditionalFieldName("EngineSize");
      additionalField.setAdditionalFieldValue(bean.getHubraum());

      arrayOfAdditionalField.getAdditionalField().add(additionalField);
   }

   /**
    * Kopkiere alls notwendigen Daten vom Kunden in das Ergebnisobjekt
    * 
    * @param bean
    *           Bean mit der Kundeninformation
    * @param dataObject
    *           Ergebnisobjekt
    */
   private void copyBeanData(final CustomerBean bean, final Customer dataObject) {

      // Unter-Elemente erzeugen
      final ArrayOfContact arrayOfContact = objectFactory.createArrayOfContact();
      final ArrayOfAdditionalField arrayOfAdditionalField = objectFactory.createArrayOfAdditionalField();
      final ArrayOfAddress arrayOfAddress = objectFactory.createArrayOfAddress();
      dataObject.setContacts(arrayOfContact);
      dataObject.setAdditionalFields(arrayOfAdditionalField);
      dataObject.setAddresses(arrayOfAddress);

      Contact contact = null;
      AdditionalField additionalField = null;
      Address address = null;

      dataObject.setDMSCustomerNo(bean.getKundennr());
      dataObject.setCustomerInfoType(bean.getInfotyp());
      dataObject.setSalutation(bean.getAnrede());
      dataObject.setFirstName(bean.getFirstname());
      dataObject.setLastName(bean.getLastname());
      dataObject.setFullName(bean.getFullname());

      // Beziehbare Versendung Brief
      contact = objectFactory.createContact();
      contact.setContactType(bean.getKontaktBriefTyp());
      contact.setContactValue(bean.getKontaktBriefInh());
      contact.setContactMethodYN(bean.getKontaktBriefYN());
      arrayOfContact.getContact().add(contact);

      // Bezeihbare Versendung E-Mail
      contact = objectFactory.createContact();
      contact.setContactType(bean.getKontaktEmailTyp());
      contact.setContactValue(bean.getKontaktEmailInh());
      contact.setContactMethodYN(bean.getKontaktEmailYN());
      arrayOfContact.getContact().add(contact);

      // Beziehbare Versendung Telefon
      contact = objectFactory.createContact();
      contact.setContactType(bean.getKontaktTelpTyp());
      contact.setContactValue(bean.getKontaktTelpInh());
      contact.setContactMethodYN(bean.getKontaktTelpYN());
      arrayOfContact.getContact().add(contact);

      // Bezeihbare Versendung TelG
      contact = objectFactory.createContact();
      contact.setContactType(bean.getKontaktTelgTyp());
      contact.setContactValue(bean.getKontaktTelgInh());
      contact.setContactMethodYN(bean.getKontaktTelgYN());
      arrayOfContact.getContact().add(contact);

      // Beziehbare Versendung TelA
      contact = objectFactory.createContact();
      contact.setContactType(bean.getKontaktTelaTyp());
      contact.setContactValue(bean.getKontaktTelaInh());
      contact.setContactMethodYN(bean.getKontaktTelaYN());
      arrayOfContact.getContact().add(contact);

      // Beziehbare Versendung Fax
      contact = objectFactory.createContact();
      contact.setContactType(bean.getKontaktFaxTyp());
      contact.setContactValue(bean.getKontaktFaxInh());
      contact.setContactMethodYN(bean.getKontaktFaxYN());
      arrayOfContact.getContact().add(contact);

      // Beziehbare Versendung SMS
      contact = objectFactory.createContact();
      contact.setContactType(bean.getKontaktSMSTyp());
      contact.setContactValue(bean.getKontaktSMSInh());
      contact.setContactMethodYN(bean.getKontaktSMSYN());
      arrayOfContact.getContact().add(contact);

      dataObject.setEmail(bean.getEmail());

      // ContactAgreementYN is always sent; the agreement date only when set and the expiry only
      // when non-zero, written as the plain number.
      additionalField = objectFactory.createAdditionalField();
      additionalField.setAdditionalFieldName("ContactAgreementYN");
      additionalField.setAdditionalFieldValue(bean.getKontaktAgreeYN());
      arrayOfAdditionalField.getAdditionalField().add(additionalField);

      if (bean.getKontaktAgreeDate() != null) {
         additionalField = objectFactory.createAdditionalField();
         additionalField.setAdditionalFieldName("DateContactAgreement");
         additionalField.setAdditionalFieldValue(bean.getKontaktAgreeDate().format(DateUtils.dateTimeFormatter_yyyy_MM_dd));
         arrayOfAdditionalField.getAdditionalField().add(additionalField);
      }
      if (bean.getKontaktAgreeGuel() != 0) {
         additionalField = objectFactory.createAdditionalField();
         additionalField.setAdditionalFieldName("DateContactAgreementExpire");
         additionalField.setAdditionalFieldValue("" + bean.getKontaktAgreeGuel());
         arrayOfAdditionalField.getAdditionalField().add(additionalField);
      }

      // Adresse
      address = objectFactory.createAddress();
      address.setAddressType(bean.getAdresstyp());
      address.setAddressFormatType(bean.getAdressformattyp());
      address.setZipCode(bean.getPlz());
      address.setCity(bean.getOrt());
      address.setCountry(bean.getLand());
      address.setAddress1Street(bean.getStrasse());
      if (bean.getFullAddress() != null) {
         address.setFullAddress(bean.getFullAddress());
      }
      arrayOfAddress.getAddress().add(address);

      // Creation date and last change are both sent through XMLUtils as UTC fields of the
      // customer.
      dataObject.setCreateDateTimeUTC(XMLUtils.createXMLGregorianCalendar(bean.getAnlageDatum()));
      dataObject.setLastModifiedDateTimeUTC(XMLUtils.createXMLGregorianCalendar(bean.getAenderungsTS()));

   }

   /**
    * Anlegen oder ändern eines Auftrags
    * 
    * @param request
    *           RepairOrderCreateChangeRequest
    * @return RepairOrderCreateChangeResponse Rückgabewert des Webservices
    */
   @Override
   public RepairOrderCreateChangeResponse repairOrderCreateChange(RepairOrderCreateChangeRequest request) {
      // Authentication and configuration lookup work as in repairOrderGet and return before the
      // try block on failure.
      final DatabaseFileServer dbFileServer = workshopAutomation.getHyundaiService().getServiceFileServer();

      final RepairOrderCreateChangeResponse response = objectFactory.createRepairOrderCreateChangeResponse();
      response.setTransactionHeader(request.getTransactionHeader());

      WAConfiguration config = null;
      final String username = request.getTransactionHeader().getUsername();
      final String password = request.getTransactionHeader().getPassword();
      if (!auth(username, password)) {
         logger.error(String.format("[repairOrderCreateChange] Authentifikationsfehler! Benutzername:%s, Endpunkt:%s", username,
               getRemoteHost()));
         appendMessageHeaders(objectFactory, response, ErrorCode.ERROR, "Authentifikationsfehler", "02", "Username or password wrong");
         return response;
      } else {
         config = getConfigurationForDealerId(request.getTransactionHeader().getDealerID(), logger);
         if (config == null) {
            appendMessageHeaders(objectFactory, response, ErrorCode.ERROR, "Aktivierungsfehler", "02", "Please see logs of KFZ3000");
            return response;
         }
      }

      // The file stays null until the transfer file is created, which tells finally whether there
      // is anything to clean up.
      File file = null;
      long cobolFileDate = 0;

      try {
         // Only these four beans are filled, and only with the fields the DMS transfer needs.
         final AuftragBean repairOrder = new AuftragBean();
         final AuftragKopfBean auftragsKopf = new AuftragKopfBean();
         final CustomerBean customer = new CustomerBean();
         final VehicleBean vehicle = new VehicleBean();

         // Hier werden nicht alle Ein- und Ausgabefelder ausgelesen oder in das Resultat ergänzt
         // Nur die unbeding für die Übergabe an das DMS notwendigen Felder
         
         repairOrder.setAuftragKopf(auftragsKopf);
         repairOrder.setCustomer(customer);
         repairOrder.setVehicle(vehicle);

         final RepairOrder repairOrderXML = request.getRepairOrder();
         String auftragsNummer = repairOrderXML.getDMSRONo();
         // An order number that is null or empty means the request creates a new order; otherwise
         // it changes the given one.
         boolean newWorkshopOrder = (auftragsNummer == null || "".equals(auftragsNummer));

         final int processId = dbFileServer.getNextGlobalUniqueProcessId();
         if (newWorkshopOrder) {
            attachTraceHandler("repairOrderCreateChange", config.getFirma(), processId, "RepairOrderCreateChange Anfrage. Neuanlage Auftrag");
         } else {
            attachTraceHandler("repairOrderCreateChange", config.getFirma(), processId, "RepairOrderCreateChange Anfrage. Änderung Auftrag: " + auftragsNummer);
         }
         
         // Both checks run before any file exists, so their WAException turns into an error with
         // code "02" and nothing has to be cleaned up.
         if (repairOrderXML.getCustomers() == null || repairOrderXML.getCustomers().getCustomer().size() == 0) {
            throw new WAException("Es wurde kein Customer übergeben");
         }
         if (repairOrderXML.getVehicle() == null) {
            throw new WAException("Es wurde kein Fahrzeug übergeben");
         }

         // Only the first customer of the request is used; any further customers are ignored.
         final Customer customerXML = repairOrderXML.getCustomers().getCustomer().get(0);
         final Vehicle vehicleXML = repairOrderXML.getVehicle();

         // Creating an order needs a DMS customer number and a VIN; a change may leave both empty.
         if (newWorkshopOrder) {
            // Neuanlage
            if (customerXML.getDMSCustomerNo() == null || "".equals(customerXML.getDMSCustomerNo())) {
               throw new WAException("Bei Auftragsanlage ist ein Kunde obligatorisch");
            }
            if (vehicleXML.getVIN() == null || "".equals(vehicleXML.getVIN())) {
               throw new WAException("Bei Auftragsanlage ist ein Fahrzeug obligatorisch");
            }
         }

         // Without RequestItems the list stays empty, so no jobs are sent, and the job parameter
         // lookup and renumbering below are skipped.
         List<RequestItem> jobsXML = new ArrayList<>();
         if (repairOrderXML.getRequestItems() != null) {
            jobsXML = repairOrderXML.getRequestItems().getRequestItem();
            List<RequestItem> newJobsXML = new ArrayList<>();
            // Only items with exactly one ServicePackage holding op codes or parts survive.
            // Example: item A with one package and two parts is kept, item B with one empty
            // package and item C without any ServicePackages element are dropped, and an item with
            // two packages fails the whole request.
            for (RequestItem requestItem : jobsXML) {
                  ArrayOfServicePackage arrayOfServicePackage = requestItem.getServicePackages();
                  if (arrayOfServicePackage != null) {
                     if (arrayOfServicePackage.getServicePackage().size() == 1) {
                        ServicePackage servicePackage = arrayOfServicePackage.getServicePackage().get(0);
                        if ((servicePackage.getOPCodes() != null && servicePackage.getOPCodes().getOPCode().size() > 0)
                              || (servicePackage.getParts() != null && servicePackage.getParts().getPart().size() > 0)) {
                              // Arbeitswerte oder Teile vorhanden
                              newJobsXML.add(requestItem);
                        } else {
                              logger.trace("Entferne leeres RequestItems augrund fehlender Teile und/oder Arbeitswerte aus der Anfrage vor der Übergabe an das DMS");
                        }
                     } else if (arrayOfServicePackage.getServicePackage().size() > 1) {
                              throw new WAException("Es darf nur exakt ein ServicePackage vorkommen. In dieser Abfrage wurden jedoch " + arrayOfServicePackage.getServicePackage().size() + " gemeldet");
                     } else {
                        logger.trace("Entferne leeres RequestItems aufgrund fehlender ServicePackages aus der Anfrage vor der Übergabe an das DMS");
                     }
                  }
            }
            // retainAll keeps only the collected items and leaves their order as sent.
            jobsXML.retainAll(newJobsXML);
            // Sonderfall, im DMS wird nicht mit Jobs gearbeitet, der Workshop Automation aber schon?
            int jobParameter = dmsdao.getParameter(config.getFirma(), "301KFZ", 9);
            boolean weWorkWithJobs = false;
            if (jobParameter == 1) {
               weWorkWithJobs = true;
            }
            
            // Die Jobs der Reihe nach durchnummerieren
            int jobNumber = 0;
            for (RequestItem requestItem : jobsXML) {
               jobNumber++;
               if (!weWorkWithJobs && jobNumber > 1) {
                  logger.error("Workshop Automation liefert mehr als einen Job pro Auftrag. Im DMS wurde aber eingestellt, das nicht mit Jobs gearbeitet wird.");
                  throw new WAException("Es wurden mehrere Jobs angegeben, im DMS wird aber nicht mit Jobs gearbeitet");
               }
               if (jobNumber > 9) {
                  logger.error("Workshop Automation lieferte mehr als 9 Jobs im Auftrag was die Anzahl der möglichen Jobs im DMS überschreitet.");
                  throw new WAException("Es wurden mehr als 9 Jobs geliefert");
               }
               String oldNumber = requestItem.getServiceLineNumber();
               String newNumber = "" + jobNumber;
               requestItem.setServiceLineNumber(newNumber); 
               if (oldNumber != null && !oldNumber.equals(newNumber)) {
                  logger.debug("Schreibe ServiceLineNumber '"+oldNumber+"' auf '" + newNumber + "' um");
               }
            }
         }

         // ********************************************************************
         // Daten für die Übergabe ins DMS aufbereiten
         // ********************************************************************
         auftragsKopf.setRoNumber(auftragsNummer);
         // intValue drops any fraction of the mileage; a missing mileage is sent as 0.
         if (repairOrderXML.getInMileage() != null) {
            auftragsKopf.setKmStandEroeffnung(repairOrderXML.getInMileage().intValue());
         } else {
            auftragsKopf.setKmStandEroeffnung(0);
         }

         // Customer and vehicle carry only their keys and the plate; other request data is not
         // passed on.
         customer.setKundennr(customerXML.getDMSCustomerNo());

         vehicle.setFahrgestellnr1(vehicleXML.getDMSVehicleNo());
         vehicle.setFahrgestellnr2(vehicleXML.getVIN());
         vehicle.setAmtlKennz(vehicleXML.getLicensePlateNo());

         // ********************************************************************
         // Jobs und deren Daten parsen
         // ********************************************************************
         for (final RequestItem jobXML : jobsXML) {
            // parseInt cannot fail here because every kept item was renumbered above to a value
            // from 1 to 9.
            int jobNr = Integer.parseInt(jobXML.getServiceLineNumber());
            JobBean job = null;
            // A job without a description gets an empty name.
            if (jobXML.getRequestDescription() != null) {
               job = new JobBean(jobNr, jobXML.getRequestDescription());
            } else {
               job = new JobBean(jobNr, "");
            }
            repairOrder.addJob(job);

            // getServicePackages is never null here, since the filter only kept items with exactly
            // one package.
            for (final ServicePackage requestItem : jobXML.getServicePackages().getServicePackage()) {
               if (requestItem.getOPCodes() != null) {
                  for (final OPCode opCode : requestItem.getOPCodes().getOPCode()) {
                     job.addArbeitswert(ArbeitswertBean.parse(opCode));
                  }
               }
               if (requestItem.getParts() != null) {
                  for (final Part part : requestItem.getParts().getPart()) {
                     job.addTeil(TeilBean.parse(part));
                  }
               }
            }

            // Texts of every job are collected into one order-level list, so their job assignment
            // is lost.
            final ArrayOfDescription arrayOfDescription = jobXML.getDescriptions();
            if (arrayOfDescription != null) {
               for (final Description description : arrayOfDescription.getDescription()) {
                  // TODO: Texte sortiert nach Position
                  // Beim passen der Antwort werden alle Texte an den ersten Job angehaengt
                  repairOrder.getTexte().add(TextBean.parse(description));
               }
            }
         }

         // The name is declared outside the block because it is later passed to the DMS as the
         // last parameter.
         String filename;
         
         // ********************************************************************
         // Übergabedatei für das DMS erzeugen
         // ********************************************************************
         {
            // Der Service wird parallel aufgerufen => jeder Aufruf legt seine eigene Datei an
            filename = "TMP-" + DateUtils.createDateFormat_yyyyMMddHHmmssSSS()
                  .format(new Date());
            // "TMP-" plus 17 timestamp digits is 21 characters. Cutting to 20 drops the last
            // millisecond digit, so the name resolves to hundredths of a second; a call that finds
            // the name taken by another call within the same ten milliseconds counts it up.
            filename = filename.substring(0, 20);
            // The name is "TMP-" followed by 16 digits of the timestamp.
            file = new File(serverContext.getDmsEngine().getDmsTmpPath(), filename);
            // createNewFile checks and creates atomically and returns false if the name exists;
            // then the numeric part after "TMP-" is increased by one and tried again, e.g. a name
            // ending in 45 becomes one ending in 46.
            while (!file.createNewFile()) {
               filename = "TMP-" + (Long.parseLong(filename.substring(4)) + 1);
               file = new File(serverContext.getDmsEngine().getDmsTmpPath(), filename);
            }

            // The transfer file is written in ISO8859-15; try-with-resources closes it before it
            // is archived and handed to the DMS, so the content is complete.
            try (final BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "ISO8859-15"))) {
               // serialize writes the head, customer, vehicle, jobs and texts in the format the
               // COBOL program reads.
               repairOrder.serialize(out);
            }
         }
         // The transfer file is archived before the COBOL call, so it is kept even when the DMS
         // rejects it.
         dbFileServer.createDatabaseFileBuilder()
            .from(file)
            .setName("repairOrderCreateChange.txt")
            .setCompanyCode(config.getFirma())
            .setMediaType("text/plain")
            .withMetadata(dbFileServer.createMetadataBuilder()
               .setDirection(Metadata.Direction.Local)
               .withDescription("Änderungsdaten an das DMS")
               .setProcessId(processId)
               .setInterface(Interface.ID0429)
               .setBrand(Brand.HYUNDAI)
               .addTag("REPAIRORDER")
               .isTraceFile()
               .build()
            ).build();

         // ********************************************************************
         // DMS-Kommando mit den Parametern vorbebereiten
         // ********************************************************************
         final String paramHerstellerCode = config.getHerstellerCode();
         // The area parameter is always "1".
         final String paramBereich = "1";

         // Die Auftragsnummer wird nur bei einer Änderung übergeben
         final String paramAuftragsNummer = newWorkshopOrder ? "" : auftragsNummer;
         
         // String.join writes a null element as the text "null", so a missing customer number or
         // VIN is replaced by an empty field to keep the DMS parameter empty.
         String paramKundennummer = repairOrder.getCustomer().getKundennr();
         if (paramKundennummer == null) {
            paramKundennummer = "";
         }
         
         // The VIN (Fahrgestellnr2), which a new order must have, not the DMS vehicle number.
         final String paramFahrgestellnummer = repairOrder.getVehicle().getFahrgestellnr2() == null ? "" : repairOrder.getVehicle().getFahrgestellnr2();
         // Only the bare file name is passed; the DMS reads it from its own temp path, where the
         // file was created.
         final String paramDateiname = filename;

         // The six fields are joined in fixed order, e.g. "C|1||K1|VIN1|TMP-..." for a new order
         // with customer K1 and VIN VIN1.
         final String data = String.join("|", paramHerstellerCode, paramBereich, paramAuftragsNummer, paramKundennummer, paramFahrgestellnummer, paramDateiname);

         // The timestamp is taken just before the call and names the debug copy in finally.
         cobolFileDate = System.currentTimeMillis();
         final String result = cobolCall("RepairOrderCreateChange", config.getFirma(), data);

         // The answer must split into exactly two fields; split drops trailing empty strings, so
         // "4711|" yields one element and is rejected like any other count.
         final String[] resultValues = result.split("\\|");
         if (resultValues.length != 2) {
            throw new DMSRuntimeException("Das DMS antwortete in einem unbekannten Format");
         }
         // Only the first field, the order number, is used; for a new order it is the number the
         // DMS assigned.
         final String orderNumberReturn = resultValues[0];

         if (newWorkshopOrder) {
            logger.info("Anlage des neuen Auftrags " + orderNumberReturn + " durch Workshop Automation");
         } else {
            logger.info("Änderung des Auftrags " + orderNumberReturn + " durch Workshop Automation");
         }
         
         // The returned order number is passed in the argument that the error paths use for their
         // error text.
         appendMessageHeaders(objectFactory, response, ErrorCode.SUCCESS, orderNumberReturn, null, null);
      } catch (final WAException e) {
         logger.error("Fehler während der Verarbeitung", e);
         appendMessageHeaders(objectFactory, response, ErrorCode.ERROR, "Fehler während der Verarbeitung: " + e.getLocalizedMessage(), "02",
               e.getLocalizedMessage());
      } catch (final DMSRuntimeException | IOException e) {
         logger.error("Fehler während der Verarbeitung der Anfrage im DMS", e);
         appendMessageHeaders(objectFactory, response, ErrorCode.ERROR, "Interner Fehler: " + e.getLocalizedMessage(), "03",
               e.getLocalizedMessage());
      } catch (CobolRuntimeException e) {
         logger.error("Fehler während der Verarbeitung der Anfrage im DMS", e);
         createResultMessage(objectFactory, response, ErrorCode.ERROR, e);
      
      } catch (final DatabaseFileException e) {
         logger.error("Fehler während der Verarbeitung", e);
         appendMessageHeaders(objectFactory, response, ErrorCode.ERROR, "Fehler während der Verarbeitung: " + e.getLocalizedMessage(), "03",
               e.getLocalizedMessage());
      } finally {
         // Übergabedatei löschen
         if (file != null) {
            if (workshopAutomation.getHyundaiService().isDebuggingEnabled()) {
               String debugFileName = Utils.createDebugFilename(cobolFileDate, "Hyundai-WA", "RepairOrderCreateChange", "ToDMS") + ".txt";
               final File debugFile = new File(serverContext.getDmsEngine().getDmsTmpPath(), debugFileName);
               try {
                  FileUtils.move(file, debugFile);
               } catch (final IOException e) {
                  logger.error("Konnte die temporäre Datei " + file.getAbsolutePath() + " nicht nach " + debugFile.getAbsolutePath()
                        + " umbenennen", e);
               }

            } else if (!file.delete()) {
               logger.error("Konnte die temporäre Datei " + file.getAbsolutePath() + " nicht löschen!");
            }
         }
      }

      // The response carries either the success header with the order number or one of the error
      // headers.
      return response;
   }
   
   /**
    * Liest den Dateiinhalt des DMS-Exports
    * 
    * @param file
    *           Exportdatei des DMS
    * @return Liste der gelesenen Aufträge
    */
   private List<AuftragBean> readDMSExport(final File file) throws IOException, WAException, ParseException, CobolUtils.TransformationException {

      // The export is line based: each non-empty line is one record whose first column names its
      // type.
      List<AuftragBean> liste = new ArrayList<>();
      // data and job always point to the record group opened last; later records attach to them.
      AuftragBean data = null;
      JobBean job = null;
      // The export is read as ISO8859-1.
      try (final BufferedReader bIn = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO8859-1"))) {
         String line = null;

         while ((line = bIn.readLine()) != null) {
            // Trimmed blank lines are skipped, so an empty file gives an empty list and therefore
            // an answer without orders.
            line = line.trim();
            if (!line.equals("")) {
               // Satzart parsen
               final String[] values = line.split("\\|", -1);
               // Each record needs its type plus at least one data column.
               if (values.length < 2) {
                  throw new WAException("Zu wenig Spalten in der Export-Datei");
               }
               final String satzart = values[0];
               // Nach SatArt uterschiedliche Beans erzeugen die die fachlichen Daten
               // kapseln
               switch (satzart) {
                  // KOPF starts a new order; KUNDE, FAHRZEUG, POSTEXT and JOB attach to the latest
                  // KOPF, and POSAW and POSTEIL to the latest JOB, so the export has to keep this
                  // order.
                  case "KOPF":
                     data = new AuftragBean();
                     liste.add(data);
                     // Each bean parser reads its fields starting at column 1, after the record
                     // type.
                     data.setAuftragKopf(AuftragKopfBean.parse(values, 1));
                     break;
                  case "KUNDE":
                     data.setCustomer(CustomerBean.parse(values, 1));
                     break;
                  case "FAHRZEUG":
                     data.setVehicle(VehicleBean.parse(values, 1));
                     break;
                  case "POSTEXT":
                     data.addText(TextBean.parse(values, 1));
                     break;
                  case "JOB":
                     job = JobBean.parse(values, 1);
                     data.addJob(job);
                     break;
                  case "POSAW":
                     job.addArbeitswert(ArbeitswertBean.parse(values, 1));
                     break;
                  case "POSTEIL":
                     job.addTeil(TeilBean.parse(values, 1));
                     break;
                  default:
                     // A record type not listed here aborts the whole read, and repairOrderGet
                     // reports the WAException as an error.
                     throw new WAException("Unbekannte Satzart: '" + satzart + "'");
               }
            }
         }
      }

      // Orders come back in the order of their KOPF lines, which is also their order in the
      // response.
      return liste;
   }
}
