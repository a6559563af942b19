/*
 * Connects the DMS's COBOL Speeder interface with PSABox Soft for Citroen and Peugeot, per
 * company. reApplyConfiguration reads each company's enabled flags and fills configurations
 * (company to brand to sender). For each enabled brand it also registers this object as receiver
 * of CDEAPPRO files. When the map is not empty, it creates the work directory and registers the
 * ControlServlet and three Quartz cron jobs; disableConfiguration undoes all of this.
 * executeCommunicationType and sendInitialData have COBOL write export files into datenDir, hand
 * them to the brand's sender and delete them. receiveFile copies an incoming CDEAPPRO file into
 * datenDir for COBOL to load. Most methods that touch configurations or datenDir lock this
 * instance, and the initial-transfer thread takes the same lock.
 */
package de.pridanex.core.service.manufacturer.psa.speeder;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.http.HTTPServerException;
import de.pridanex.api.utils.LoggerUtils;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.cron.CronEngine;
import de.pridanex.core.dms.cobol.CobolProxy;
import de.pridanex.core.service.DynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.psa.PSABoxSoftFileReceiver;
import de.pridanex.core.service.manufacturer.psa.PSABoxSoftFileSender;
import de.pridanex.core.service.manufacturer.psa.PSAService;
import de.pridanex.core.service.manufacturer.psa.speeder.cron.ExportDailyMultistockJob;
import de.pridanex.core.service.manufacturer.psa.speeder.cron.ExportSalesOfItemsJob;
import de.pridanex.core.service.manufacturer.psa.speeder.cron.ExportWeeklyStocksJob;
import de.lanvotix.globals.Brand;
import de.kfz3000plus.shared.service.manufacturer.psa.ConfigurationParameter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.quartz.SchedulerException;

/**
 * Plays three roles at once: a dynamic sub-service started and stopped by PSAService, a source of
 * configuration parameter keys, and the receiver PSABox Soft calls for incoming CDEAPPRO files.
 */
public class SpeederContext implements DynamicSubService, ConfigurationParameter, PSABoxSoftFileReceiver {

    private static final Logger logger = Logger.getLogger(SpeederContext.class);

    /**
     * Initial-Übertragung
     */
    public static final char DMSEXEC_INITIALSTOCK = '1';
    /**
     * Weekly stocks (STKVTEH)
     */
    public static final char DMSEXEC_WEEKLYSTOCKS = '2';
    /**
     * Mode characters are passed unchanged to cobolProxy.psaSpeeder and tell the COBOL side which
     * files to produce or read.
     */
    public static final char DMSEXEC_DAILYMULTISTOCK = '3';
    public static final char DMSEXEC_SALESOFITEMS = '4';

    /**
     * Mode for loading a received CDEAPPRO file, used only by receiveFile;
     * executeCommunicationType rejects it.
     */
    public static final char DMSEXEC_LOADCDEAPPRO = '5';

    /**
     * Bestand (Initial-Übertragung)
     */
    public static final String FILENAME_STKVTEI = "STKVTEI";
    /**
     * Woechentliche Meldung zum Bestand
     */
    public static final String FILENAME_STKVTEH = "STKVTEH";
    /**
     * täglichen Bestandsänderungen
     */
    public static final String FILENAME_STOCKMQ = "STOCKMQ";
    /**
     * tägliche Umsatzdaten
     */
    public static final String FILENAME_VENTESQ = "VENTESQ";
    /**
     * Rechnungspositionen
     */
    public static final String FILENAME_LIGFACTQ = "LIGFACTQ";
    /**
     * Von Speeder empfangene Datei
     */
    public static final String FILENAME_CDEAPPRO = "CDEAPPRO";

    /**
     * Filled in the static block with the five outgoing file types; CDEAPPRO is left out because
     * it only arrives from Speeder.
     */
    public static final HashSet<String> ValidSendFaileNames = new HashSet<String>();

    /**
     * Set up in the static block to print integers with at least six digits and no grouping, e.g.
     * 42 becomes "000042".
     */
    private static final NumberFormat NumberFormat;

    /**
     * Gives access to the server context, the per-company configuration and the registry of PSABox
     * Soft senders and receivers.
     */
    private PSAService psaService;

    static {
        NumberFormat = java.text.NumberFormat.getNumberInstance();
        NumberFormat.setMinimumIntegerDigits(6);
        NumberFormat.setGroupingUsed(false);

        ValidSendFaileNames.add(FILENAME_STKVTEI);
        ValidSendFaileNames.add(FILENAME_STKVTEH);
        ValidSendFaileNames.add(FILENAME_STOCKMQ);
        ValidSendFaileNames.add(FILENAME_VENTESQ);
        ValidSendFaileNames.add(FILENAME_LIGFACTQ);
    }

    /**
     * Company number to enabled brands and their senders. A brand is enabled for a company exactly
     * when its key is present in the inner map. An empty outer map means nothing is registered.
     */
    private Map<Integer, Map<Brand, PSABoxSoftFileSender>> configurations = new HashMap<Integer, Map<Brand, PSABoxSoftFileSender>>();
    /**
     * Exchange directory shared with COBOL: exports are written here and CDEAPPRO is copied here
     * under its fixed name, so only one file of each type can exist at a time.
     */
    private Path datenDir;
    /**
     * Only created, in reApplyConfiguration, when at least one company entry exists.
     */
    private Path workDirectory;
    private CobolProxy cobolProxy;
    /**
     * The job handles are kept only so disableConfiguration can remove exactly these jobs again.
     */
    private CronJobData dailyCronJob;

    private CronJobData salesOfItemsCronJob;

    private CronJobData weeklyCronJob;

    /**
     * Replaced on each reApplyConfiguration that finds companies, and removed from the HTTP engine
     * by disableConfiguration.
     */
    private ControlServlet servlet;

    /**
     * Only resolves paths and the COBOL proxy; nothing is registered until start or configChange
     * calls reApplyConfiguration.
     */
    public SpeederContext(PSAService psaService) {
        this.psaService = psaService;
        datenDir = psaService.getServiceContext().getServerContext().getDmsEngine().getDatenPath().resolve("psa").resolve("speeder");
        workDirectory = psaService.getServiceContext().getWorkPath().resolve("speeder");

        cobolProxy = psaService.getServerContext().getDmsEngine().getCobolEngine().getCobolProxy();
    }

    /**
     * Wraps SpeederException so the service framework sees a ServiceException.
     */
    @Override
    public void start() throws ServiceException {
        try {
            reApplyConfiguration();
        } catch (SpeederException e) {
            throw new ServiceException("Fehler beim Starten", e);
        }
    }

    /**
     * Unregisters receivers, servlet and cron jobs; errors while removing cron jobs are logged,
     * not thrown.
     */
    @Override
    public void shutdown() {
        disableConfiguration();
    }

    /*
     * (non-Javadoc)
     * @see de.pridanex.core.service.DynamicSubService#configChange(de.pridanex.core.config.ConfigurationChangeEvent,
     * boolean)
     */
    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
        // Validates every company in the event: each enabled brand needs a non-empty PSABox Soft
        // receive path, otherwise that brand's enabled entry gets an Error result. With isTest
        // false, reApplyConfiguration then runs whatever results were set, and it reads the stored
        // configuration, not the event.
        List<Firma> firmen = psaService.getServerContext().getDmsEngine().getFirmen();

        ConfigurationChangeEntry entry = null;
        ConfigurationChangeEntry checkPath = null;

        for (Firma f : firmen) {
            entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].citroen.speeder.enabled");
            if (entry.getNewValue().getBoolean()) {
                checkPath = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.citroen.receive-path");

                // isNotEmpty is negated, so an empty or unset path marks the Citroen flag as
                // Error.
                if (!checkPath.getNewValue().isNotEmpty()) {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Error,
                            "Speeder (Citroen) in Firma " + f.getFirmenNr() + " benötigt den Pfad zur PSABox Soft dieses Herstellers");
                } else {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
                }
            } else {
                entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
            }

            entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].peugeot.speeder.enabled");
            if (entry.getNewValue().getBoolean()) {
                checkPath = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.peugeot.receive-path");

                // Same check as for Citroen, against the Peugeot receive path.
                if (!checkPath.getNewValue().isNotEmpty()) {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Error,
                            "Speeder (Peugeot) in Firma " + f.getFirmenNr() + " benötigt den Pfad zur PSABox Soft dieses Herstellers");
                } else {
                    entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
                }
            } else {
                entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
            }
        }

        if (!isTest) {
            try {
                reApplyConfiguration();
            } catch (SpeederException e) {
                logger.error("Fehler beim Starten der Dienste", e);
                throw new ConfigurationChangeException("Fehler beim Starten der Dienste", e);
            }
        }
    }

    private synchronized void disableConfiguration() {
        // An empty map means nothing was registered, so cleanup runs only when it is non-empty. The
        // CDEAPPRO receivers of every company are unregistered with it.
        if (configurations.size() > 0) {
            for (Integer company : configurations.keySet()) {
                psaService.removePSABoxSoftFileReceiver(company, Brand.CITROEN, FILENAME_CDEAPPRO);
                psaService.removePSABoxSoftFileReceiver(company, Brand.PEUGEOT, FILENAME_CDEAPPRO);
            }
            configurations.clear();
            // Must run after the map check, since servlet is only set when a previous apply
            // registered one.
            psaService.getServerContext().getHttpServerEngine().removeServlet(servlet);

            // Cron removal comes last, and its failure is only logged, so receivers and servlet
            // are already gone even if a job stays scheduled.
            try {
                CronEngine cronEngine = psaService.getServerContext().getCronEngine();
                cronEngine.removeCronJob(dailyCronJob);
                cronEngine.removeCronJob(salesOfItemsCronJob);
                cronEngine.removeCronJob(weeklyCronJob);

            } catch (SchedulerException e) {
                logger.error("Fehler beim Abmelden der CronJobs", e);
            }
        }
    }

    /**
     * Always tears down the previous state first, so receivers, servlet and cron jobs are never
     * registered twice. If an IOException occurs while the map is built, a second
     * disableConfiguration removes whatever was registered so far before the error is thrown.
     */
    private synchronized void reApplyConfiguration() throws SpeederException {
        disableConfiguration();

        try {
            for (Firma firma : psaService.getServerContext().getDmsEngine().getFirmen()) {
                int firmNr = firma.getFirmenNr();

                // An inner map is created for every company, even if neither brand is enabled. The
                // outer map is therefore non-empty as soon as any company exists, and the size
                // checks here and in executeCommunicationType depend on that.
                Map<Brand, PSABoxSoftFileSender> senderMap = configurations.get(firmNr);
                if (senderMap == null) {
                    senderMap = new HashMap<Brand, PSABoxSoftFileSender>();
                    configurations.put(firmNr, senderMap);
                }

                // Registering the receiver and storing the sender always happen together, so
                // receiveFile and sendInitialData find a sender for every brand that can receive
                // files.
                if (psaService.getConfiguration().getBoolean(firmNr, "company[{company}].citroen.speeder.enabled")) {
                    Brand brand = Brand.CITROEN;
                    logger.info(String.format("Speeder für Firma %d und Marke %s wird aktiviert", firmNr, brand));
                    psaService.addPSABoxSoftFileReceiver(firmNr, brand, FILENAME_CDEAPPRO, this);
                    senderMap.put(brand, psaService.getPSABoxSoftFileSender(firmNr, brand));
                }
                if (psaService.getConfiguration().getBoolean(firmNr, "company[{company}].peugeot.speeder.enabled")) {
                    Brand brand = Brand.PEUGEOT;

                    logger.info(String.format("Speeder für Firma %d und Marke %s wird aktiviert", firmNr, brand));
                    psaService.addPSABoxSoftFileReceiver(firmNr, brand, FILENAME_CDEAPPRO, this);
                    senderMap.put(brand, psaService.getPSABoxSoftFileSender(firmNr, brand));
                }

            }

        } catch (IOException e) {
            disableConfiguration();
            throw new SpeederException("Fehler bei der Aktivierung von Speeder", e);
        }

        // Work directory, servlet and cron jobs are set up once for all companies; a failure in
        // any step throws a SpeederException and skips the steps after it.
        if (configurations.size() > 0) {
            try {
                Files.createDirectories(workDirectory);
            } catch (IOException e) {
                throw new SpeederException("Erstellung des Arbeitsverzeichnisses schlug fehl", e);
            }

            try {
                servlet = new ControlServlet(this);
                psaService.getServerContext().getHttpServerEngine().addServlet(servlet, "/speeder/Control");
            } catch (HTTPServerException e) {
                throw new SpeederException("Anmeldung am Servlet-Container schlug fehl", e);
            }

            try {
                CronEngine cronEngine = psaService.getServerContext().getCronEngine();

                // Quartz cron syntax (seconds, minutes, hours, day of month, month, day of week):
                // every 15 minutes from 7:00 to 20:45 on weekdays.
                dailyCronJob = cronEngine.addQuarzCronJobFlex(ExportDailyMultistockJob.class,
                        "0 0/15 7-20 ? * MON-FRI");
                // Weekdays at 20:30, and for the weekly job Saturdays at 21:00.
                salesOfItemsCronJob = cronEngine.addQuarzCronJobFlex(ExportSalesOfItemsJob.class, "0 30 20 ? * MON-FRI");
                weeklyCronJob = cronEngine.addQuarzCronJobFlex(ExportWeeklyStocksJob.class, "0 0 21 ? * Sat");

            } catch (SchedulerException e) {
                throw new SpeederException(e);
            }
        }
    }

    @Override
    public void startReceivingFiles() {
        /* Nichts zu tun */
    }

    @Override
    public void receiveFile(int company, Brand brand, String fileType, Path file) throws IOException {
        // Files for a company or brand that is not enabled are only logged and left where they
        // are.
        Map<Brand, PSABoxSoftFileSender> senderMap = configurations.get(company);
        if (senderMap == null) {
            LoggerUtils.error(logger, "[firma:{0}, Marke:{1}]. Datei kann nicht empfangen werden, da diese Firma für Speeder nicht aktiviert wurde", company, brand);
            return;
        }

        if (!senderMap.containsKey(brand)) {
            LoggerUtils.error(logger, "[firma:{0}, Marke:{1}]. Datei kann nicht empfangen werden, da diese Marke in dieser Firma nicht aktiviert wurde", company, brand);
            return;
        }

        Path dmsOutFile = null;
        boolean success = false;
        try {
            logger.info("CDEAPPRO Datei von Speeder empfangen. Lokale Verarbeitung starten");

            // COBOL mode 5 reads the file under the fixed name CDEAPPRO in datenDir, so the
            // incoming file is copied there first. An IOException from the copy is passed on
            // unchanged.
            dmsOutFile = datenDir.resolve(FILENAME_CDEAPPRO);
            Files.copy(file, dmsOutFile);
            // A COBOL failure becomes an IOException, so the PSABox Soft side sees every error as
            // an IOException.
            cobolProxy.psaSpeeder(company, brand, DMSEXEC_LOADCDEAPPRO);
            success = true;
        } catch (CobolRuntimeException e) {
            throw new IOException("Fehler während der Verarbeitung im DMS", e);
        } finally {
            // Once the copy path is set, finally deletes the DMS-side copy, also after a COBOL
            // error. The received original is deleted only after COBOL succeeded, so after a
            // failure it stays where it arrived.
            if (dmsOutFile != null) {
                Files.delete(dmsOutFile);
            }
            if (success) {
                Files.delete(file);
            }
        }
    }

    @Override
    public void endReceivingFiles() {
        /* Nichts zu tun */
    }

    /**
     * Prozess, der von CRONJOBS aufgerufen wird
     */
    public synchronized void executeCommunicationType(char modus) throws ExecuteCommunicationTypeException {
        /* Falls Speeder für keine Firma aktiviert ist => Nicht bearbeiten */
        if (configurations.size() == 0) {
            return;
        }

        switch (modus) {
            case DMSEXEC_WEEKLYSTOCKS: {
                LoggerUtils.debug(logger, "Melde wöchentliche Verbräuche (Modus DMSEXEC_WEEKLYSTOCKS)", modus);
                break;
            }
            case DMSEXEC_DAILYMULTISTOCK:
                LoggerUtils.debug(logger, "Melde tägliche Verbräuche (Modus DAILYMULTISTOCK)", modus);
                break;
            case DMSEXEC_SALESOFITEMS:
                LoggerUtils.debug(logger, "Melde Verkäufe (Modus SALESOFITEMS)", modus);
                break;
            default:
                throw new ExecuteCommunicationTypeException(3, "execType Parameter liegt nicht im gültigen Bereich '1 < execType < 6': " + modus);
        }

        try {
            // A CobolRuntimeException leaves both loops, so companies and brands after the failing
            // one get no export in this run. It becomes error code 5, and the COBOL status code is
            // only in the message.
            for (Integer integer : configurations.keySet()) {
                int company = integer.intValue();
                Map<Brand, PSABoxSoftFileSender> senderMap = configurations.get(company);

                for (Brand brand : senderMap.keySet()) {
                    PSABoxSoftFileSender sender = senderMap.get(brand);

                    logger.debug("Verarbeitung für Firma " + company + " und Hersteller " + brand);

                    /* Es können max. 2 Dateien exportiert werden. */
                    String fileName1 = null;
                    String fileName2 = null;

                    // Example: mode '4' yields VENTESQ and LIGFACTQ, mode '2' yields STKVTEH and
                    // LIGFACTQ, mode '3' only STOCKMQ.
                    switch (modus) {
                        case DMSEXEC_DAILYMULTISTOCK: { /* DMSEXEC_DAILYMULTISTOCK */
                            /* Bestandsänderungen */
                            LoggerUtils.info(logger, "[firma:{0}, Marke:{1}]. Starte Verarbeitung 'tägliche Mehrfachmeldung'. Zu erzeugende Datei: STOCKMQ", company, brand);
                            fileName1 = "STOCKMQ";
                            break;
                        }
                        case DMSEXEC_WEEKLYSTOCKS: { /* DMSEXEC_WEEKLYSTOCKS */
                            /* wöchentliche Komptle-Initialübertragung */
                            LoggerUtils.info(logger, "[firma:{0}, Marke:{1}]. Starte Verarbeitung 'wöchtenliche Meldung von stock & sales'. Zu erzeugende Dateien: STKVTEH & LIGFACTQ", company,
                                    brand);
                            fileName1 = FILENAME_STKVTEH;
                            fileName2 = "LIGFACTQ";
                            break;
                        }
                        case DMSEXEC_SALESOFITEMS: { /* DMSEXEC_SALESOFITEMS */
                            LoggerUtils.info(logger,
                                    "[firma:{0}, Marke:{1}]. Starte Verarbeitung 'tägliche Meldung kumulierter Umsätze (pro Teilenummer) & Rechnungspositionen'. Zu erzeugende Dateien: VENTESQ & LIGFACTQ",
                                    company, brand);
                            fileName1 = FILENAME_VENTESQ;
                            fileName2 = FILENAME_LIGFACTQ;
                            break;
                        }
                        default:
                            throw new ExecuteCommunicationTypeException(6, "Unbekannter execType " + modus);
                    }

                    /* Dateierstellung aufrufen */
                    cobolProxy.psaSpeeder(company, brand, modus);

                    // Holds the file being sent at the time of an IOException, so the code 7 error
                    // names it.
                    String currentFile = null;
                    try {

                        /* Nacheinander die Dateien versenden */
                        if (fileName1 != null) {
                            currentFile = fileName1;
                            transmitFile(sender, fileName1);

                        }
                        if (fileName2 != null) {
                            currentFile = fileName2;
                            transmitFile(sender, fileName2);
                        }
                    } catch (IOException e) {
                        throw new ExecuteCommunicationTypeException(7,
                                MessageFormat.format("Fehler während der Übergabe der Datei {0} an den Transmitter: {1}", currentFile, e.getLocalizedMessage()), e);
                    }
                }
            }
        } catch (CobolRuntimeException e) {
            throw new ExecuteCommunicationTypeException(5, MessageFormat.format("Fehler {0} während der Ausführung der Speeder-Schnittstelle. Der Exec-Modus war ''{1}'': {2}",
                    e.getStatusCode(), modus, e.getLocalizedMessage()));
        }
    }

    /**
     * Sends datenDir/fileName under its own name and deletes it afterwards, so the next run of the
     * same mode cannot send it again. If sendFile throws, the delete is skipped and the file
     * stays. A missing file is not an error: it gets a warning, except STOCKMQ, which is skipped
     * silently.
     */
    private void transmitFile(PSABoxSoftFileSender transmitter, String fileName) throws IOException {
        Path fileToRead = datenDir.resolve(fileName);
        if (!Files.exists(fileToRead)) {
            /* STOCKMQ wird nicht immer erzeugt, daher keine Warnung */
            if (!FILENAME_STOCKMQ.equalsIgnoreCase(fileName)) {
                LoggerUtils.warn(logger, "Datei {0} wurde vom DMS nicht erzeugt.", fileName);
            }
        } else {
            transmitter.sendFile(fileName, fileToRead);
            Files.delete(fileToRead);
        }

    }

    /**
     * Returns the field itself, not a copy, so callers see every later change made by
     * reApplyConfiguration and disableConfiguration.
     */
    public Map<Integer, Map<Brand, PSABoxSoftFileSender>> getConfigurations() {
        return configurations;
    }

    /**
     * Company and brand are checked on the calling thread, and failures are only logged. The slow
     * COBOL collection and the transfer then run in a separate named thread, so the caller returns
     * at once. That thread uses the sender found at call time.
     */
    protected void sendInitialData(final int company, final Brand brand) {
        Map<Brand, PSABoxSoftFileSender> senderMap = configurations.get(company);
        if (senderMap == null) {
            LoggerUtils.error(logger, "[firma:{0}, Marke:{1}]. Initialmeldung kann nicht gestartet werden. Diese Firma wurde für Speeder nicht aktiviert", company, brand);
            return;
        }

        final PSABoxSoftFileSender transmitter = senderMap.get(brand);
        if (transmitter == null) {
            LoggerUtils.error(logger, "[firma:{0}, Marke:{1}]. Initialmeldung kann nicht gestartet werden. Diese Marke wurde für diese Firma nicht aktiviert", company, brand);
            return;
        }

        Thread initialDataSend = new Thread(new Runnable() {

            @Override
            public void run() {
                // Locks the same monitor as executeCommunicationType and reApplyConfiguration, so
                // the initial transfer never overlaps an export that writes LIGFACTQ to the same
                // path in datenDir.
                synchronized (SpeederContext.this) {
                try {
                    LoggerUtils.info(logger, "[firma:{0}, Marke:{1}]. Sammel die Daten für die Initialmeldung an Speeder. Dies kann länger dauern", company, brand);

                    cobolProxy.psaSpeeder(company, brand, DMSEXEC_INITIALSTOCK);

                    LoggerUtils.info(logger, "[firma:{0}, Marke:{1}]. Datensammlung abgeschlossen. Dateien werden an die PSABox Soft übergeben", company, brand);

                    Path fileToRead = datenDir.resolve(FILENAME_STKVTEI);

                    Path fileToRead2 = datenDir.resolve(FILENAME_LIGFACTQ);
                    // Both files must exist before either is sent; if one is missing the thread
                    // logs it and ends, and the other file stays in datenDir.
                    if (!Files.exists(fileToRead)) {
                        LoggerUtils.error(logger, "Fehler während der Übergabe der Datei ''{0}'' an den Sender-Thread: Die Datei exisitert nicht!?",
                                fileToRead.toAbsolutePath().toString());
                        return;
                    }
                    if (!Files.exists(fileToRead2)) {
                        LoggerUtils.error(logger, "Fehler während der Übergabe der Datei ''{0}'' an den Sender-Thread: Die Datei exisitert nicht!?",
                                fileToRead2.toAbsolutePath().toString());
                        return;
                    }

                    // The files are deleted only after both sends succeed. An IOException from
                    // either send is logged and both files are left in place.
                    try {
                        transmitter.sendFile(fileToRead.getFileName().toString(), fileToRead);
                        transmitter.sendFile(fileToRead2.getFileName().toString(), fileToRead2);
                        Files.delete(fileToRead);
                        Files.delete(fileToRead2);
                    } catch (IOException e) {
                        LoggerUtils.error(logger, e, "[firma:{0}, Marke:{1}]. Fehler bei der Übergabe der Initialmeldung", company, brand);
                    }

                } catch (CobolRuntimeException e) {
                    LoggerUtils.error(logger, e, "[firma:{0}, Marke:{1}]. Cobol-Fehler {2} während der Initialmeldung: {3}",
                            company, brand, e.getStatusCode(), e.getLocalizedMessage());
                }
                }
            }
        });
        initialDataSend.setName("Speeder Initialmeldung");
        initialDataSend.start();
    }

}
