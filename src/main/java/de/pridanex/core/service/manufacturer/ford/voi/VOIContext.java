/*
 * Downloads vehicle order status data for each enabled company from the manufacturer's outbound
 * API and later passes the stored JSON on to the DMS. A Quartz job registered in start calls
 * executeRegularlyCron, which first walks all company configurations calling requestVOIFromFord
 * and then walks them again calling importVOIDataIntoDMS. The download step stores the responses
 * as files on the service file server and writes one row per received JSON file into the ford_voi
 * table. The import step reads the pending rows of that table, feeds each file to the DMS and
 * stamps dms_deliver_time. Because the two steps share only that table and the file server, an
 * import can pick up rows left pending by earlier runs. configChange checks that a dealer number
 * accompanies the enable flag.
 */
package de.pridanex.core.service.manufacturer.ford.voi;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.utils.LoggerUtils;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.db.SQLUtils;
import de.pridanex.core.service.DynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.statics.Environment;
import de.pridanex.core.utils.Utils;
import de.fernausoft.commons.DateUtils;
import de.fernausoft.commons.FileUtils;
import de.fernausoft.commons.JSONUtils;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.kfz3000plus.shared.db.file.DatabaseFile;
import de.kfz3000plus.shared.db.file.DatabaseFileException;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.db.file.metadata.Metadata;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.quartz.SchedulerException;

public class VOIContext implements DynamicSubService {
    private static Logger logger = Logger.getLogger(VOIContext.class);
    /** Server property: scheme and host of the Ford API (default those of the coded URLs) */
    public static final String API_URL = "ford.voi.api.url";
    private FordService fordService;
    /**
     * Handle of the job registered by start. shutdown passes it to removeCronJob and then clears
     * it, so a shutdown without a prior start passes null.
     */
    private CronJobData cronJobData;
    /**
     * Chosen once in the constructor. requestVOIFromFord calls requestBearerToken on it once per
     * company download and uses that token for both of its requests.
     */
    private BearerTokenRequestor bearerTokenRequestor;

    public VOIContext(FordService fordService) {
        this.fordService = fordService;

        // The same test flag also selects, in requestVOIFromFord, which of the two coded hosts is
        // used before apiUrl applies any override.
        if(Environment.IS_TEST_ENVIRONMENT) {
            bearerTokenRequestor = new BearerTokenRequestorImpl("<TEST_TENANT_ID>/.default", "<TEST_CLIENT_ID>", "<TEST_CLIENT_SECRET>");
        } else {
            bearerTokenRequestor = new BearerTokenRequestorImpl("<PROD_TENANT_ID>/.default", "<PROD_CLIENT_ID>", "<PROD_CLIENT_SECRET>");
        }
    }

    @Override
    public void start() throws ServiceException {
        try {
            // The returned handle is kept in cronJobData so that shutdown can remove exactly this
            // job. The schedule comes from VOICronJob.CRON_SCHEDULE.
            cronJobData = fordService.getServerContext().getCronEngine().addQuarzCronJobFlex(VOICronJob.class,VOICronJob.CRON_SCHEDULE);
        } catch (SchedulerException e) {
            throw new ServiceException("Fehler bei der Einstellung des Cronjobs", e);
        }
    }

    @Override
    public void shutdown() {
        try {
            // If removal throws, the exception is only logged and cronJobData keeps its value,
            // because the assignment below is skipped.
            fordService.getServerContext().getCronEngine().removeCronJob(cronJobData);
            cronJobData = null;
        } catch (SchedulerException e) {
            logger.error("Fehler beim Entfernen des CronJobs", e);
        }
    }

    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
        // Checks every company known to the DMS engine. Enabling VOI with an empty new dealer
        // number marks the enable entry as Error, and every other combination marks it as Ok.
        List<Firma> firmen = fordService.getServerContext().getDmsEngine().getFirmen();
        ConfigurationChangeEntry entry = null;

        for(Firma f : firmen) {

            entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].voi.enable");

            if(entry.getNewValue().getBoolean()) {
                // Wenn die Orbit Nachrichten aktiviert sind, muss die Händlernummer gesetzt werden
                ConfigurationChangeEntry checkParam = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].dealer-number");
                // The negated isNotEmpty makes an empty or unset dealer number fail. The error is
                // set on the enable entry, not on the dealer-number entry, and continue skips the
                // Ok result below.
                if(!checkParam.getNewValue().isNotEmpty()) {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Error, "VehicleOrderInfo in Firma " + f.getFirmenNr() + " benötigt die Händlernummer");
                    continue;
                }

                entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
            } else {
                entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
            }
        }
    }

    /**
     * Runs two separate passes over the same configuration list, download first and DMS import
     * second. As a result, data downloaded in this run is imported in the same run when the
     * download succeeds.
     */
    protected void executeRegularlyCron() {
        List<CompanyConfiguration> companyConfigurations = fordService.getCompanyConfigurations();

        // The BearerTokenException catch sits outside the loop. A token failure for one company
        // therefore ends the download pass for all remaining companies, while the import pass
        // below still runs.
        try {
            // Versuchen für alle Konfigurationen die Daten von den Ford Servern zu laden
            for(CompanyConfiguration companyConfiguration : companyConfigurations) {
                if(companyConfiguration.isVoiEnabled()) {
                    int companyNumber = companyConfiguration.getFirma().getFirmenNr();
                    String dealerNumber = companyConfiguration.getDealerNumber();

                    // Only a null dealer number is skipped here. An empty string is passed on to
                    // the API calls unchanged.
                    if(dealerNumber == null) {
                        LoggerUtils.error(logger, "[Firma:{0}, HändlerNummer:{1}] Es kann keine VOI-Kommunikation durchgeführt werden. Es wurde noch keine Händlernummer eingestellt!", companyNumber, dealerNumber);
                        continue;
                    }

                    try {
                        requestVOIFromFord(companyNumber, dealerNumber, companyConfiguration.getSiteCode());
                    } catch (VOIException | IOException | RuntimeException e) {
                        LoggerUtils.error(logger, e, "[Firma:{0}, HändlerNummer:{1}] Fehler während der Abfrage nach neuen Orbit-Nummern",companyNumber, dealerNumber);
                    }
                }
            }
        } catch (BearerTokenException e) {
            LoggerUtils.error(logger, e, "Fehler beim Bezug des Bearer-Token");
        }

        // The second pass imports the pending ford_voi rows of every enabled company. This
        // includes rows stored by earlier runs whose import failed.
        for(CompanyConfiguration companyConfiguration : companyConfigurations) {
            if(companyConfiguration.isVoiEnabled()) {
                int companyNumber = companyConfiguration.getFirma().getFirmenNr();
                String dealerNumber = companyConfiguration.getDealerNumber();

                if(dealerNumber == null) {
                    LoggerUtils.error(logger, "[Firma:{0}, HändlerNummer:{1}] Es kann keine VOI-Kommunikation durchgeführt werden. Es wurde noch keine Händlernummer eingestellt!", companyNumber, dealerNumber);
                    continue;
                }

                try {
                    importVOIDataIntoDMS(companyNumber, dealerNumber);
                } catch (VOIException | RuntimeException e) {
                    LoggerUtils.error(logger, e, "[Firma:{0}, HändlerNummer:{1}] Fehler während der Einspielung von VOI-Daten in das DMS", companyNumber, dealerNumber);
                }
            }
        }
    }

    /**
     * Asks pullNotification which orbit numbers are waiting. Only if its context array is
     * non-empty does it post that same array to newOrderStatusZip, save and extract the returned
     * ZIP, and register the expected JSON file together with a ford_voi row. All three stored
     * files share one processId.
     */
    private void requestVOIFromFord(int companyNumber, String dealerNumber, String siteCode) throws BearerTokenException, IOException, VOIException {
        LoggerUtils.debug(logger, "[Firma:{0}, HändlerNummer:{1}] Starte Prüfung auf zum Downoad bereit stehende VOI-Daten bei Ford", companyNumber, dealerNumber);
        DatabaseFileServer fs = fordService.getServiceFileServer();

        // The token is requested once here and sent with both the pullNotification request and the
        // newOrderStatusZip request.
        BearerToken token = bearerTokenRequestor.requestBearerToken();
        Request httpRequest;
        String resource = "urn:Ford/EU/Ecommerce/OrderStatus/V1";
        String senderType = "DLR";
        // The site code needs at least three characters. For example, "ABC12" gives market "ABC".
        // A shorter or missing code ends this company's download with a VOIException.
        if(siteCode == null || siteCode.length() < 3) {
            throw new VOIException(String.format("Für Dealer %s ist kein gültiger SiteCode eingestellt: %s", dealerNumber, siteCode));
        }
        String market = siteCode.substring(0,3);

        // -- pull notification
        httpRequest = Request.Post(
            apiUrl(Environment.IS_TEST_ENVIRONMENT
                    ? "https://api.qa01e.gcp.ford.com/api/euoutbound/pullNotification"
                    : "https://api.pd01e.gcp.ford.com/api/euoutbound/pullNotification")
        ).body(
            new StringEntity(
                new JSONObject()
                        .put("siteCode", siteCode)
                        .put("resource", resource)
                        .put("senderId", dealerNumber)
                        .put("senderType", senderType)
                        .put("market", market)
                        .toString()
            )
        ).addHeader("Content-Type", "application/json")
         .addHeader("Authorization", "Bearer " + token.getToken());

        // returnResponse yields the raw response, so the status can be checked before
        // BasicResponseHandler is used, because that handler would itself turn any status of 300
        // or above into an exception.
        HttpResponse response = httpRequest.execute().returnResponse();

        int statusCode = response.getStatusLine().getStatusCode();
        if(statusCode != HttpStatus.SC_OK) {
            InputStream inputStream = response.getEntity().getContent();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Utils.copyStream(inputStream, out);
            // The error body is decoded with the platform default charset, because no charset is
            // passed to the String constructor.
            String errorResponse = new String(out.toByteArray());
            throw new VOIException(String.format("Bei der Abfrage der pullNotification-API für Dealer %s kam es zum nachfolgenden Fehler: %s", dealerNumber, errorResponse));
        }

        // Reached only with status 200, so the handler here just returns the body as a string.
        ResponseHandler<String> handler = new BasicResponseHandler();
        String detailedResponse = handler.handleResponse(response);

        // Die einzelnen Context-Information
        JSONObject result = new JSONObject(detailedResponse);
        // A missing context key gives null, which is treated like an empty array: nothing is
        // stored, and the method only logs at trace level.
        JSONArray context = JSONUtils.getJSONArrayOrNull(result, "context");
        if(context != null && context.length() > 0) {
            // Every path that reaches the later builders has the id from
            // getNextGlobalUniqueProcessId, because a failure inside this try leaves the method.
            int processId = -1;

            try {
                processId = fs.getNextGlobalUniqueProcessId();

                // The raw pullNotification body is stored as an incoming trace file before the
                // second request, so it is kept even when the ZIP download fails.
                fs.createDatabaseFileBuilder()
                        .from(detailedResponse)
                        .setCompanyCode(companyNumber)
                        .setMediaType("text/json")
                        .setName("pullNotificationResponse.json")
                        .withMetadata(fs.createMetadataBuilder()
                                .setDirection(Metadata.Direction.Incoming)
                                .setProcessId(processId)
                                .withDescription(String.format("Response auf die Abfrage der pullNotification-API für Dealer %s", dealerNumber))
                                .setBrand(Brand.FORD)
                                .setInterface(Interface.ID0436)
                                .isTraceFile()
                                .build())
                        .build();
            } catch (DatabaseFileException e) {
                throw new VOIException("Beim Speichern der Rückmeldung der pullNotification-API kam es zu einer Ausnahme", e);
            }

            // Für die Ausgabe die orbitNumber heraussuchen
            List<String> orbitNumbers = new ArrayList<String>();
            for(int i=0;i < context.length();i++) {
                JSONObject c = context.getJSONObject(i);
                // getString throws a JSONException, which is a RuntimeException, when an entry
                // lacks orbitNumber. executeRegularlyCron logs it and moves on to the next
                // company.
                orbitNumbers.add(c.getString("orbitNumber"));
            }

            LoggerUtils.info(logger, "[Firma:{0}, HändlerNummer:{1}] Folgende OrbitNumber stehen zum Empfang bereit: {2}", companyNumber, dealerNumber, Utils.joinArray(", ", orbitNumbers));

            // The connection is opened before the second request, because the ford_voi insert and
            // the final commit run on it. Any SQLException inside this block is rethrown as a
            // VOIException.
            try (Connection c = fordService.getServerContext().getDatabaseEngine().getConnection()) {
                // The context array from pullNotification is sent back unchanged, with a random
                // messageId and the current time. The request therefore names exactly the entries
                // that were announced.
                httpRequest = Request.Post(
                   apiUrl(Environment.IS_TEST_ENVIRONMENT
                           ? "https://api.qa01e.gcp.ford.com/api/euoutbound/newOrderStatusZip"
                           : "https://api.pd01e.gcp.ford.com/api/euoutbound/newOrderStatusZip")
                ).body(
                    new StringEntity(
                            new JSONObject()
                                    .put("applicationName", "KFZ3000")
                                    .put("messageId", UUID.randomUUID().toString())
                                    .put("transmitTime", DateUtils.asZonedDateTime(LocalDateTime.now()).format(DateUtils.dateTimeFormatter_yyyy_MM_dd_T_HH_mm_ssX))
                                    .put("siteCode", siteCode)
                                    .put("country", market)
                                    .put("dealerId", dealerNumber)
                                    .put("resource", "urn:Ford/EU/Ecommerce/OrderStatus/V1")
                                    .put("context", context)
                                    .toString()
                    )
                ).addHeader("Content-Type", "application/json")
                 .addHeader("Authorization", "Bearer " + token.getToken());

                response = httpRequest.execute().returnResponse();
                statusCode = response.getStatusLine().getStatusCode();
                if(statusCode != HttpStatus.SC_OK) {
                    InputStream inputStream = response.getEntity().getContent();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    Utils.copyStream(inputStream, out);
                    String errorResponse = new String(out.toByteArray());
                    throw new VOIException(String.format("Bei der Abfrage der vehicleOrderInfo-API für Dealer %s kam es zum nachfolgenden Fehler: %s", dealerNumber, errorResponse));
                }

                // This name is used when the response has no attachment filename. Otherwise the
                // first attachment element with a filename parameter wins, and the labelled break
                // leaves both loops at once.
                String filename = "ford.zip";
                Header header = response.getFirstHeader("content-disposition");
                if(header != null) {
                    HeaderElement[] elements = header.getElements();
                    elementLoop:
                    for(HeaderElement headerElement : elements) {
                        if("attachment".equals(headerElement.getName())) {
                            NameValuePair[] nameValues = headerElement.getParameters();
                            for(NameValuePair nameValue : nameValues) {
                                if("filename".equals(nameValue.getName())) {
                                    filename = nameValue.getValue();
                                    break elementLoop;
                                }
                            }
                        }
                    }
                }

                // The filename supplied by the server is resolved against the normalized temp
                // directory. It is rejected if it climbs out of that directory or resolves to the
                // directory itself; for example, ../x.zip normalizes into the parent and fails the
                // startsWith check.
                Path tempDirectory = fordService.getServiceContext().getTempDirectory().toPath().toAbsolutePath().normalize();
                Path outputZIPFile = tempDirectory.resolve(filename).normalize();
                if(!outputZIPFile.startsWith(tempDirectory) || outputZIPFile.equals(tempDirectory)) {
                    throw new VOIException(String.format("Der von der vehicleOrderInfo-API gelieferte Dateiname %s für Dealer %s ist ungültig", filename, dealerNumber));
                }
                // Name of the file the archive must contain: the ZIP name without extension, plus
                // an underscore and the market. For example, if getFilenameWithoutExtension gives
                // ford for ford.zip and the market is ABC, the code looks for ford_ABC in the temp
                // directory.
                Path outputJSONFile = tempDirectory.resolve(FileUtils.getFilenameWithoutExtension(outputZIPFile)+"_"+market);
                // The finally below tries to delete both temp paths on every outcome of this
                // block. When the JSON file was never extracted, the failed delete is only logged.
                try {
                    try (InputStream in = new BufferedInputStream(response.getEntity().getContent());
                         OutputStream out = new BufferedOutputStream(Files.newOutputStream(outputZIPFile))) {
                        IOUtils.copy(in, out);
                    }

                    try {
                        // The ZIP is stored as an incoming trace file under the same processId as
                        // the pullNotification response.
                        fs.createDatabaseFileBuilder()
                                .from(outputZIPFile)
                                .setCompanyCode(companyNumber)
                                .setMediaType("application/zip")
                                .withMetadata(fs.createMetadataBuilder()
                                        .setDirection(Metadata.Direction.Incoming)
                                        .setProcessId(processId)
                                        .withDescription(String.format("Antwort-ZIP-Datei auf die angefragten OrbitNumbers: %s", Utils.joinArray(", ", orbitNumbers)))
                                        .setBrand(Brand.FORD)
                                        .setInterface(Interface.ID0436)
                                        .isTraceFile()
                                        .build())
                                .build();
                    } catch (DatabaseFileException e) {
                        throw new VOIException("Beim Speichern der Antwort der vehicleOrderInfo-API kam es zu einer Ausnahme", e);
                    }

                    // Extraction goes into the temp directory, and outputJSONFile is looked up
                    // only afterwards. An archive whose entries have other names therefore ends in
                    // the VOIException below.
                    Utils.extractArchive(outputZIPFile.toFile(), fordService.getServiceContext().getTempDirectory());

                    if(!Files.exists(outputJSONFile))
                        throw new VOIException(String.format("Die herunter geladene ZIP-Datei %s enthielt nicht die erwartete Datei %s",
                                outputZIPFile.getFileName().toString(),
                                outputJSONFile.getFileName().toString()));

                    // Datei in die Datenbank schreiben und in der Datenbank vermerken
                    try {
                        // Unlike the two files above, this copy is stored with Local direction and
                        // without the trace flag. Its database id is what importVOIDataIntoDMS
                        // later loads.
                        DatabaseFile file = fs.createDatabaseFileBuilder()
                                .from(outputJSONFile)
                                .setCompanyCode(companyNumber)
                                .setMediaType("text/json")
                                .withMetadata(fs.createMetadataBuilder()
                                        .setDirection(Metadata.Direction.Local)
                                        .setProcessId(processId)
                                        .withDescription(String.format("JSON-Datei mit OrbitNumbers zum Einspielen im DMS"))
                                        .setBrand(Brand.FORD)
                                        .setInterface(Interface.ID0436)
                                        .build())
                                .build();

                        // The database sets receive_time, which fixes the order of the later
                        // import. orbit_numbers holds the whole context array as jsonb, not just
                        // the numbers.
                        try(PreparedStatement ps = c.prepareStatement("INSERT INTO ford_voi (company_number, json_data_file_id, orbit_numbers, receive_time) VALUES(?, ?, ?, NOW())")) {
                            int col = 1;
                            ps.setInt(col++, companyNumber);
                            ps.setInt(col++, file.getId());
                            SQLUtils.setValue(ps, col++, context.toString(), "jsonb");
                            ps.executeUpdate();
                        }
                    } catch (DatabaseFileException e) {
                        throw new VOIException(String.format("Fehler beim Speichern der Datei %s in der Datenbank für den späteren Import in das DMs", outputJSONFile.getFileName().toString()));
                    }

                } finally {
                    // Temporär herunter geladenen Datei löschen
                    try {
                        Files.delete(outputZIPFile);
                    } catch (Exception e) {
                        logger.error(String.format("Konnte die temporäre Datei %s nicht löschen", outputZIPFile.toAbsolutePath().toString()), e);
                    }

                    try {
                        Files.delete(outputJSONFile);
                    } catch (Exception e) {
                        logger.error(String.format("Konnte die temporäre Datei %s nicht löschen", outputJSONFile.toAbsolutePath().toString()), e);
                    }
                }

                // Runs after the temp files are cleaned up. A failed insert has already left
                // through the SQLException catch without reaching this commit.
                c.commit();
            } catch (SQLException e) {
                throw new VOIException(String.format("[Firma:%d, HändlerNummer:%s] Fehler bei der Datenbankverarbeitung", companyNumber, dealerNumber), e);
            }
        } else {
            LoggerUtils.trace(logger, "[Firma:{0}, HändlerNummer:{1}] Keine neuen OrbitNumber zum Download vorhanden", companyNumber, dealerNumber);
        }
    }

    /**
     * The URL of the Ford API: the server property ford.voi.api.url (scheme and host, e.g.
     * http://127.0.0.1:8080) replaces those of the coded URL.
     */
    private String apiUrl(String url) {
        // With the property unset, the coded scheme and authority are rebuilt as the default. The
        // path is always appended, so the result is the coded URL without any query or fragment.
        URI coded = URI.create(url);
        return fordService.getServerContext().getServerProperties().getProperty(API_URL, coded.getScheme() + "://" + coded.getAuthority()) + coded.getPath();
    }

    /**
     * Handles every ford_voi row of the company that has no dms_deliver_time, oldest receive_time
     * first, and selects them FOR UPDATE. Each row is marked and committed separately after its
     * DMS import, so a failure stops the loop while the rows handled before it stay delivered.
     */
    private void importVOIDataIntoDMS(int companyNumber, String dealerNumber) throws VOIException {
        LoggerUtils.debug(logger, "[Firma:{0}, HändlerNummer:{1}] Starte Prüfung auf Daten die zum Einspielen in das DMS bereit stehen", companyNumber, dealerNumber);
        DatabaseFileServer fs = fordService.getServiceFileServer();
        int col = 1;

        try (Connection c = fordService.getServerContext().getDatabaseEngine().getConnection()) {
            try (PreparedStatement ps = c.prepareStatement("SELECT id, json_data_file_id FROM ford_voi WHERE company_number = ? AND dms_deliver_time IS NULL ORDER BY receive_time ASC FOR UPDATE")) {
                ps.setInt(col++, companyNumber);

                ResultSet rs = ps.executeQuery();
                boolean dataImported = false;
                while (rs.next()) {
                    col = 1;
                    int id = rs.getInt(col++);
                    int fileId = rs.getInt(col++);

                    // Loads the JSON file by the id that requestVOIFromFord recorded in
                    // json_data_file_id.
                    DatabaseFile dbFile = fs.loadFile(fileId);
                    Path outFile = null;

                    try {
                        // The file is written to the DMS engine's temp path under its stored name.
                        // The DMS call below is passed only the bare file name, not this path.
                        outFile = fordService.getServerContext().getDmsEngine().getTmpPath().resolve(dbFile.getName());
                        dbFile.downloadToFile(outFile);

                        // TMP-Datei öffnen und in ISO8859-15 konvertieren
                        JSONObject data = new JSONObject(Utils.readFileContentAsString(outFile.toFile(), "UTF-8"));
                        Utils.writeStringToFile(outFile.toFile(), data.toString(), "ISO8859-15");
                    } catch (IOException e) {
                        throw new VOIException(String.format("[Firma:%d, HändlerNummer:%s, DB-FileID:%d] Fehler beim Konvertieren der Datei nach ISO8859-15", companyNumber, dealerNumber, fileId), e);
                    }

                    // Die JSON-Datei einspielen
                    try {
                        // A CobolRuntimeException here skips the delivery mark and the commit, so
                        // the row stays pending and is selected again on the next run. The finally
                        // still removes the temp file.
                        fordService.getServerContext().getDmsEngine().getDmsDAO().fordVehicleOrderInformation(companyNumber, outFile.getFileName().toString());
                    } finally {
                        try {
                            Files.delete(outFile);
                        } catch (IOException e) {
                            logger.error("Fehler beim Löschen der Datei "+outFile.toAbsolutePath().toString());
                        }
                    }

                    // Und Datei löschen
                    fs.markForAutoDelete(null, fileId);

                    // Import-Datum setzen
                    try(PreparedStatement ps2 = c.prepareStatement("UPDATE ford_voi SET dms_deliver_time = NOW() WHERE id = ?")) {
                        col = 1;
                        ps2.setInt(col++, id);
                        ps2.executeUpdate();
                    }
                    // The commit happens once per row, so a failure later in the loop does not
                    // undo the rows already delivered.
                    c.commit();
                    dataImported = true;
                }

                if(!dataImported) {
                    LoggerUtils.debug(logger, "[Firma:{0}, HändlerNummer:{1}] Keine Daten zum einspielen in das DMS vorhanden", companyNumber, dealerNumber);
                }
            }

        } catch (SQLException e) {
            throw new VOIException(String.format("[Firma:%d, HändlerNummer:%s] Datenbankfehler bei der Übergabe neuer Daten an das DMS", companyNumber, dealerNumber), e);
        } catch (DatabaseFileException e) {
            throw new VOIException(String.format("[Firma:%d, HändlerNummer:%s] Fehler bei der Suche neuer Dateien zur Übergabe an das DMS", companyNumber, dealerNumber), e);
        } catch (CobolRuntimeException e) {
            throw new VOIException(String.format("[Firma:%d, HändlerNummer:%s] Fehler beim Einspielen von Daten in das DMS", companyNumber, dealerNumber), e);
        }
    }
}
