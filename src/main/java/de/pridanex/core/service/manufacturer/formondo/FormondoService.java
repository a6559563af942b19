/*
 * Connects workshop orders in the DMS with an external document service in both directions over
 * FTP or FTPS. On a client request, exportAuftrag loads an order through the COBOL backend, builds
 * a JSON document from it, stores a trace copy and queues the upload on a single background
 * thread, which later notifies the client. start registers ImportCronJob on a five-minute Quartz
 * schedule. importData takes each enabled firm in turn: it lists that firm's download folder and
 * fetches matching PDF files older than ten minutes. It looks up each file's order and moves the
 * file into a VIN folder of the document path, or into that path's root as an error case, then
 * deletes it on the server. Settings are kept per firm in the inherited configuration, and
 * configChange checks them when they change.
 */
package de.pridanex.core.service.manufacturer.formondo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.utils.LoggerUtils;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.microservices.filetransfer.FTPFileType;
import de.pridanex.core.microservices.filetransfer.FileTransferException;
import de.pridanex.core.microservices.filetransfer.OverrideMode;
import de.pridanex.core.microservices.filetransfer.Protocol;
import de.pridanex.core.microservices.filetransfer.SimpleFileUploadParameter;
import de.pridanex.core.microservices.filetransfer.UploadFile;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.utils.DateUtils;
import de.pridanex.core.utils.Utils;
import de.fernausoft.commons.FileUtils;
import de.fernausoft.commons.config.AbstractConfig;
import de.fernausoft.commons.crypt.CrypterException;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.lanvotix.generic.GenericServletResponse;
import de.kfz3000plus.shared.db.file.DatabaseFileException;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.db.file.metadata.Metadata;
import de.kfz3000plus.shared.entity.Fahrzeug;
import de.kfz3000plus.shared.entity.Kunde;
import de.kfz3000plus.shared.entity.werkstatt.Auftrag;
import de.kfz3000plus.shared.entity.werkstatt.Job;
import de.kfz3000plus.shared.entity.werkstatt.position.Komplettpaket;
import de.kfz3000plus.shared.entity.werkstatt.position.Position;
import de.kfz3000plus.shared.service.ServiceGlobals;
import de.kfz3000plus.shared.service.manufacturer.formondo.ConfigurationParameter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.MessagingException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPClientConfig;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.validator.routines.EmailValidator;
import org.json.JSONObject;
import org.quartz.SchedulerException;

/**
 * Schnittstelle zu Formondo: übermittelt Aufträge als JSON-Datei per FTP und importiert zurückgelieferte PDF-Dokumente in die VIN-Verzeichnisse des
 * Dokumentenordners.
 */
public class FormondoService extends AbstractDynamicService implements ConfigurationParameter, GenericServlet {
    /** Log4J Logger Instanz dieser Klasse */
    private static org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(FormondoService.class);

    /** Formatter der Dezimalzahlen mit führenden Nullen ausgibt */
    private DecimalFormat decimalFormat;
    /** ThreadPool für die asynchrone Übertragung des Auftrages */
    private ExecutorService executor;
    /** CronJob, welcher alle fünf Minuten neue Dokumente vom Server abholt und im DMS verteilt */
    private CronJobData cronJobData;

    /** Konstruktor */
    public FormondoService() {
        super("M106", "Formondo");
        // Pads order numbers to at least five digits, so order 42 becomes 00042 in the remote file
        // name built in transmitAsynchronous.
        decimalFormat = new DecimalFormat("00000");
        // With one worker thread, uploads run one after another in the order exportAuftrag submits
        // them. That thread is also the only user of decimalFormat.
        executor = Executors.newSingleThreadExecutor();
    }

    /** {@inheritDoc} */
    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
        /*
         * Wir fangen hier nur die wichtigsten Dinge ab. Es sei dem Administrator überlassen fachliche Prüfungen der Daten durchzuführen. Lediglich die E-Mail
         * Adresse validieren wir um div. Typos auszuschliessen.
         */
        List<Firma> firmen = serverContext.getDmsEngine().getFirmen();
        // Reused for each checked key. A failing check marks that entry itself, so several errors
        // for one firm can be reported in the same pass.
        ConfigurationChangeEntry entry = null;

        // Checks run per firm from the DMS firm list. A disabled firm skips all field checks but
        // still has its keys passed on at the end of the loop.
        for (Firma f : firmen) {
            int company = f.getFirmenNr();

            // ist die Kommunikation an oder aus?
            ConfigurationChangeEntry enableEntry = event.getConfigurationChangeEntry(company, "company[{company}].enabled");
            // Host, user and password are required only while communication is switched on. The
            // download and upload paths get no check in this method.
            if (enableEntry.getNewValue().getBoolean()) {

                // ist der Hostname gesetzt?
                entry = event.getConfigurationChangeEntry(company, "company[{company}].ftp.host");
                // The decision rests on isNotEmpty of the new value, so an unset host produces an
                // error entry whose message names the firm number.
                if (!entry.getNewValue().isNotEmpty()) {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Fehler in den Einstellungen für Firma " + company + ": Der FTP-Host muss gesetzt sein");
                }

                // ist der User gesetzt?
                entry = event.getConfigurationChangeEntry(company, "company[{company}].ftp.username");
                if (!entry.getNewValue().isNotEmpty()) {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Fehler in den Einstellungen für Firma " + company + ": Der FTP-User muss gesetzt sein");
                }

                // ist das Passwort gesetzt?
                entry = event.getConfigurationChangeEntry(company, "company[{company}].ftp.password");
                if (!entry.getNewValue().isNotEmpty()) {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Fehler in den Einstellungen für Firma " + company + ": Das FTP-Passwort muss gesetzt sein");
                }

                // The notification address is optional: only a non-empty value is validated, so
                // clearing the field passes.
                entry = event.getConfigurationChangeEntry(company, "company[{company}].notify.email-address");
                if (entry.getNewValue().isNotEmpty()) {
                    String emailAddress = entry.getNewValue().getString();
                    // Uses the Commons Validator singleton, which checks only the address format
                    // and sends no mail.
                    if (!EmailValidator.getInstance().isValid(emailAddress)) {
                        entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Fehler bei der Validierung der EMail-Adresse");
                    }
                }
            }

            // Passes all seven transformed keys of this firm to setOkTestResults, for enabled and
            // disabled firms alike. This includes the two path keys that none of the checks above
            // covers. transformKey gets the same firm number and key template used to look up the
            // entries.
            event.setOkTestResults(new String[] {AbstractConfig.transformKey(company, "company[{company}].enabled"), AbstractConfig.transformKey(company, "company[{company}].ftp.host"),
                    AbstractConfig.transformKey(company, "company[{company}].ftp.username"), AbstractConfig.transformKey(company, "company[{company}].ftp.password"),
                    AbstractConfig.transformKey(company, "company[{company}].ftp.download-path"), AbstractConfig.transformKey(company, "company[{company}].ftp.upload-path"),
                    AbstractConfig.transformKey(company, "company[{company}].notify.email-address")});
        }
    }

    /** {@inheritDoc} */
    @Override
    public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
        // Tells the configuration layer which parameter definitions belong to this service.
        return ConfigurationParameter.class;
    }

    /** {@inheritDoc} */
    @Override
    public void start() throws ServiceException {
        try {
            // Quartz cron expression for second 0 of every fifth minute, i.e. at :00, :05, :10 and
            // so on. The returned handle is kept so shutdown can remove the job.
            cronJobData = serverContext.getCronEngine().addQuarzCronJobFlex(ImportCronJob.class, "0 0/5 * * * ?");
        } catch (SchedulerException e) {
            // If scheduling fails, start ends here and the message receiver below is never
            // registered.
            throw new ServiceException("Fehler beim Hinzufügen des CronJobs", e);
        }

        // Registered only after the job is in place, under the same name that shutdown removes.
        serverContext.getGenericMessageReceiverContext().setGenericServerMessageReceiver("Schnittstelle::Formondo", this);
    }

    /** {@inheritDoc} */
    @Override
    public void shutdown() {
        // Removed first, in reverse order of start.
        serverContext.getGenericMessageReceiverContext().removeGenericServerMessageReceiver("Schnittstelle::Formondo");

        try {
            // cronJobData is null if start failed or shutdown already ran, so a second shutdown
            // skips the removal.
            if (cronJobData != null) {
                serverContext.getCronEngine().removeCronJob(cronJobData);
                // Cleared only after a successful removal. If removal throws, the handle stays,
                // the error is logged and shutdown goes on to stop the executor.
                cronJobData = null;
            }
        } catch (SchedulerException e) {
            logger.error("Fehler während des Entfernens des CronJobs", e);
        }

        // Uploads already submitted still run; the worker thread ends after them.
        executor.shutdown();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GenericServletResponse genericServletRequest(final String method, final GenericServletParameter parameter) throws GenericException {
        // Dispatches by method name. exportAuftrag is the only operation; any other name is
        // rejected with a GenericException that names it.
        switch (method) {
            case "exportAuftrag":
                return exportAuftrag(parameter);

            default:
                throw new GenericException("Unbekannte Zielmethode " + method);
        }
    }

    /** Lädt die vorliegenden PDF-Dateien jeder aktiven Firma vom Server und ordnet sie im DMS zu */
    protected void importData() {
        // ermittle alle Firmen bei denen diese Schnittstelle aktiv ist
        List<Firma> firmen = serverContext.getDmsEngine().getFirmen();
        // Firm numbers whose enabled flag is set. Each one gets its own connection in the loop
        // below.
        List<Integer> activated = new ArrayList<>();
        for (Firma f : firmen) {
            int firma = f.getFirmenNr();
            if (configuration.getBoolean(firma, "company[{company}].enabled")) {
                activated.add(firma);
            }
        }

        // With no enabled firm, the run ends here with a warning and no server is contacted.
        if (activated.size() == 0) {
            LoggerUtils.warn(logger, "Schnittstelle Formondo ist aktiviert, aber bei keiner Firma wurde die Kommunikation eingeschaltet");
            return;
        }

        // hole die PDF Datei vom FTP-Server und speichere diese lokal
        for (int firma : activated) {
            // Declared outside the try so that finally can close a connection that an exception
            // left open.
            FTPClient ftpClient = null;
            // An IOException or CobolRuntimeException inside this block ends only the current
            // firm's pass; the loop continues with the next firm.
            try {
                final String ftpDownloadPath = configuration.getString(firma, "company[{company}].ftp.download-path");
                final String ftpHost = configuration.getString(firma, "company[{company}].ftp.host");
                final String ftpUser = configuration.getString(firma, "company[{company}].ftp.username");
                String ftpPass = null;
                try {
                    // The stored password is decrypted with PSK, and new String decodes the bytes
                    // with the platform default charset.
                    ftpPass = new String(configuration.getByteArray(firma, "company[{company}].ftp.password", PSK));
                } catch (CrypterException e) {
                    // Wrapped as IOException so that a decryption failure is logged like an FTP
                    // error and skips only this firm.
                    throw new IOException("Passwort konnte nicht entschlüsselt weren", e);
                }

                // The two host names tested here get plain FTP, with a UNIX listing parser and a
                // UTC server time zone. Every other host gets an FTPSClient, the same split
                // transmitAsynchronous uses for uploads.
                if (ftpHost.equalsIgnoreCase("ftp.primary.example") || ftpHost.equalsIgnoreCase("ftp.secondary.example")) {
                    ftpClient = new FTPClient();
                    FTPClientConfig conf = new FTPClientConfig(FTPClientConfig.SYST_UNIX);
                    conf.setServerTimeZoneId("UTC");
                    ftpClient.configure(conf);
                } else {
                    ftpClient = new FTPSClient();
                }

                ftpClient.connect(ftpHost);
                // For FTPS, PBSZ 0 and PROT P are sent right after connect, so the data channel
                // used for listing and downloads is protected as well.
                if (ftpClient instanceof FTPSClient) {
                    FTPSClient ftpsClient = (FTPSClient) ftpClient;
                    ftpsClient.execPBSZ(0);
                    ftpsClient.execPROT("P");
                }
                // Data transfers time out after 30000 ms, i.e. 30 seconds.
                ftpClient.setDataTimeout(30000);

                // The else-if chain enters passive mode only after both the login and the switch
                // to binary succeed. Binary mode keeps the PDF bytes unchanged.
                if (!ftpClient.login(ftpUser, ftpPass)) {
                    throw new IOException("Login fehlgeschlagen: " + ftpClient.getReplyString().trim());
                } else if (!ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE)) {
                    throw new IOException("Wechsel in den Binärmodus fehlgeschlagen: " + ftpClient.getReplyString().trim());
                } else {
                    ftpClient.enterLocalPassiveMode();
                }

                // Requests an MLSD listing of the download folder; the reply to that command is
                // checked right after.
                FTPFile[] files = ftpClient.mlistDir(ftpDownloadPath);
                int replyCode = ftpClient.getReplyCode();
                // Only 226 counts as a complete listing. Any other code, such as 550 for a missing
                // folder, aborts this firm's pass before any file is touched.
                if (replyCode != 226) {
                    // 150 = Dateiliste wird übertragen
                    // 226 = Verbindung wird geschlossen
                    // alles andere ist bei einer Abfrage eine Fehlerquelle
                    throw new IOException("Fehler bei der Abfrage des Download-Verzeichnisses: " + ftpClient.getReplyString().trim());
                }

                // eine Firma, ein Dateiname
                Pattern filePattern = Pattern.compile(firma + "_(\\d{5})_(\\d{8}).*" + Pattern.quote(".pdf"));
                Matcher matcher = null;

                // For firm 7, the pattern accepts names like 7_00042_ followed by eight date
                // digits and any text ending in .pdf. matches() must cover the whole name, so firm
                // 1 does not pick up names starting with 11_. Upper-case .PDF does not match.
                for (FTPFile ftpFile : files) {
                    matcher = filePattern.matcher(ftpFile.getName());

                    if (matcher.matches()) {
                        // Group 1 is the five-digit order number, so 00042 parses to 42. Group 2
                        // is the order date in yyyyMMdd form.
                        final int auftrag = Integer.parseInt(matcher.group(1));
                        final LocalDate auftragsDatum = LocalDate.parse(matcher.group(2), DateUtils.dateTimeFormatter_yyyyMMdd);
                        // Converts the listing timestamp with the JVM default time zone so it can
                        // be compared with LocalDateTime.now() below.
                        final LocalDateTime fileModification = DateUtils.asLocalDateTime(ftpFile.getTimestamp(), TimeZone.getDefault());
                        // Files changed within the last ten minutes stay on the server. Because
                        // the job runs every five minutes, such a file is picked up by a later
                        // run.
                        final LocalDateTime minAge = LocalDateTime.now().minusMinutes(10);

                        if (fileModification.isAfter(minAge)) {
                            LoggerUtils.debug(logger, "[importData] Remote-Datei {0} ist noch zu neu und wird übersprungen (Letzte Änderung: {1} Uhr)", ftpFile
                                .getName(), fileModification.format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime));

                        } else {
                            LoggerUtils.debug(logger, "[importData] Remote-Datei {0} passt zu dieser Firma und wird zum Import vorgesehen", ftpFile
                                .getName());

                            // Datei vom Server laden
                            final String ftpFilePath = ftpDownloadPath + "/" + ftpFile.getName();

                            // Herunterladen der Datei erstmal in das TMP_DIR hinein
                            final Path downloadFile = serverContext.getDmsEngine().getTmpPath().resolve(ftpFile.getName());
                            // Downloads into the temp path under the remote name;
                            // Files.newOutputStream truncates an existing file of that name.
                            // try-with-resources closes the stream before the lookup below, also
                            // when retrieveFile fails.
                            try (BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(downloadFile))) {
                                if (!ftpClient.retrieveFile(ftpFilePath, out)) {
                                    throw new IOException("Download der Datei " + ftpFilePath + " fehlgeschlagen: " + ftpClient.getReplyString().trim());
                                }
                            }

                            /*
                             * Nun wird mit Hilfe des COBOL-Backend der Auftrag im DMS anhand der Nummer und des Datums gefunden. Wenn der Auftrag gefunden
                             * wurde wird über VIN (Fahrgestellnummer) ein Verzeichnis im DOCUMENT_PATH gesucht.
                             */

                            try {
                                // Asks the COBOL backend for the order by firm, number and date.
                                // The date goes out as ddMMyyyy, so the yyyyMMdd value from the
                                // file name is reformatted.
                                GenericRequest request = new GenericRequest("Werkstatt::Auftrag", "getAuftrag");
                                request.put("firma", firma);
                                request.put("auftragsnummer", auftrag);
                                request.put("auftragsdatum", auftragsDatum.format(DateUtils.dateTimeFormatter_ddMMyyyy));

                                GenericResponse response = serverContext.getDmsEngine().getCobolEngine().genericRequest(request);
                                JSONObject responseData = response.getResponse();
                                // Three outcomes send the file to the error path: no vehicle data,
                                // no VIN or an empty one, or a regular file that blocks the VIN
                                // folder. Only a usable VIN folder leads to moveFileSuccess.
                                if (responseData.isNull("fahrzeugdaten")) {
                                    LoggerUtils.warn(logger, "[importData] Firma:{0}, Auftrag:{1}, Datum:{2} - Der Auftrag zu diesem Vorgang enthält kein Fahrzeug",
                                            firma, auftrag + "", auftragsDatum.format(DateUtils.dateTimeFormatter_dd_MM_yyyy));
                                    // Error cases pass the document path itself as the
                                    // destination, so these files land in its root rather than in
                                    // a VIN folder.
                                    moveFileError(firma ,auftrag, downloadFile ,serverContext.getDmsEngine().getDokumentPath(), "Der Auftrag enthält kein Fahrzeug");
                                } else {
                                    // Verzeichnis über die Fahrgestellnummer suchen
                                    JSONObject fahrzeugdaten = responseData.getJSONObject("fahrzeugdaten");
                                    // Both a JSON null and an empty string count as a missing VIN.
                                    if (!fahrzeugdaten.isNull("fahrgestellnummer") && !"".equals(fahrzeugdaten.getString("fahrgestellnummer"))) {
                                        final String vin = fahrzeugdaten.getString("fahrgestellnummer");

                                        // existiert das Verzeichnis bereits?
                                        Path target = serverContext.getDmsEngine().getDokumentPath().resolve(vin);
                                        // createDirectory creates only the last level, so the
                                        // document path itself must already exist. An existing VIN
                                        // folder is reused as it is.
                                        if (!Files.exists(target)) {
                                            Files.createDirectory(target);
                                        }
                                        // Catches the case where a regular file with the VIN as
                                        // its name already exists: exists() was true, so nothing
                                        // was created.
                                        if (!Files.isDirectory(target)) {
                                            LoggerUtils.error(logger, "[importData] Firma:{0}, Auftrag:{1} - " +
                                                            "Das VIN-Verzeichnis {2} kann nicht angelegt werden, da eine gleichnamige Datei im Dokumentenordner liegt",
                                                    firma, auftrag + "", vin);
                                            moveFileError(firma ,auftrag, downloadFile, serverContext.getDmsEngine().getDokumentPath(), "Das VIN-Verzeichnis '" + vin + "' kann nicht angelegt werden, da eine gleichnamige Datei im Dokumentenordner liegt");
                                        } else {
                                            // Datei in das Zielverzeichnis verschieben
                                            moveFileSuccess(firma, auftrag, downloadFile, target);
                                        }
                                    } else {
                                        LoggerUtils.warn(logger, "[importData] Firma:{0}, Auftrag:{1}, Datum:{2} - " +
                                                        "Das Fahrzeug zu diesem Vorgang ist ohne Fahrgestellnummer",
                                                firma, auftrag + "", auftragsDatum.format(DateUtils.dateTimeFormatter_dd_MM_yyyy));
                                        moveFileError(firma ,auftrag, downloadFile,  serverContext.getDmsEngine().getDokumentPath(), "Das Fahrzeug zu diesem Auftrag ist ohne Fahrgestellnummer");
                                    }
                                }
                            } catch (GenericException e) {
                                LoggerUtils.error(logger, e, "[importData] Firma:{0}, Auftrag:{1}, Datum:{2} - Fehler bei der Suche dieses Auftrages im DMS",
                                        firma, auftrag + "", auftragsDatum.format(DateUtils.dateTimeFormatter_dd_MM_yyyy));
                                // A failed lookup also goes to the error path, and the exception
                                // message becomes the reason given in the mail.
                                moveFileError(firma ,auftrag, downloadFile, serverContext.getDmsEngine().getDokumentPath(), e.getLocalizedMessage());
                            }

                            // Reached after every handled lookup outcome, so the remote file is
                            // removed whether it went to a VIN folder or to the error path. An
                            // IOException from a move, or a CobolRuntimeException from the lookup,
                            // skips this step and leaves the file for a later run. A failed delete
                            // ends this firm's pass.
                            if (!ftpClient.deleteFile(ftpFilePath)) {
                                throw new IOException("Konnte die Datei " + ftpFilePath
                                        + " auf dem FTP-Server nicht löschen. Die letzte Rückmeldung vom Server lautete " + ftpClient.getReplyString().trim());
                            }
                        }
                    }
                }

                // Reached when the whole listing was handled; after an exception, finally closes
                // the connection.
                ftpClient.disconnect();

            } catch (IOException e) {
                // Only logged. The next firm is processed, and the job tries again on its next
                // run.
                logger.error("Fehler während der Kommunikation mit dem FTP-Server", e);
            } catch (CobolRuntimeException e) {
                logger.error("Fehler während der Kommunikation mit dem DMS", e);
            } finally {
                // After the regular disconnect, isConnected() is false, so this runs only on error
                // paths. A failure here is logged and does not stop the next firm.
                if (ftpClient != null && ftpClient.isConnected()) {
                    try {
                        ftpClient.disconnect();
                    } catch (IOException e) {
                        logger.error("Fehler beim Trennen der Verbindung zum FTP-Server", e);
                    }
                }
            }

        }
    }

    /**
     * Verschiebt die heruntergeladene Datei nach einem erfolgreichen Meta-Daten Match in das Ziel-Verzeichnis
     * @param firma Firmennummer
     * @param auftrag Auftragsnummer
     * @param source Quelle
     * @param destination Bestimmungsort
     * @throws IOException wenn die Zieldatei bereits existiert oder das Verschieben fehlschlägt
     */
    private void moveFileSuccess(int firma, int auftrag, Path source, Path destination) throws IOException {
        // den Dateinamen um einen Zeitstempel ergänzen
        String extension = FileUtils.getFilenameExtension(source);
        String name = FileUtils.getFilenameWithoutExtension(source);
        // Adds the current time as ddMMyyyyHHmmss before the extension. For example, 7_00042_X.pdf
        // becomes 7_00042_X_ plus fourteen digits plus .pdf, so repeated deliveries under one
        // remote name collide only if they arrive within the same second.
        String filenameWithTS =     name + "_" + LocalDateTime.now().format(DateUtils.dateTimeFormatter_ddMMyyyyHHmmss);
        // Without an extension, the stamped name is used as it is.
        if (extension != null) {
            filenameWithTS = filenameWithTS + "." + extension;
        }

        // prüfen ob das Zielverzeichnis eine gleichnamige Datei bereits hat
        Path target = destination.resolve(filenameWithTS);
        // An existing target is logged and raised as IOException. The download then stays in the
        // temp path, and importData does not delete the remote copy.
        if (Files.exists(target)) {
            LoggerUtils.error(logger, "[importData] Firma:{0}, Auftrag:{1} - Datei {2} existiert bereits in Verzeichnis {3}", firma, auftrag + "", filenameWithTS, destination
                    .toAbsolutePath().toString());
            throw new IOException("Datei " + filenameWithTS + " existiert bereits im Verzeichnis " + destination.toAbsolutePath().toString());
        } else {
            // Files.move without options throws if the target appears in the meantime, so this
            // call never overwrites an existing file.
            Files.move(source, target);
            LoggerUtils.info(logger, "[importData] Firma:{0}, Auftrag:{1} - Datei {2} wurde erfolgreich dem Verzeichnis {3} zugeordnet", firma, auftrag + "",
                    filenameWithTS, destination.toAbsolutePath().toString());
        }

        // A null address means no notification. A failed mail is only logged; the file stays where
        // it was moved.
        String emailNotification = configuration.getString(firma, "company[{company}].notify.email-address");
        if (emailNotification != null) {
            try {
                // The sender is passed as null. The mail names the stamped file, the order, the
                // firm and the VIN folder name.
                serverContext.getMailEngine().send(null, emailNotification, "Formondo Dokument empfangen", "Das Dokument " + filenameWithTS + " aus Auftrag " + auftrag
                        + " (Firma " + firma + ") wurde soeben in den Ordner " + destination.getFileName().toString() + " abgelegt.");
            } catch (MessagingException e) {
                logger.error("Fehler beim Versand der Benachrichtigung an " + emailNotification, e);
            }
        }
    }

    /**
     * Verschiebt die heruntergeladene Datei in den Fehlerordner und benachrichtigt ggf. per E-Mail
     * @param firma Firmennummer
     * @param auftrag Auftragsnummer
     * @param source Quelle
     * @param destination Fehlerordner
     * @param errorReason Grund für die Zuordnung zum Fehlerordner
     * @throws IOException wenn die Zieldatei bereits existiert oder das Verschieben fehlschlägt
     */
    private void moveFileError(int firma, int auftrag, Path source, Path destination, String errorReason) throws IOException {
        // den Dateinamen um einen Zeitstempel ergänzen
        String extension = FileUtils.getFilenameExtension(source);
        String name = FileUtils.getFilenameWithoutExtension(source);
        // Uses the same time stamping as moveFileSuccess, so an error file keeps its remote name
        // plus a fourteen-digit stamp.
        String filenameWithTS =     name + "_" + LocalDateTime.now().format(DateUtils.dateTimeFormatter_ddMMyyyyHHmmss);
        if (extension != null) {
            filenameWithTS = filenameWithTS + "." + extension;
        }

        // prüfen ob das Zielverzeichnis eine gleichnamige Datei bereits hat
        Path target = destination.resolve(filenameWithTS);
        // Same collision rule as moveFileSuccess: an existing name is raised as IOException, and
        // importData then leaves the remote file in place.
        if (Files.exists(target)) {
            LoggerUtils.error(logger, "[importData] Firma:{0}, Auftrag:{1} - Datei {2} existiert bereits in Verzeichnis {3}", firma, auftrag + "", filenameWithTS, destination
                    .toAbsolutePath().toString());
            throw new IOException("Datei " + filenameWithTS + " existiert bereits im Verzeichnis " + destination.toAbsolutePath().toString());
        } else {
            Files.move(source, target);
            // Logged at warning level, while moveFileSuccess logs at info.
            LoggerUtils.warn(logger, "[importData] Firma:{0}, Auftrag:{1} - Datei {2} wurde dem Fehlerordner {3} zugeordnet", firma, auftrag + "",
                    filenameWithTS, destination.toAbsolutePath().toString());
        }

        // Sends the same optional notification, with the reason passed in by importData appended
        // after a line break.
        String emailNotification = configuration.getString(firma, "company[{company}].notify.email-address");
        if (emailNotification != null) {
            try {
                serverContext.getMailEngine().send(null, emailNotification,
                        "Formondo Dokument wurde dem Fehlerordner zugeordnet", "Der Empfang des Dokuments " + filenameWithTS + " aus Auftrag " + auftrag
                        + " (Firma " + firma + ") wurde dem Fehlerordner zugeordnet.\nGrund: " + errorReason);
            } catch (MessagingException e) {
                logger.error("Fehler beim Versand der Benachrichtigung an " + emailNotification, e);
            }
        }
    }

    /**
     * Übermittelt einen Auftrag an den Formondo-Server
     * @param parameter Parameter übergeben aus dem DMS-Frontend
     * @return Antwort an das DMS-Frontend
     * @throws GenericException Ausnahmefehler
     */
    private GenericServletResponse exportAuftrag(final GenericServletParameter parameter) throws GenericException {
        // DMS-Sitzung von dem Client ermitteln
        if (parameter.getLoginSession() == null) {
            // Without a login session, there is no employee to take the firm from and no client
            // session to notify later.
            throw new GenericException("Aufruf nicht aus einer aktiven DMS-Sitzung heraus");
        }
        // The firm is taken from the logged-in employee, not from the request parameters.
        int firma = parameter.getLoginSession().getMitarbeiter().getCompanyCode();
        // Kept for the result message that the upload task sends later.
        ClientSession session = parameter.getLoginSession().getClientSession();

        // Ist die Schnittstelle in dieser Firma aktiv?
        if (!configuration.getBoolean(firma, "company[{company}].enabled")) {
            throw new GenericException("Schnittstelle in dieser Firma nicht aktiviert");
        }

        // welcher Auftrag soll übertragen werden?
        GenericRequest.requireParameterNonNull(parameter.getRequestParameter(), "auftragsnummer");
        // Fails before any lookup when auftragsnummer is absent.
        final int auftragsnummer = parameter.getRequestParameter().getInt("auftragsnummer");

        // ermittle die FTP-Zugangsdaten von der Konfiguration
        final String ftpHost = configuration.getString(firma, "company[{company}].ftp.host");
        final String ftpUser = configuration.getString(firma, "company[{company}].ftp.username");
        String ftpPass = null;
        try {
            ftpPass = new String(configuration.getByteArray(firma, "company[{company}].ftp.password", PSK));
        } catch (CrypterException e) {
            // A decryption failure aborts the export before the order is loaded.
            throw new GenericException("Das Passwort konnte nicht aus der Konfiguration geladen werden", e);
        }
        final String ftpUploadPath = configuration.getString(firma, "company[{company}].ftp.upload-path");
        // Host, user and password must be non-empty. The upload path is read but is not part of
        // this check.
        if (!Utils.ensureNotEmpty(ftpHost, ftpUser, ftpPass)) {
            throw new GenericException("Die FTP-Zugangsdaten sind nicht vollständig");
        }

        try {
            // Loads the full order through the COBOL proxy, passing null as the third argument.
            Auftrag auftrag = serverContext.getDmsEngine().getCobolEngine().getCobolProxy().getAuftrag(firma, auftragsnummer, null);

            // Dates go out as yyyy-MM-dd and times as HH:mm:ss, so 2:30 pm becomes 14:30:00.
            DateTimeFormatter formondoDate = DateTimeFormatter.ofPattern("yyyy-MM-dd");
            DateTimeFormatter formondoTime = DateTimeFormatter.ofPattern("HH:mm:ss");

            // die JSON-Version des Auftrags formulieren
            JsonObject fAuftrag = new JsonObject();
            JsonObject fAuftragsdaten = new JsonObject();
            JsonArray fPositionen = new JsonArray();
            JsonObject fKundendaten = new JsonObject();
            JsonObject fFahrzeugdaten = new JsonObject();

            // The nested objects are attached first and filled afterwards. Gson's JsonObject keeps
            // the references, so later additions still appear in the output.
            fAuftrag.add("auftragsdaten", fAuftragsdaten);
            fAuftragsdaten.add("beauftragte-arbeiten", fPositionen);
            fAuftrag.add("kundendaten", fKundendaten);
            fAuftrag.add("fahrzeugdaten", fFahrzeugdaten);

            fAuftragsdaten.addProperty("auftragsnummer", auftragsnummer);
            fAuftragsdaten.addProperty("mandant", firma);
            fAuftragsdaten.addProperty("auftragsdatum", auftrag.getAuftragsDatum().format(formondoDate));

            LocalDateTime dateTime = auftrag.getTerminWerkstatt();
            // A missing appointment is written as an explicit JSON null instead of being left out.
            if (dateTime != null) {
                JsonObject fTermin = new JsonObject();
                fTermin.addProperty("datum", dateTime.format(formondoDate));
                fTermin.addProperty("uhrzeit", dateTime.format(formondoTime));
                fAuftragsdaten.add("termin-werkstatt", fTermin);
            } else {
                fAuftragsdaten.add("termin-werkstatt", JsonNull.INSTANCE);
            }

            dateTime = auftrag.getTerminFertig();
            if (dateTime != null) {
                JsonObject fTermin = new JsonObject();
                fTermin.addProperty("datum", dateTime.format(formondoDate));
                fTermin.addProperty("uhrzeit", dateTime.format(formondoTime));
                fAuftragsdaten.add("termin-fertig", fTermin);
            } else {
                fAuftragsdaten.add("termin-fertig", JsonNull.INSTANCE);
            }

            // Customer and vehicle are read without null checks. If either getter returns null,
            // the resulting NullPointerException reaches the RuntimeException branch below.
            Kunde kunde = auftrag.getAuftragsKunde();
            // addProperty stores a null String as JSON null, which serializeNulls keeps in the
            // output.
            fKundendaten.addProperty("name-1", kunde.getName1());
            fKundendaten.addProperty("name-2", kunde.getName2());
            fKundendaten.addProperty("plz", kunde.getPlz());
            fKundendaten.addProperty("ort", kunde.getOrt());
            fKundendaten.addProperty("strasse", kunde.getStrasse());
            fKundendaten.addProperty("telefon-privat", kunde.getTelefonPrivat());
            fKundendaten.addProperty("telefon-gesch", kunde.getTelefonGeschaeft());
            fKundendaten.addProperty("telefon-mobil", kunde.getTelefonMoil());
            fKundendaten.addProperty("email", kunde.getEmail());

            Fahrzeug fahrzeug = auftrag.getFahrzeug();
            fFahrzeugdaten.addProperty("hersteller", fahrzeug.getHersteller());
            fFahrzeugdaten.addProperty("fahrgestellnummer", fahrzeug.getVin());
            fFahrzeugdaten.addProperty("kennzeichen", fahrzeug.getKennzeichen());
            fFahrzeugdaten.addProperty("typenbezeichnung", fahrzeug.getTyp());
            // The first registration is formatted as yyyy-MM-dd, or written as null when absent.
            if (fahrzeug.getErstzulassung() != null) {
                fFahrzeugdaten.addProperty("erstzulassung", fahrzeug.getErstzulassung().format(formondoDate));
            } else {
                fFahrzeugdaten.add("erstzulassung", JsonNull.INSTANCE);
            }

            // Each position becomes one pipe-separated string of job, quantity times 100, number
            // and text. For example, job 3, quantity 1.5, number A1 and text Oil gives
            // 3|150|A1|Oil.
            for (Job job : auftrag.getJobs()) {
                for (Position position : job.getPositionen()) {
                    StringBuilder line = new StringBuilder();
                    line.append("" + job.getNummer());
                    line.append("|");
                    if (position.getMenge() != null) {
                        // intValue truncates, so a quantity of 0.255 becomes 25. A null quantity
                        // leaves the field empty, as in 3||A1|Oil.
                        line.append("" + position.getMenge().multiply(BigDecimal.valueOf(100)).intValue());
                    }
                    line.append("|");
                    // A null position number likewise leaves an empty field between the pipes.
                    if (position.getNummer() != null) {
                        line.append(position.getNummer());
                    }
                    line.append("|");
                    line.append(position.getText());

                    fPositionen.add(line.toString());

                    // A complete package is listed first as its own line, followed by each
                    // contained position with the package's job number. Contained positions are
                    // not expanded any further.
                    if (position instanceof Komplettpaket) {
                        Komplettpaket komplettpaket = (Komplettpaket) position;

                        for (Position kPosition : komplettpaket.getPositionen()) {
                            line = new StringBuilder();
                            line.append("" + job.getNummer());
                            line.append("|");
                            if (kPosition.getMenge() != null) {
                                line.append("" + kPosition.getMenge().multiply(BigDecimal.valueOf(100)).intValue());
                            }
                            line.append("|");
                            if (kPosition.getNummer() != null) {
                                line.append(kPosition.getNummer());
                            }
                            line.append("|");
                            line.append(kPosition.getText());

                            fPositionen.add(line.toString());
                        }
                    }
                }
            }

            // serializeNulls keeps JsonNull members such as termin-fertig in the output; pretty
            // printing only changes whitespace.
            Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

            String formondoData = gson.toJson(fAuftrag);
            // A copy of the JSON is stored as an outgoing trace file for the employee's firm. A
            // storage failure is only logged, and the export still goes ahead.
            DatabaseFileServer fs = getServiceFileServer();
            try {
                fs.createDatabaseFileBuilder().from(formondoData)
                    .setName("formondoExport.json")
                    .setCompanyCode(firma)
                    .setMediaType("text/json")
                    .setCreateBy(parameter.getLoginSession().getMitarbeiter().getId())
                    .withMetadata(fs.createMetadataBuilder().setDirection(Metadata.Direction.Outgoing).withDescription("Auftragsdaten an Formondo").isTraceFile().build())
                    .build();
            } catch (DatabaseFileException e) {
                logger.error("Konnte die Daten nicht zu Analysezwecke speichern", e);
            }

            // Logged before the upload is handed off; the actual transfer result is known only
            // later, in the worker thread.
            LoggerUtils.info(logger, "[exportFile] Firma:{0}, Auftrag:{1} - Übermittle Auftrag an Formondo", firma, auftragsnummer + "");

            // damit wir den Client nicht lange sperren, wird das transferieren der Datei in einen eigenen Thread ausgelagert
            transmitAsynchronous(session, ftpHost, ftpUser, ftpPass, ftpUploadPath, formondoData, auftragsnummer);

        } catch (CobolRuntimeException e) {
            // COBOL failures while loading the order are wrapped without being logged here.
            throw new GenericException("Fehler beim Erstellen der Daten für Formondo", e);
        } catch (RuntimeException e) {
            // Any other runtime failure, including a RejectedExecutionException from submit after
            // shutdown, is logged and passed to the client as a GenericException.
            logger.error("Fehler beim Erstellen der Daten für Formondo", e);
            throw new GenericException("Fehler beim Erstellen der Daten für Formondo", e);
        }

        // Returns at once. Success or failure of the transfer reaches the client later as a
        // notification.
        return GenericServletResponse.VOID;
    }

    /**
     * Führt die eigentliche Übermittlung der Daten als Datei an den Formondo Server durch
     * @param clientSession Client-Sitzung für die Benachrichtigung
     * @param ftpHost Host
     * @param ftpUser Benutzername
     * @param ftpPass Passwort
     * @param ftpUploadPath Zielverzeichnis
     * @param formondoData Inhalt der Datei
     * @param auftragsnummer Auftragsnummer
     * @throws GenericException Ausnahmefehler
     */
    private void transmitAsynchronous(final ClientSession clientSession, final String ftpHost, final String ftpUser
            , final String ftpPass, final String ftpUploadPath, final String formondoData, final int auftragsnummer) throws GenericException {
        // Queues the upload on the single worker thread, so the caller returns before any network
        // activity. After shutdown, the executor rejects the task.
        executor.submit(() -> {
            // Declared outside the try blocks so finally can delete the temp file on every path.
            Path uploadFile = null;

            // The outer try only catches a GenericException from sendMessageNotification, which
            // can come from either the success branch or the error branch.
            try {
                try {
                    // Writes the JSON as UTF-8 into a new temp file named formondo followed by
                    // random characters and .json, which serves as the local source of the upload.
                    uploadFile = Files.createTempFile("formondo", ".json");
                    Utils.writeStringToPath(uploadFile, formondoData, "UTF-8");

                    UploadFile file = new UploadFile(uploadFile);
                    // The remote name is order-, then the padded order number, an underscore, the
                    // ddMMyyyyHHmmss time and .json. Order 42 gives order-00042_ followed by
                    // fourteen digits and .json.
                    file.setRemoteName("order-" + decimalFormat.format(auftragsnummer) + "_" + LocalDateTime.now().format(DateUtils.dateTimeFormatter_ddMMyyyyHHmmss) + ".json");

                    SimpleFileUploadParameter uploadParams = new SimpleFileUploadParameter();
                    uploadParams.setDelete(false);
                    uploadParams.setHost(ftpHost);
                    // Same host rule as importData.
                    if ("ftp.primary.example".equalsIgnoreCase(ftpHost) || "ftp.secondary.example".equalsIgnoreCase(ftpHost)) {
                        uploadParams.setProtocol(Protocol.FTP);
                    } else {
                        uploadParams.setProtocol(Protocol.FTPS);
                    }
                    uploadParams.setOverrideMode(OverrideMode.OVERRIDE);
                    uploadParams.setRemotePath(ftpUploadPath);
                    uploadParams.setUsername(ftpUser);
                    uploadParams.setPassword(ftpPass);
                    // Binary transfer and passive mode match the settings importData uses on its
                    // own connections.
                    uploadParams.setFtpFileType(FTPFileType.BINARY);
                    uploadParams.setFtpPassiveMode(true);
                    uploadParams.setRenameAfterUpload(true);
                    uploadParams.addUploadFile(file);

                    // Runs synchronously on the worker thread. An IOException,
                    // FileTransferException or runtime failure goes to the error notification
                    // below.
                    serverContext.getFileTransferService().simpleFileUpload(uploadParams);

                    // Feedback an den Client
                    clientSession.sendMessageNotification(null, "info", "Übertragung an Formondo", "Der Auftrag " + auftragsnummer + " wurd erfolgreich übertragen", -1, true, false);
                } catch (IOException | FileTransferException | RuntimeException e) {
                    // The message shown to the employee includes the exception's localized message
                    // after the order number.
                    logger.error("Fehler beim Senden der Daten an den Formondo Server", e);

                    // Feedback an den Client
                    clientSession.sendMessageNotification(null, "error", "Übertragung an Formondo fehlgeschlagen",
                        "Beim Übermitteln des Auftrags " + auftragsnummer + " an den FTP-Server kam es zu dem folgenden Fehler:\n\n" + e.getLocalizedMessage()
                            , -1, true, false);
                }

            } catch (GenericException e) {
                // If the notification itself fails, only the log records it.
                logger.error("Fehler beim Senden der Informationen an den Mitarbeiter der diese Aktion veranlasst hatte", e);
            } finally {
                // Deletes the temp file after success or failure. A delete error is swallowed,
                // leaving the file in the temp folder.
                if (uploadFile != null) {
                    try {
                        Files.delete(uploadFile);
                    } catch (IOException e) {
                        // temporäre Datei konnte nicht gelöscht werden, wird ignoriert
                    }

                }
            }
        });
    }
}
