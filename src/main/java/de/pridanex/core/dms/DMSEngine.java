/*
 * Manages the DMS installation directory for the server and the services built on it. The
 * constructor reads the `dms.path` setting, checks the base directory and its subdirectories,
 * chooses ACUCobol or ISCobol by looking for wrun32.exe, and reads the program and data version
 * files. initEngine and startEngine then move the engine through INITIALIZING/INITIALIZED and
 * STARTING/STARTED: they copy bundled COBOL programs, repair CBLCONFI and sp2.cfg, set runtime
 * properties and start the COBOL engine, and getDmsDAO refuses access before INITIALIZED. The
 * engine also provides an exclusive file-based lock on the DMS path and a cached company list. It
 * also keeps a per-company shared-data configuration that is fetched through COBOL, stored as JSON
 * in the database configuration, cached for about a day and reported to listeners when it changes.
 */
package de.pridanex.core.dms;

import de.pridanex.api.client.ApplicationSession;
import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.cron.StaticCronTaskIntervall;
import de.pridanex.api.cron.StaticJob;
import de.pridanex.api.cron.StaticJobExecutionContext;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.mail.Attachment;
import de.pridanex.api.mail.MailServer;
import de.pridanex.api.mail.SpecialRecipient;
import de.pridanex.api.plugin.Version;
import de.pridanex.api.utils.LoggerUtils;
import de.pridanex.core.LockContext;
import de.pridanex.core.ServerContext;
import de.pridanex.core.ServerStarter;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEntry.Result;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.config.ConfigurationListener;
import de.pridanex.core.dms.cobol.CobolEngine;
import de.pridanex.core.dms.cobol.DefaultCobolEngine;
import de.pridanex.core.dms.cobol.LocalACUCobolRuntime;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.utils.Utils;
import de.fernausoft.commons.FileUtils;
import de.fernausoft.commons.crypt.CrypterException;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.kfz3000plus.shared.db.file.DatabaseFileException;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.db.file.metadata.Metadata;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.JobExecutionException;

/**
 * Extends AbstractServerEngine for lifecycle state handling and acts as a ConfigurationListener,
 * so it validates changes to its dms.* settings before they are applied.
 */
public class DMSEngine extends AbstractServerEngine implements ConfigurationListener {
    /**
     * File names inside the DMS base directory: startEngine rewrites CBLCONFI,
     * checkSP2Configuration edits sp2.cfg, and checkAndSolveConfigurationConflict may replace
     * qpr.cfg and sp2.cfg.
     */
    public static final String DMS_COBOL_CONFIG = "CBLCONFI";
    public static final String DMS_SP2_CONFIG = "sp2.cfg";
    public static final String DMS_QPR_CONFIG = "qpr.cfg";

    public static final String PRIDANEX_COBOL_CONFIG = "srv-conf.cfg";
    public static final String PRIDANEX_QPR_CONFIG = "srv-qpr.cfg";

    private static Logger logger = Logger.getLogger(DMSEngine.class);

    /**
     * Binary file of six big-endian ints in the order major, minor, revision, phase, phase level,
     * build; checkDMSPaths reads it and setDmsVersion writes it in that same order.
     */
    private static final String VERSION_FILE = "version.dat";

    /**
     * Key in the database configuration that holds the JSON written by the last company
     * shared-data sync; the next sync compares against it to decide which listeners to notify.
     */
    private static final String PARAM_SETTINGS = "dms.DMSEngine#companyJointlyDataConfiguration";

    /**
     * Called once per company whose settings changed, from inside
     * getCompanyJointlyDataConfiguration while that method holds both this engine's monitor and
     * the shared lock from LockContext.
     */
    public static interface CompanyJointlyDataConfigurationListener {
        void companyJointlyDataConfigurationChanged(int company, CompanyJointlyData previousSettings, CompanyJointlyData newSettings);
    }

    /**
     * Selects the kind of data a shared-data query is about; the company query methods pass it to
     * CompanyJointlyData.isSlaveData.
     */
    public static enum DataType {
        CUSTOMER,
        VEHICLE,
        PROSPECT,
        RENTAL_CAR,
        TABLES,
        MANUFACTURER_CODES,
        TEXT,
        LABOUR_VALUES,
        EMPLOYEES,
        PARTS,
        FINANCIAL,
        WHEEL_WAREHOUSE,
        DISCOUNT_GROUPS,
        ADRE
    }

    /**
     * Keys read as booleans from the COBOL getGemeinsameDaten response and copied into the stored
     * configuration of each company that refers to another one. There are thirteen keys and none
     * for ADRE, which is signalled by a separate response field. Iteration order of the HashSet is
     * unspecified, which does not matter because each key is put on its own.
     */
    private static final Set<String> dataTypes = new HashSet<String>();

    static {
        dataTypes.add("gemeinsameKundenDaten");
        dataTypes.add("gemeinsameFahrzeugDaten");
        dataTypes.add("gemeinsameInteressenten");
        dataTypes.add("gemeinsameMietWagen");
        dataTypes.add("gemeinsameTabellen");
        dataTypes.add("gemeinsameHerstellerCodes");
        dataTypes.add("gemeinsameTexte");
        dataTypes.add("gemeinsameArbeitswerte");
        dataTypes.add("gemeinsameMitarbeiter");
        dataTypes.add("gemeinsameTeileStammDaten");
        dataTypes.add("gemeinsameFibuUebergabe");
        dataTypes.add("gemeinsameReifenLager");
        dataTypes.add("gemeinsameRabattGruppen");
    }

    private ServerContext serverContext;
    private CobolEngine cobolEngine;
    private DMSDAO dmsdao;

    /**
     * Set only in checkDMSPaths. It stays null when no base path is configured or the base path is
     * not writable, and then both isACUEnvironment and isISEnvironment return false.
     */
    private CobolEnvironmentType environmentType;

    /**
     * Each path field stays null unless checkDMSPaths found that directory writable. The bin and
     * lib paths are set only under ISCobol, and the daten path only under ACUCobol.
     */
    private File dmsBasePath;
    private File dmsBinPath;
    private File dmsLibPath;
    private File dmsTmpPath;
    private File dmsConfigPath;
    private File dmsDokumentPath;
    private File pdfSpoolPath;

    private File dmsDatenPath;

    /**
     * Static check that needs no engine instance: true only if the base directory and its tmp and
     * dokument subdirectories are writable directories. Unlike checkDMSPaths, it does not look at
     * daten, bin, lib, config or the version files.
     */
    public static boolean ValidatePath(String basePath) {
        File dmsBasePath = new File(basePath);
        if (!checkDirectory(dmsBasePath)) {
            // Der BasisPfad muss existieren
            return false;
        }
        File dmsTmpPath = new File(dmsBasePath, "tmp");
        if (!checkDirectory(dmsTmpPath)) {
            // Der Temp-Pfad muss existieren
            return false;
        }
        File dmsDokumentPath = new File(dmsBasePath, "dokument");
        if (!checkDirectory(dmsDokumentPath)) {
            // Der Dokument-Pfad muss existieren
            return false;
        }
        return true;
    }

    /**
     * True only when checkDMSPaths got past the base path and no sub-path check set an error.
     * requestDMSLock and the bundled-program copy in initEngine both depend on it.
     */
    private boolean dmsPathValid = false;
    /**
     * The .lock file this engine created itself. It is non-null from a successful createNewFile in
     * requestDMSLock until releaseDMSLock.
     */
    private File dmsLock;
    private GenericDMSMessageReceiver genericMessageReceiver;

    /**
     * Filled by initEngine when dms.kdnrkey.override is true; until then they are false and null,
     * and the getters below return exactly these values.
     */
    private boolean overrideKeyEnabled = false;
    private String overrideKdnr = null;
    private String overrideKey = null;

    /**
     * Loaded lazily and never refreshed once set; both are unmodifiable, and firmenHash is derived
     * from firmen.
     */
    private List<Firma> firmen;
    private Map<Integer, Firma> firmenHash;
    /**
     * Time and result of the last successful shared-data sync. Only the synchronized
     * getCompanyJointlyDataConfiguration writes them, and it sets both together at the end.
     */
    private LocalDateTime _companyJointlyDataLastSynchronisation;
    private Map<Integer, CompanyJointlyData> _companyJointlyData = null;

    /**
     * Program-package version from the base version.dat and data version from daten/version.dat
     * (or the base file when the daten path is unset). checkDMSPaths sets both, and setDmsVersion
     * replaces both.
     */
    private Version currentVersion;
    private Version currentDataVersion;

    /**
     * Copy-on-write lists let the fire methods iterate while listeners are added or removed,
     * without a ConcurrentModificationException; iteration follows registration order.
     */
    private List<CompanyJointlyDataConfigurationListener> companyJointlyDataConfigurationListeners = new CopyOnWriteArrayList<CompanyJointlyDataConfigurationListener>();

    private List<DMSUpdateListener> dmsUpdateListeners = new CopyOnWriteArrayList<DMSUpdateListener>();

    /**
     * Paths are resolved first because the environment type found there decides whether an
     * ACUCobol DAO is created. An unreadable version file makes checkDMSPaths throw
     * EngineException, so construction fails. The state becomes CREATED only after everything is
     * wired, including the config listener.
     */
    public DMSEngine(ServerContext serverContext) throws EngineException {
        this.serverContext = serverContext;
        checkDMSPaths();
        cobolEngine = new DefaultCobolEngine(serverContext);
        genericMessageReceiver = new GenericDMSMessageReceiver(this);
        // environmentType is null when checkDMSPaths returned early, so an unconfigured base path
        // also leaves dmsdao null, just as ISCobol does.
        if (environmentType == CobolEnvironmentType.ACUCobol) {
            dmsdao = new ACUCobolDAOImpl(serverContext, this, cobolEngine);
        } else {
            // TODO Wie reagieren wir hier?
            dmsdao = null;
        }

        // Added in the constructor before anyone else can register, so it runs before every other
        // update listener. sp2.cfg is checked again after each installed update because the edits
        // made there depend on the DMS version.
        addDMSUpdateListener((DMSUpdateListener.DMSUpdateEvent e) -> {
            checkSP2Configuration();

            // Feature zum Auswerten der Landeserkennungen
            if (e.getNewVersion().getMajor() == 7 && e.getNewVersion().getMinor() == 26) {
                DatabaseFileServer fileServer = serverContext.getDatabaseEngine().getFileServer();

                // Protokolle der Länderumsetzung archivieren
                Path adreCco = getTmpPath().resolve("ADRE-CCO.CSV");
                Path intrCco = getTmpPath().resolve("INTR-CCO.CSV");
                if (Files.exists(adreCco)) {
                    try {
                        fileServer.createDatabaseFileBuilder()
                                .from(adreCco)
                                .setMediaType("text/csv")
                                .autoDeleteIn(365, TimeUnit.DAYS)
                                .withMetadata(fileServer.createMetadataBuilder()
                                        .setDirection(Metadata.Direction.Local)
                                        .isArchiveFile()
                                        .withDescription("Protokoll der Länderumsetzung (Kunden)")
                                        .build())
                                .build();
                    } catch (DatabaseFileException fe) {
                        logger.error(String.format("Datei %s konnte nicht gespeichert werden", adreCco.getFileName().toString()), fe);
                    } finally {
                        try {
                            Files.deleteIfExists(adreCco);
                        } catch (IOException ioe) {}
                    }
                }
                if (Files.exists(intrCco)) {
                    try {
                        fileServer.createDatabaseFileBuilder()
                                .from(intrCco)
                                .setMediaType("text/csv")
                                .autoDeleteIn(365, TimeUnit.DAYS)
                                .withMetadata(fileServer.createMetadataBuilder()
                                        .setDirection(Metadata.Direction.Local)
                                        .isArchiveFile()
                                        .withDescription("Protokoll der Länderumsetzung (Interessenten)")
                                        .build())
                                .build();
                    } catch (DatabaseFileException fe) {
                        logger.error(String.format("Datei %s konnte nicht gespeichert werden", intrCco.getFileName().toString()), fe);
                    } finally {
                        try {
                            Files.deleteIfExists(intrCco);
                        } catch (IOException ioe) {}
                    }
                }

                // Mail verschicken
                // Die Drucklisten werden als Attachment beigefügt
                adreCco = getTmpPath().resolve("ADRE-CCO.PRF.CSV");
                intrCco = getTmpPath().resolve("INTR-CCO.PRF.CSV");
                try {
                    List<Attachment> attachments = new ArrayList<>();
                    // No mail goes out when neither list exists. The finally block still runs, but
                    // its deletes then do nothing.
                    if (Files.exists(adreCco) || Files.exists(intrCco)) { // Mail nur verschicken wenn mindestens eine Datei existiert
                        // Listen in die Datenbank schreiben
                        if (Files.exists(adreCco)) {
                            try {
                                fileServer.createDatabaseFileBuilder()
                                        .from(adreCco)
                                        .setMediaType("text/csv")
                                        .withMetadata(fileServer.createMetadataBuilder()
                                                .isTraceFile()
                                                .setDirection(Metadata.Direction.Local)
                                                .withDescription("Protokoll der Länderumsetzung nicht erkannter Ländercodes (Kunden)")
                                                .build())
                                        .build();
                            } catch (DatabaseFileException fe) {
                                logger.error(String.format("Datei %s konnte nicht gespeichert werden", adreCco.getFileName().toString()), fe);
                            }
                            // The file is attached even when storing it in the database failed, so
                            // the recipient still gets the list.
                            attachments.add(Attachment.fromFile(adreCco.toFile(), "kunden.csv"));
                        }
                        if (Files.exists(intrCco)) {
                            try {
                                fileServer.createDatabaseFileBuilder()
                                        .from(intrCco)
                                        .setMediaType("text/csv")
                                        .withMetadata(fileServer.createMetadataBuilder()
                                                .isTraceFile()
                                                .setDirection(Metadata.Direction.Local)
                                                .withDescription("Protokoll der Länderumsetzung nicht erkannter Ländercodes (Interessenten)")
                                                .build())
                                        .build();
                            } catch (DatabaseFileException fe) {
                                logger.error(String.format("Datei %s konnte nicht gespeichert werden", intrCco.getFileName().toString()), fe);
                            }
                            attachments.add(Attachment.fromFile(intrCco.toFile(), "interessenten.csv"));
                        }

                        // Mail erzeugen
                        Attachment att[] = attachments.toArray(new Attachment[0]);
                        // Sent as an Information notification to the CUSTOMER recipient with
                        // "Updatesystem" as sender label. The body explains the switch to
                        // two-letter ISO 3166 codes and that unresolved records were set to DE.
                        serverContext.getMailEngine().sendNotification(
                                MailServer.NotificationType.Information,
                                SpecialRecipient.CUSTOMER,
                                "Updatesystem",
                                "Nicht konforme Länderkennungen",
                                "Sehr geehrter Anwender,\n"
                                        + "die Aktualisierung auf Version 7.26 enthielt für Kunden- und Interessentenadressen eine Umsetzung der Länderkürzel auf ISO konforme 2-stellige Länderkennungen (ISO 3166 ALPHA-2). "
                                        + "Diese eindeutigen Länderkennungen sind für viele Schnittstellen mittlerweile unumgänglich und sind daher im Programm nunmehr über eine entsprechende Auswahlfunktion zu pflegen.\n\n"
                                        + "(Siehe auch https://de.wikipedia.org/wiki/ISO-3166-1-Kodierliste).\n\n"
                                        + "In den Datensätzen Ihres Systems wurden einige Datensätze gefunden, die nicht eindeutig einem entsprechenden Land zugeordnet werden konnten. "
                                        + "Da wir zwingend konforme Datensätze voraussetzen, wurden diese Datensätze vorerst auf \"DE\" für Deutschland gesetzt.\n\n"
                                        + "In der Anlage erhalten Sie eine Liste der betroffenen Datensätze, welche Sie im Nachgang nochmals kontrollieren und gegebenenfalls korrigieren können.",
                                null,
                                att);
                    }
                } finally {
                    try {
                        Files.deleteIfExists(adreCco);
                    } catch (IOException e2) {
                    }
                    try {
                        Files.deleteIfExists(intrCco);
                    } catch (IOException e2) {
                    }
                }
            }
        });

        // From here on, configChange validates pending dms.* changes.
        serverContext.addConfigListener(this);
        setEngineState(EngineState.CREATED);
    }

    /**
     * Duplicates are detected by identity (==), not equals, so adding the same instance twice
     * keeps a single entry.
     */
    public void addCompanyJointlyDataConfigurationListener(CompanyJointlyDataConfigurationListener l) {
        boolean isAlreadyRegistered = false;
        for (CompanyJointlyDataConfigurationListener i : companyJointlyDataConfigurationListeners) {
            if (i == l) {
                // Das gleiche Listener Object ist bereits registriert
                isAlreadyRegistered = true;
                break;
            }
        }
        if (!isAlreadyRegistered) {
            companyJointlyDataConfigurationListeners.add(l);
        }
    }

    /**
     * Removes the first registered element equal to l; there is no effect if l was never added.
     */
    public void removeCompanyJointlyDataConfigurationListener(CompanyJointlyDataConfigurationListener l) {
        companyJointlyDataConfigurationListeners.remove(l);
    }

    /**
     * Same identity-based duplicate check as for the shared-data listeners.
     */
    public void addDMSUpdateListener(DMSUpdateListener l) {
        boolean isAlreadyRegistered = false;
        for (DMSUpdateListener i : dmsUpdateListeners) {
            if (i == l) {
                // Das gleiche Listener Object ist bereits registriert
                isAlreadyRegistered = true;
                break;
            }
        }
        if (!isAlreadyRegistered) {
            dmsUpdateListeners.add(l);
        }
    }

    public void removeDMSUpdateListener(DMSUpdateListener l) {
        dmsUpdateListeners.remove(l);
    }

    /**
     * Calls each listener synchronously on the caller's thread in registration order. An exception
     * from one listener stops the rest and reaches the caller.
     */
    public void fireDMSUpdatedInstalled(DMSUpdateListener.DMSUpdateEvent evt) {
        for (DMSUpdateListener l : dmsUpdateListeners) {
            l.dmsUpdateInstalled(evt);
        }
    }

    /**
     * Sets one test result per key: unchanged keys get Ok, acceptable changes get RestartRequired
     * because paths and credentials are only read in the constructor and initEngine, and invalid
     * values get Error with a message. isTest is not read, so test and apply run the same checks.
     */
    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
        // A changed base path must already exist and be a directory. Example: pointing dms.path at
        // a regular file gives Error "Ziel ist kein Verzeichnis".
        ConfigurationChangeEntry entry = event.getConfigurationChangeEntry("dms.path");
        if (entry.hasChanged()) {
            File dst = new File(entry.getNewValue().getString());
            if (dst.exists()) {
                if (dst.isDirectory()) {
                    entry.setTestResult(Result.RestartRequired);
                } else {
                    entry.setTestResult(Result.Error, "Ziel ist kein Verzeichnis");
                }
            } else {
                entry.setTestResult(Result.Error, "Ziel existiert nicht");
            }
        } else {
            entry.setTestResult(Result.Ok);
        }

        // The override flag itself only needs a restart. Its new value then decides whether
        // dms.kdnr and dms.key are checked at all.
        entry = event.getConfigurationChangeEntry("dms.kdnrkey.override");
        if (entry.hasChanged()) {
            entry.setTestResult(Result.RestartRequired);
        } else {
            entry.setTestResult(Result.Ok);
        }
        if (entry.getNewValue().getBoolean()) {
            entry = event.getConfigurationChangeEntry("dms.kdnr");
            if (entry.hasChanged()) {
                entry.setTestResult(Result.RestartRequired);
                // Example: turning the override on with an empty dms.kdnr first sets
                // RestartRequired, then overwrites it with Error.
                if (entry.getNewValue().getString() == null || "".equals(entry.getNewValue().getString())) {
                    entry.setTestResult(Result.Error, "Keine Kundennummer angegeben");
                }
            } else {
                entry.setTestResult(Result.Ok);
            }
            entry = event.getConfigurationChangeEntry("dms.key");
            if (entry.hasChanged()) {
                // A changed key must be non-empty; an empty value is rejected with "Kein Passwort
                // angegeben".
                if (entry.getNewValue().isNotEmpty()) {
                    entry.setTestResult(Result.RestartRequired);
                } else {
                    entry.setTestResult(Result.Error, "Kein Passwort angegeben");
                }
            } else {
                entry.setTestResult(Result.Ok);
            }
        } else {
            // With the override off, kdnr and key are accepted whatever they contain, because
            // initEngine does not read them then.
            event.setOkTestResults("dms.kdnr", "dms.key");
        }

        // An empty new spool path is accepted with RestartRequired because checkDMSPaths then
        // falls back to <base>/spool/pdf. A non-empty value must be an existing directory; unlike
        // startup, validation here does not create it.
        entry = event.getConfigurationChangeEntry("dms.pdf-spool-path");
        if (entry.hasChanged()) {
            if (entry.getNewValue().isNotEmpty()) {
                File dst = new File(entry.getNewValue().getString());
                if (dst.exists()) {
                    if (dst.isDirectory()) {
                        entry.setTestResult(Result.RestartRequired);
                    } else {
                        entry.setTestResult(Result.Error, "Ziel ist kein Verzeichnis");
                    }
                } else {
                    entry.setTestResult(Result.Error, "Ziel existiert nicht");
                }
            } else {
                entry.setTestResult(Result.RestartRequired);
            }
        } else {
            entry.setTestResult(Result.Ok);
        }
    }

    /**
     * Sets the path fields in a fixed order. A missing or unwritable base path only logs and
     * returns, leaving every field null and dmsPathValid false. A problem with a sub-path only
     * sets localError, so the later checks still run and dmsPathValid reflects all of them. An
     * unreadable version file throws EngineException.
     */
    private void checkDMSPaths() throws EngineException {
        boolean localError = false;

        String basePath = serverContext.getServerConfig().getString("dms.path");
        if (basePath == null || "".equals(basePath)) {
            logger.warn("Es wurde noch kein DMS-Basispfad konfiguiert");
            return;
        }

        File dmsBasePath = new File(basePath);
        if (!checkDirectory(dmsBasePath)) {
            logger.error("Angegebener DMS-Basispfad nicht beschreibbar: " + dmsBasePath.getAbsolutePath());
            return;
        }

        this.dmsBasePath = dmsBasePath;
        LoggerUtils.debug(logger, "DMS Basispfad konfiguriert nach {0}", dmsBasePath.getAbsolutePath());

        // A file named wrun32.exe, matched case-insensitively, in the base directory marks an
        // ACUCobol installation.
        File[] executeable = dmsBasePath.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                return "wrun32.exe".equalsIgnoreCase(name);
            }
        });

        // listFiles returns null on an I/O error, and that case falls to the else branch like a
        // match, giving ACUCobol. Only an empty, non-null result means ISCobol.
        if (executeable != null && executeable.length <= 0) {
            environmentType = CobolEnvironmentType.ISCobol;
        } else {
            environmentType = CobolEnvironmentType.ACUCobol;
        }

        // ACUCobol needs the daten directory; ISCobol needs bin and lib instead. Missing
        // directories are logged, not created.
        if (environmentType == CobolEnvironmentType.ACUCobol) {
            File dmsDatenPath = new File(dmsBasePath, "daten");
            if (!checkDirectory(dmsDatenPath)) {
                logger.error("Angegebener DMS-Datenpfad nicht beschreibbar: " + dmsDatenPath.getAbsolutePath());
                localError = true;
            } else {
                this.dmsDatenPath = dmsDatenPath;

                LoggerUtils.debug(logger, "DMS Datenpfad konfiguriert nach {0}", dmsDatenPath.getAbsolutePath());
            }
        } else {
            File dmsBinPath = new File(dmsBasePath, "bin");
            if (!checkDirectory(dmsBinPath)) {
                logger.error("Angegebener DMS-Binpfad nicht beschreibbar: " + dmsBinPath.getAbsolutePath());
                localError = true;
            } else {
                this.dmsBinPath = dmsBinPath;

                LoggerUtils.debug(logger, "DMS Binpfad konfiguriert nach {0}", dmsBinPath.getAbsolutePath());
            }

            File dmsLibPath = new File(dmsBasePath, "lib");
            if (!checkDirectory(dmsLibPath)) {
                logger.error("Angegebener DMS Libraries-Pfad nicht beschreibbar: " + dmsLibPath.getAbsolutePath());
                localError = true;
            } else {
                this.dmsLibPath = dmsLibPath;

                LoggerUtils.debug(logger, "DMS Libraries-Pfad konfiguriert nach {0}", dmsLibPath.getAbsolutePath());
            }
        }

        File dmsTmpPath = new File(dmsBasePath, "tmp");
        if (!checkDirectory(dmsTmpPath)) {
            logger.error("Angegebener DMS-Tmppfad nicht beschreibbar: " + dmsTmpPath.getAbsolutePath());
            localError = true;
        } else {
            this.dmsTmpPath = dmsTmpPath;

            LoggerUtils.debug(logger, "DMS Temppfad konfiguriert nach {0}", dmsTmpPath.getAbsolutePath());
        }

        String pdfSpoolPathString = serverContext.getServerConfig().getString("dms.pdf-spool-path");
        File pdfSpoolPath = null;
        // Example: an empty dms.pdf-spool-path resolves to <base>/spool/pdf. The directory is
        // created before the writability check, so a fresh installation passes; a failed mkdirs
        // only shows up through checkDirectory.
        if (Utils.ensureNotEmpty(pdfSpoolPathString)) {
            pdfSpoolPath = new File(pdfSpoolPathString);
        } else {
            pdfSpoolPath = new File(dmsBasePath, "spool" + File.separatorChar + "pdf");
        }
        if (!pdfSpoolPath.exists()) {
            pdfSpoolPath.mkdirs();
        }
        if (!checkDirectory(pdfSpoolPath)) {
            logger.error("Angegebener PDF-Spool-Pfad existiert nicht und/oder ist nicht beschreibbar: " + pdfSpoolPath.getAbsolutePath());
            localError = true;
        } else {
            this.pdfSpoolPath = pdfSpoolPath;

            LoggerUtils.debug(logger, "PDF-Spool-Pfad konfiguriert nach {0}", pdfSpoolPath.getAbsolutePath());
        }

        File dmsDokumentPath = new File(dmsBasePath, "dokument");
        if (!checkDirectory(dmsDokumentPath)) {
            logger.error("Angegebener DMS-Dokumentpfad nicht beschreibbar: " + dmsDokumentPath.getAbsolutePath());
            localError = true;
        } else {
            this.dmsDokumentPath = dmsDokumentPath;

            LoggerUtils.debug(logger, "DMS Dokumentpfad konfiguriert nach {0}", dmsDokumentPath.getAbsolutePath());
        }

        // Unlike the other subdirectories, config is created when it is not a writable directory.
        // mkdir fails if the path already exists as a file or as an unwritable directory, and that
        // counts as an error.
        File dmsConfigPath = new File(dmsBasePath, "config");
        if (!checkDirectory(dmsConfigPath)) {
            if (dmsConfigPath.mkdir()) {
                this.dmsConfigPath = dmsConfigPath;

                LoggerUtils.debug(logger, "DMS Konfigurationspfad konfiguriert nach {0}", dmsConfigPath.getAbsolutePath());
            } else {
                logger.error("Angegebener DMS-Dokumentpfad konnte nicht erstellt werden: " + dmsConfigPath.getAbsolutePath());
                localError = true;
            }
        } else {
            this.dmsConfigPath = dmsConfigPath;

            LoggerUtils.debug(logger, "DMS Konfigurationspfad konfiguriert nach {0}", dmsConfigPath.getAbsolutePath());
        }

        File versionFile = new File(dmsBasePath, VERSION_FILE);
        // Reads the six ints in the order setDmsVersion writes them. A missing file, or one
        // shorter than 24 bytes (EOFException), becomes an EngineException.
        try (DataInputStream in = new DataInputStream(new FileInputStream(versionFile))) {
            Version dmsVersion = new Version();
            dmsVersion.setMajor(in.readInt());
            dmsVersion.setMinor(in.readInt());
            dmsVersion.setRevision(in.readInt());
            dmsVersion.setPhaseInt(in.readInt());
            dmsVersion.setPhaselevel(in.readInt());
            dmsVersion.setBuild(in.readInt());
            currentVersion = dmsVersion;
        } catch (IOException e) {
            throw new EngineException("Konnte die Versionsinformation aus der Datei " + versionFile.getAbsolutePath() + " nicht auslesen", e);
        }

        // dmsDatenPath is set only under ACUCobol with a writable daten directory. When it is
        // null, version.dat is read from the base directory instead.
        File versionFile1 = new File(dmsDatenPath != null ? dmsDatenPath : dmsBasePath, VERSION_FILE);
        try (DataInputStream in = new DataInputStream(new FileInputStream(versionFile1))) {
            Version dmsVersion = new Version();
            dmsVersion.setMajor(in.readInt());
            dmsVersion.setMinor(in.readInt());
            dmsVersion.setRevision(in.readInt());
            dmsVersion.setPhaseInt(in.readInt());
            dmsVersion.setPhaselevel(in.readInt());
            dmsVersion.setBuild(in.readInt());
            currentDataVersion = dmsVersion;
        } catch (IOException e) {
            throw new EngineException("Konnte die Versionsinformation aus der Datei " + versionFile1.getAbsolutePath() + " nicht auslesen", e);
        }

        // Under ACUCobol, the base file and the data file are compared with Version.equals. A
        // mismatch sets localError, which leaves dmsPathValid false and so blocks locking and the
        // bundled-program copy. I/O errors in this block are only logged.
        if (isACUEnvironment()) {
            File versionFile2 = new File(dmsBasePath, VERSION_FILE);
            File versionDatenFile = versionFile1;
            try {
                if (versionFile2.exists()) {
                    if (versionDatenFile.exists()) {
                        // version.dat vergleich
                        if (!currentVersion.equals(currentDataVersion)) {
                            LoggerUtils.fatal(logger, "ACHTUNG: Das Programmpaket (Version {0}) passt nicht zu den enthaltenen Daten (Version {1})", currentVersion,
                                    currentDataVersion);
                            localError = true;
                        } else {
                            logger.trace("Programmpaket passt zu Datenstand. Beide sind auf Version v" + currentVersion);
                        }
                    } else {
                        logger.info("Kopiere version.dat vom Basispfad nach <dmsBasePath>/daten/version.dat");
                        // When only the base version.dat exists, it is copied into the data
                        // directory so the two match from then on.
                        FileUtils.copy(versionFile2, versionDatenFile);
                    }
                } else {
                    logger.warn("Es existiert keine version.dat im Basisverzeichnis um ein Versionsvergleich mit dem Datenpfad durchzuführen");
                }
            } catch (IOException e) {
                logger.error("Fehler während dem Versionsvergleich zwischen Programmpaket und Datenstand: " + e.getLocalizedMessage());
            }

            // A Cmll21oc.llx file is deleted whenever the engine is constructed: from the base
            // directory under ACUCobol and from bin under ISCobol. The result of delete is not
            // checked.
            File cmll21oc = new File(dmsBasePath, "Cmll21oc.llx");
            if (cmll21oc.exists()) {
                logger.warn("Achtung: Problematische Datei cmll21oc.llx wird gelöscht!");
                cmll21oc.delete();
            }
        } else {
            File cmll21oc = new File(dmsBinPath, "Cmll21oc.llx");
            if (cmll21oc.exists()) {
                logger.warn("Achtung: Problematische Datei cmll21oc.llx wird gelöscht!");
                cmll21oc.delete();
            }
        }

        this.dmsPathValid = !localError;
    }

    public CobolEnvironmentType getEnvironmentType() {
        return environmentType;
    }

    public boolean isACUEnvironment() {
        return environmentType == CobolEnvironmentType.ACUCobol;
    }

    public boolean isISEnvironment() {
        return environmentType == CobolEnvironmentType.ISCobol;
    }

    public CobolEngine getCobolEngine() {
        return cobolEngine;
    }

    @Override
    public String getEngineName() {
        return "DMSContext";
    }

    /**
     * Returns null even after INITIALIZED when the environment is not ACUCobol, because the
     * constructor creates no DAO in that case.
     */
    public DMSDAO getDmsDAO() throws DMSRuntimeException {
        try {
            // Die DAO steht erst ab dem initialisierten Zustand zur Verfügung
            ensureMinimalEngineState(EngineState.INITIALIZED);
        } catch (EngineException e) {
            throw new DMSRuntimeException(e);
        }
        return dmsdao;
    }

    @Override
    public String getEngineDescription() {
        return "Stellt Pfadangaben und KDNR/Key Informationen bereit";
    }

    /**
     * Copies when the target is missing or the installed DMS build is below the given build; file
     * dates are not compared, and the resource date is only set on the copy as its modification
     * time. Example: installed build 5100 < 5108 overwrites an existing file, while build 5108
     * keeps it.
     */
    private void copyResourceIfNewer(String resource, File target, int build) {
        long resourceDate = Utils.getResourceLastModificationDate(resource);
        if (!target.exists() || currentVersion.getBuild() < build) {
            LoggerUtils.info(logger, "Kopiere mitgelieferte Datei {0} nach {1}", resource, target.getAbsolutePath());
            try {
                Utils.copyStream(Utils.getResourceAsStream(resource), new FileOutputStream(target));
                target.setLastModified(resourceDate);
            } catch (FileNotFoundException e) {
                LoggerUtils.error(logger, e, "Fehler beim Kopieren von {0} nach {1}: {2}", resource, target.getAbsoluteFile(), e.getLocalizedMessage());
            }
        }

    }

    /**
     * An early return after requesting a reboot leaves the state at INITIALIZING. The normal path
     * ends at INITIALIZED, after which getDmsDAO becomes usable.
     */
    @Override
    public void initEngine() throws EngineException, StateException {
        setEngineState(EngineState.INITIALIZING);

        //Überprüfen, ob der DMSBasepath in der Registry richtig konfiguriert ist
        if (serverContext.getServerStarter() == ServerStarter.SERVERSTARTER_NET) {
            try {
                if (Utils.checkOrUpdateBaseRegistryInformation(getBasePath())) {
                    //Eintrag in der Registry wurde geändert
                    //Reboot wird erzwungen
                    String rebootReason = "Korrektur DMSBasePath in der Registry";
                    if (!rebootReason.equals(serverContext.getLastShutdownReason())) {
                        serverContext.reboot(rebootReason);
                        return;
                    } else {
                        logger.error(
                                "Es wurde bereits eine Korrektur der Registry vorgenommen die scheinbar nicht gegriffen hat!");
                    }
                }
            } catch (IOException e) {
                logger.error(
                        "Fehler beim Zugriff auf die Registry und somit Fehler bei der Prüfung oder Anpassung des hinterlegten DMS-Basis-Pfads",
                        e);
            }
        }

        // Under ACUCobol, the bundled programs are copied only when all paths were valid.
        // Configuration conflicts found by checkAndSolveConfigurationConflict are logged as
        // warnings and do not stop initialisation.
        if (environmentType == CobolEnvironmentType.ACUCobol) {
            // Hier werden mitgelieferte Programme einkopiert
            if (dmsPathValid) {
                copyResourceIfNewer("/res/001kund.cob", new File(dmsBasePath, "001kund.cob"), 5108);
                copyResourceIfNewer("/res/001firm.cob", new File(dmsBasePath, "001firm.cob"), 5108);
                copyResourceIfNewer("/res/001auth.cob", new File(dmsBasePath, "001auth.cob"), 5108);
                copyResourceIfNewer("/res/001modul.cob", new File(dmsBasePath, "001modul.cob"), 5108);
            }

            try {
                checkAndSolveConfigurationConflict();
            } catch (IOException e) {
                logger.warn("Die Komptibilitätsprüfung der Konfigurationen schlug fehl", e);
            }
        } else {
            // ISCobol is configured through JVM-wide system properties. They are set before
            // cobolEngine.initEngine runs below, so they are in place when the runtime
            // initialises. The index server host comes from the server properties.
            logger.debug("Konfiguration der ISCobol-Umgebung");
            System.setProperty("iscobol.file.index.server", "ExampleUser@" + serverContext.getServerProperties().getString("iscobol.file.index.server.host"));
            System.setProperty("iscobol.file.index", "ctreej");
            System.setProperty("iscobol.file.indexed_file_prefix", ".");
            System.setProperty("iscobol.encoding", "IBM850");
            System.setProperty("iscobol.license.2016", "HODENAJFPIGDNKMNJINMGBFAHGEMGJFDCCKJBGMDMDEHLNOHNOLDKALHBHGIKJNBBDJGPFHMJJAOJAGF");
        }

        // dms.key is read with getByteArray using PSK and turned into a String with the platform
        // default charset. A CrypterException leaves overrideKeyEnabled true and overrideKdnr set,
        // but overrideKey null.
        try {
            if (serverContext.getServerConfig().getBoolean("dms.kdnrkey.override")) {
                overrideKeyEnabled = true;
                logger.warn("KDNR und Key werden aus der Konfiguration verwendet!");

                overrideKdnr = serverContext.getServerConfig().getString("dms.kdnr");
                overrideKey = new String(serverContext.getServerConfig().getByteArray("dms.key", PSK));
            }
        } catch (CrypterException e) {
            logger.error("Es konnte kein gültiger Key aus der Konfiguration geladen werden", e);
        }

        // Runs after the environment setup above and before the state becomes INITIALIZED.
        cobolEngine.initEngine();

        setEngineState(EngineState.INITIALIZED);
    }

    /**
     * Each own configuration moves over the standard file and overwrites it. For a local ACUCobol
     * runtime it then checks that the QPRCFG environment variable names the file the runtime uses.
     * Every failed check is thrown as IOException, which initEngine only logs.
     */
    void checkAndSolveConfigurationConflict() throws IOException {
        // Eigene Konfigurationen qprmyown.cfg und sp2myown.cfg ersetzen qpr.cfg und sp2.cfg
        File qprmyown = new File(dmsBasePath, "qprmyown.cfg");
        File qprcfg = new File(dmsBasePath, DMS_QPR_CONFIG);
        if (qprmyown.exists()) {
            logger.warn("Die Datei '" + qprmyown.getAbsolutePath() + "' existiert und wird nach '" + qprcfg.getAbsolutePath() + "' umbenannt");
            if (qprcfg.exists()) {
                logger.warn("Die Datei '" + qprcfg.getAbsolutePath() + "' existiert bereits und wird überschrieben");
            }
            FileUtils.move(qprmyown, qprcfg);
        }
        File sp2myown = new File(dmsBasePath, "sp2myown.cfg");
        File sp2cfg = new File(dmsBasePath, DMS_SP2_CONFIG);
        if (sp2myown.exists()) {
            logger.warn("Die Datei '" + sp2myown.getAbsolutePath() + "' existiert und wird nach '" + sp2cfg.getAbsolutePath() + "' umbenannt");
            if (sp2cfg.exists()) {
                logger.warn("Die Datei '" + sp2cfg.getAbsolutePath() + "' existiert bereits und wird überschrieben");
            }
            FileUtils.move(sp2myown, sp2cfg);
        }

        if (cobolEngine.getRuntime() instanceof LocalACUCobolRuntime) {
            String envPathString = System.getenv("QPRCFG");
            if (envPathString == null) {
                throw new IOException("Die Umgebungsvariable QPRCFG ist nicht definiert");
            }

            Path envQPRCFG = Paths.get(envPathString);
            Path qprcfg1 = ((LocalACUCobolRuntime) cobolEngine.getRuntime()).getQPRCFGPath();
            if (!Files.exists(envQPRCFG)) {
                throw new IOException("Die Umgebungsvariable QPRCFG verweist auf eine nicht existierende Datei: " + envPathString);
            }
            // Files.isSameFile compares the real files, so different spellings of one path still
            // match. It throws NoSuchFileException when the paths differ and the runtime's file
            // does not exist.
            if (!Files.isSameFile(qprcfg1, envQPRCFG)) {
                throw new IOException(
                        "Die Umgebungsvariable QPRCFG verweist auf die falsche Datei. IST: " + envQPRCFG.toAbsolutePath().toString() + ", SOLL: "
                                + qprcfg1.toAbsolutePath().toString());
            }
        }
    }

    /**
     * Repairs CBLCONFI, checks sp2.cfg again, registers the generic message receiver under "dms"
     * and only then starts the COBOL engine, so the runtime starts with the corrected
     * configuration. Errors in the CBLCONFI repair are logged and startup continues.
     */
    @Override
    public void startEngine() throws EngineException, StateException {
        setEngineState(EngineState.STARTING);

        File cobolConfig = new File(dmsBasePath, DMS_COBOL_CONFIG);
        if (cobolConfig.exists()) {

            BufferedReader in = null;
            BufferedWriter out = null;
            try {
                in = new BufferedReader(new FileReader(cobolConfig));

                String line = null;
                boolean rebuildConfig = false;
                while ((line = in.readLine()) != null) {
                    // Example: "CALL_HASH_SIZE=0", "CALL_HASH_SIZE 0" and "CALL_HASH_SIZE = \"0\""
                    // match the whole-line pattern, while "CALL_HASH_SIZE=100" does not. The first
                    // match ends the scan.
                    if (line.startsWith("CALL_HASH_SIZE") && line.matches("CALL_HASH_SIZE *=?['\" ]*0['\" ]*")) {
                        logger.warn("Nicht kompatible Einstellung in " + cobolConfig.getAbsolutePath() + " gefunden: CALL_HASH_SIZE=0");
                        // die Konfiguration wird ohne diese Zeile neu aufgebaut
                        rebuildConfig = true;
                        break;
                    }
                }
                in.close();

                // The rewrite drops every line starting with CALL_HASH_SIZE, not only the
                // zero-valued one. It writes CBLCONFI.tmp with the platform default charset and
                // line separator, then replaces the original by delete and rename, falling back to
                // FileUtils.move if the rename fails.
                if (rebuildConfig) {
                    logger.warn("Entferne CALL_HASH_SIZE aus " + cobolConfig.getAbsolutePath());

                    File configTmp = new File(dmsBasePath, DMS_COBOL_CONFIG + ".tmp");

                    in = new BufferedReader(new FileReader(cobolConfig));
                    out = new BufferedWriter(new FileWriter(configTmp));

                    while ((line = in.readLine()) != null) {
                        if (!line.startsWith("CALL_HASH_SIZE")) {
                            out.write(line);
                            out.newLine();
                        }
                    }
                    in.close();
                    out.close();

                    // If the original cannot be deleted, it stays unchanged and CBLCONFI.tmp is
                    // left in the base directory.
                    if (!cobolConfig.delete()) {
                        logger.error("Der Neuaufbau von CBLCONFI schlug fehl: Die Datei ist nicht beschreibbar");
                    } else {
                        if (!configTmp.renameTo(cobolConfig)) {
                            logger.error(
                                    "Die Datei " + configTmp.getAbsolutePath() + " konnte nicht nach " + cobolConfig.getAbsolutePath()
                                            + " umbenannt werden. Verusche die Datei zu verschieben");
                            FileUtils.move(configTmp, cobolConfig);
                        }
                    }
                }
            } catch (FileNotFoundException e) {
                logger.error("Fehler beim Prüfen auf CALL_HASH_SIZE in der CBLCONFI: " + e.getLocalizedMessage(), e);
            } catch (IOException e) {
                logger.error("Fehler beim Prüfen auf CALL_HASH_SIZE in der CBLCONFI: " + e.getLocalizedMessage(), e);
            } finally {
                // Closes the streams again for the error paths; closing a stream that is already
                // closed has no effect.
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
        }

        checkSP2Configuration();

        serverContext.getGenericMessageReceiverContext().setGenericServerMessageReceiver("dms", genericMessageReceiver);
        cobolEngine.startEngine();
        setEngineState(EngineState.STARTED);
    }

    /**
     * Called from startEngine and from the update listener in the constructor. Read and write
     * errors are logged and never thrown, so neither caller fails because of sp2.cfg.
     */
    void checkSP2Configuration() {
        File sp2Config = new File(dmsBasePath, DMS_SP2_CONFIG);
        if (sp2Config.exists()) {
            final Version _7_30 = new Version(7, 30, 0);
            // The file is left as it is when the DAO reports customer number 10265 and the DMS
            // version is below 7.30. Without a DAO (outside ACUCobol) this exception never
            // applies.
            if (dmsdao != null && 10265 == dmsdao.getDmsKdnr() && _7_30.compareTo(currentVersion) > 0) {
                logger.warn(String.format("Die Datei %s wird nicht angepasst/korrigiert", sp2Config.getName()));
                return;
            }

            String content = null;
            boolean modified = false;
            try {
                content = Utils.readFileContentAsString(sp2Config);
            } catch (IOException e) {
                logger.error("Fehler beim Auslesen der Datei sp2.cfg zur Prüfung der Konfiguration");
                return;
            }

            // Ab Version 7.26 werden die Variablen SP2OWD, SP2OHT und SP2OAR entfernt
            final Version _7_26 = new Version(7, 26, 0);
            // compareTo <= 0 means the current version is at least 7.26. Example: 7.25 leaves the
            // file untouched, while 7.26.1 with SP2OWD present has it removed.
            if (_7_26.compareTo(currentVersion) <= 0 && (content.contains("SP2OWD") || content.contains("SP2OHT") || content.contains("SP2OAR"))) {
                logger.warn(String.format(
                        "Die SP2 Konfiguration '%s' enthält Inhalte für dynamische Panels. Erzeuge eine neue %s ohne die Parameter SP2OWD, SP2OHT und SP2OAR",
                        sp2Config.getAbsoluteFile(), sp2Config.getName()));

                // Each pattern removes the text from the name to the end of its line, together
                // with one LF or CRLF. A name with nothing after it on its line is not matched,
                // because [^\r\n]+ needs at least one character, and text before the name on that
                // line stays.
                content = content.replaceAll("SP2OWD[^\\r\\n]+\\r?\\n?", "");
                content = content.replaceAll("SP2OHT[^\\r\\n]+\\r?\\n?", "");
                content = content.replaceAll("SP2OAR[^\\r\\n]+\\r?\\n?", "");

                modified = true;
            }

            if (modified) {
                try {
                    // Written only when something was removed, using the platform default charset.
                    Utils.writeStringToFile(sp2Config, content, Charset.defaultCharset());
                } catch (IOException e) {
                    logger.error("Datei " + sp2Config.getAbsolutePath() + " konnte nach einer Änderung nicht neu geschrieben werden", e);
                }
            }
        } else {
            logger.error("Datei " + sp2Config.getAbsolutePath() + " existiert nicht und kann nicht zur Prüfung der Konfiguration ausgelesen werden");
        }
    }

    /**
     * The timer sync 10 seconds after start is a one-off and does not force a refresh. Its
     * failures are only logged and leave the previous cache in place.
     */
    @Override
    public void startEngineDelayed() throws EngineException, StateException {
        if (companyJointlyDataConfigurationListeners.size() == 1) {
            // Erste Synchronisation nur, wenn genau ein Listener registriert ist
            Utils.getGlobalTimer().schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        getCompanyJointlyDataConfiguration(false);
                    } catch (CompanyJointlyDataException e) {
                        logger.error("Fehler bei der Synchronisation der Firmendaten", e);
                    }
                }
            }, 10000); // um 10 Sekunden verzögert
        }

        // Registered in every case. force=true bypasses the 23-hour cache, so the stored
        // configuration and listener notifications are refreshed at least daily.
        serverContext.getCronEngine().addStaticQuarzJob(new StaticJob() {
            @Override
            public void execute(StaticJobExecutionContext context) throws JobExecutionException {
                try {
                    getCompanyJointlyDataConfiguration(true);
                } catch (CompanyJointlyDataException e) {
                    logger.error("Fehler bei der Synchronisation der Firmendaten", e);
                }
            }
        }, StaticCronTaskIntervall.DAILY);
    }

    public GenericDMSMessageReceiver getGenericMessageReceiver() {
        return genericMessageReceiver;
    }

    /**
     * Meaningful only after initEngine; before that the getters return false and null.
     */
    public boolean isOverrideKeyEnabled() {
        return overrideKeyEnabled;
    }

    public String getOverrideKdnr() {
        return overrideKdnr;
    }

    public String getOverrideKey() {
        return overrideKey;
    }

    /**
     * Needs an existing directory and write permission as reported by File.canWrite. A writable
     * regular file fails, and so does a read-only directory.
     */
    private static boolean checkDirectory(File dir) {
        if (dir.isDirectory() && dir.canWrite()) {
            return true;
        }
        return false;
    }

    public File getDmsBasePath() {
        return dmsBasePath;
    }

    /**
     * Requires checkDMSPaths to have set the base path; the other Path getters depend on the same
     * field being set.
     */
    public Path getBasePath() {
        return dmsBasePath.toPath();
    }

    /**
     * Company 0 maps to the directory X and any other number to its decimal string. Example:
     * company 3 gives <base>/transfer/interfaces/3.
     */
    public Path getTransferInterfacesPath() {
        return getTransferInterfacesPath((short) 0);
    }

    public Path getTransferDataPath() {
        return getTransferDataPath((short) 0);
    }

    /**
     * The int overloads narrow to short, so numbers outside the short range wrap; for example,
     * 65539 becomes 3.
     */
    public Path getTransferInterfacesPath(int firma) {
        return getTransferInterfacesPath((short) firma);
    }

    public Path getTransferDataPath(int firma) {
        return getTransferDataPath((short) firma);
    }

    public Path getTransferInterfacesPath(short firma) {
        Path interfaces = getBasePath().resolve("transfer").resolve("interfaces");
        if (firma == 0) {
            interfaces = interfaces.resolve("X");
        } else {
            interfaces = interfaces.resolve("" + firma);
        }
        return interfaces;
    }

    public Path getTransferDataPath(short firma) {
        Path interfaces = getBasePath().resolve("transfer").resolve("data");
        if (firma == 0) {
            interfaces = interfaces.resolve("X");
        } else {
            interfaces = interfaces.resolve("" + firma);
        }
        return interfaces;
    }

    public File getDmsTmpPath() {
        return dmsTmpPath;
    }

    public Path getTmpPath() {
        return dmsTmpPath.toPath();
    }

    /**
     * Throws only under ACUCobol. With no environment type set, it returns the field, which is
     * then null.
     */
    public File getDmsBinPath() {
        if (environmentType == CobolEnvironmentType.ACUCobol) {
            throw new DMSRuntimeException("Unter ACUCobol gibt es keinen Bin-Pfad!");
        }
        return dmsBinPath;
    }

    public File getDmsLibPath() {
        if (environmentType == CobolEnvironmentType.ACUCobol) {
            throw new DMSRuntimeException("Unter ACUCobol gibt es keinen Lib-Pfad!");
        }
        return dmsLibPath;
    }

    public File getPDFSpoolPath() {
        return pdfSpoolPath;
    }

    ServerContext getServerContext() {
        return serverContext;
    }

    public File getDmsDokumentPath() {
        return dmsDokumentPath;
    }

    public Path getDokumentPath() {
        return dmsDokumentPath.toPath();
    }

    /**
     * Throws only under ISCobol. Under ACUCobol it returns null when the daten directory failed
     * the check.
     */
    public File getDmsDatenPath() throws DMSRuntimeException {
        if (environmentType == CobolEnvironmentType.ISCobol) {
            throw new DMSRuntimeException("Unter ISCobol gibt es keinen Datenpfad!");
        }
        return dmsDatenPath;
    }

    public Path getDatenPath() throws DMSRuntimeException {
        if (environmentType == CobolEnvironmentType.ISCobol) {
            throw new DMSRuntimeException("Unter ISCobol gibt es keinen Datenpfad!");
        }
        return dmsDatenPath.toPath();
    }

    public File getDmsConfigPath() {
        return dmsConfigPath;
    }

    public Version getDmsVersion() {
        return currentVersion;
    }

    /**
     * Reads the DMSClient-Version main attribute from setup/client/DMSClientInstaller.jar. A
     * missing jar gives FileNotFoundException and a missing attribute gives IOException; the jar
     * is closed in the finally block whenever it was opened.
     */
    public Version getClientVersion() throws IOException {
        File dmsClientInstaller = new File(dmsBasePath, "setup" + File.separatorChar + "client" + File.separatorChar + "DMSClientInstaller.jar");

        if (dmsClientInstaller.exists()) {
            JarFile installerJar = null;
            try {
                installerJar = new JarFile(dmsClientInstaller);
                Manifest manifest = installerJar.getManifest();

                Attributes attr = manifest.getMainAttributes();
                Attributes.Name dmsClientAttribute = new Attributes.Name("DMSClient-Version");
                Object dmsClientVersionAttribute = attr.get(dmsClientAttribute);
                if (dmsClientVersionAttribute == null) {
                    throw new IOException("Das Attribut DMSClient-Version wurde nicht im Manifest des Installers gefunden!");
                } else {
                    return Version.parseString(dmsClientVersionAttribute.toString());
                }
            } finally {
                if (installerJar != null) {
                    try {
                        installerJar.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        throw new FileNotFoundException("Der DMSClientInstaller wurde nicht gefunden: " + dmsClientInstaller.getAbsolutePath() + " does not exists");
    }

    /**
     * Writes the six ints in the layout checkDMSPaths reads and copies the file into the data
     * directory. Only then are both cached versions replaced with copies of the argument, so an
     * I/O failure leaves them unchanged.
     */
    public void setDmsVersion(Version dmsVersion) throws IOException {
        File versionFile = new File(dmsBasePath, VERSION_FILE);
        DataOutputStream out = new DataOutputStream(new FileOutputStream(versionFile));
        out.writeInt(dmsVersion.getMajor());
        out.writeInt(dmsVersion.getMinor());
        out.writeInt(dmsVersion.getRevision());
        out.writeInt(dmsVersion.getPhaseInt());
        out.writeInt(dmsVersion.getPhaselevel());
        out.writeInt(dmsVersion.getBuild());
        out.close();

        File versionDatenFile = new File(dmsDatenPath, VERSION_FILE);
        FileUtils.copy(versionFile, versionDatenFile);

        currentVersion = new Version(dmsVersion);
        currentDataVersion = new Version(dmsVersion);
    }

    public boolean isDmsPathValid() {
        return dmsPathValid;
    }

    /**
     * Uses the cached company map. While the DMS has not answered, the map is empty and every
     * number returns false.
     */
    public boolean isFirmaExistent(int firma) {
        return getFirmenHash().containsKey(firma);
    }

    /**
     * True only while this engine owns a lock file that still exists. A .lock file created by
     * another process is not reported here; requestDMSLock detects that case instead.
     */
    public synchronized boolean isLocked() {
        return dmsLock != null && dmsLock.exists();
    }

    /**
     * Needs the DAO that the constructor creates only under ACUCobol. A non-null answer is wrapped
     * unmodifiable and kept for the lifetime of the engine.
     */
    public List<Firma> getFirmen() {
        if (firmen == null) {
            List<Firma> firmen = dmsdao.getFirmen();
            if (firmen == null) {
                // Keine Antwort des DMS: leer liefern und beim nächsten Aufruf erneut fragen
                return Collections.emptyList();
            }
            this.firmen = Collections.unmodifiableList(firmen);
        }
        return firmen;
    }

    /**
     * Keyed by company number. If two Firma objects share a number, the later one in the list
     * replaces the earlier one.
     */
    public Map<Integer, Firma> getFirmenHash() {
        if (firmenHash == null) {
            List<Firma> firmen = getFirmen();
            Map<Integer, Firma> firmenHash = new HashMap<Integer, Firma>();

            for (Firma firma : firmen) {
                firmenHash.put(firma.getFirmenNr(), firma);
            }
            if (this.firmen == null) {
                // Firmenliste (noch) nicht geladen: nicht zwischenspeichern
                return firmenHash;
            }
            this.firmenHash = Collections.unmodifiableMap(firmenHash);
        }
        return firmenHash;
    }

    /**
     * Checks that a .pan file is not held by anything by renaming it to <name>.lock and straight
     * back. An existing .lock or an unwritable file gives 1410, a failed first rename 1414, and a
     * failed rename back 1410. On success the file ends up under its original name.
     */
    private void tryRenamePANFile(File pan) throws LockException {
        // Ist bereits ein Lock vorhanden?
        File pan_lock = new File(pan.getParentFile(), pan.getName() + ".lock");
        if (pan_lock.exists()) {
            throw new LockException(1410, "Eine Datei " + pan_lock.getName() + " existiert. Der DMS-Pfad konnte nicht gelockt werden");
        }

        if (!pan.canWrite()) {
            // Ist die PAN verfügbar?
            throw new LockException(1410, "Der DMS-Pfad ist nicht beschreibbar und kann daher nicht gesperrt werden");
        }
        if (!pan.renameTo(pan_lock)) {
            // Prüfen ob das File verfügbar ist
            throw new LockException(1414, String.format("Unbekannte Module sperren das System! Die Datei '%s' konnte nicht nach '%s' umbenannt werden", pan.getAbsolutePath(),
                    pan_lock.getAbsolutePath()));
        }
        if (!pan_lock.renameTo(pan)) {
            // Wiederherstellen der Datei
            throw new LockException(1410, "Die " + pan_lock.getName() + " konnte aus unbekannten Gründen nicht zurück nach " + pan.getName() + " umbenannt werden!");
        }
    }

    /**
     * Returns at once if this engine already holds the lock. Otherwise it needs valid paths, then
     * claims <base>/.lock, checks the client sessions and three .pan files, and gives the lock
     * back if any of these checks fail.
     */
    public synchronized void requestDMSLock(String info) throws LockException {
        if (isLocked()) {
            // Der Lock wurde schon angefordert
            return;
        }

        logger.debug("Locken des DMS wurde angefragt");

        if (!isDmsPathValid()) {
            throw new LockException(1410, "Der DMS-Pfad ist nicht gültig und kann daher nicht gesperrt werden");
        }

        try {
            File lockFile = new File(dmsBasePath, ".lock");
            // createNewFile is atomic, so only one process can create the file. If it already
            // exists, up to 1024 characters are read as the reason the other holder wrote.
            if (!lockFile.createNewFile()) {
                // Lock file existiert schon
                char cbuf[] = new char[1024];
                FileReader in = new FileReader(lockFile);
                int length = in.read(cbuf);
                in.close();
                String lockReason = length > 0 ? new String(cbuf, 0, length) : "";
                // Example: a lock file starting with "Update" gives 1413, because the text is
                // lower-cased before the prefix check; any unrecognised reason gives 1410.
                if (lockReason != null && lockReason.toLowerCase().startsWith("nachtroutine")) {
                    throw new LockException(1412, "Die Nachtroutine ist noch aktiv. Der Lock wurde abgewiesen");
                }
                if (lockReason != null && lockReason.toLowerCase().startsWith("update")) {
                    throw new LockException(1413, "Eine Updateroutine läuft. Der Lock wurde abgewiesen");
                }
                throw new LockException(1410, "Der DMS-Pfad wurde bereits gelockt: " + lockReason + ". Der Lock wurde abgewiesen");
            }
            // Set before the session and .pan checks so that releaseDMSLock in the catch below
            // finds the file and deletes it.
            dmsLock = lockFile;
            FileWriter out = new FileWriter(dmsLock);
            out.write(info);
            out.flush();
            out.close();
        } catch (IOException e) {
            throw new LockException(1410, "Fehler beim locken des DMS-Pfads. Die Lock-Datei konnte nicht erstellt werden", e);
        }

        try {
            for (ClientSession clientSession : serverContext.getClientEngine().getClientSessions()) {
                List<LoginSession> loginSession = clientSession.getLoginSessions();
                // Erlaubt sind nur ClientSessions ohne Login oder mit genau einer Anwendung der ID 20
                if (clientSession.getLoginSessions().size() != 0) {
                    // Example: a session with one login running two applications, or one
                    // application whose ID is not 20, is rejected with 1411.
                    if (clientSession.getLoginSessions().size() != 1 || loginSession.get(0).getApplicationSessions().size() != 1
                            || ((ApplicationSession) loginSession.get(0).getApplicationSessions().get(0)).getApplicationId() != 20) {
                        throw new LockException(1411, "Es sind noch Benutzer angemeldet");
                    }
                }
            }

            // Checked in the order r6, f6, kfzadmi; the first failure stops the checks and leads
            // to the release below.
            File r6Pan = new File(dmsBasePath, "pan" + File.separatorChar + "r6.pan");
            File f6Pan = new File(dmsBasePath, "pan" + File.separatorChar + "f6.pan");
            File adminPan = new File(dmsBasePath, "pan" + File.separatorChar + "kfzadmi.pan");

            tryRenamePANFile(r6Pan);
            tryRenamePANFile(f6Pan);
            tryRenamePANFile(adminPan);

            logger.debug("DMS wurde gelockt");

        } catch (LockException e) {
            // Deletes the lock file this call just created before rethrowing, so a refused request
            // leaves no .lock behind.
            logger.debug("Lock konnte nicht bezogen werden: " + e.getLocalizedMessage());
            releaseDMSLock();
            throw e;
        }
    }

    /**
     * Deletes the file only when this engine created it and it still exists. The delete result is
     * not checked, and dmsLock is cleared anyway.
     */
    public synchronized void releaseDMSLock() {
        if (!isLocked()) {
            // Der Lock wurde nie bezogen
            return;
        }

        logger.debug("Lösen des Locks wurde angefragt");

        if (dmsLock != null) {
            dmsLock.delete();
            // Freigeben
            dmsLock = null;
        }

        logger.debug("Lock wurde gelöst");
    }

    /**
     * Uses the cached configuration when it is fresh. Returns null for a company that was not part
     * of the last sync.
     */
    public CompanyJointlyData getCompanyJointlyDataForCompany(int company) throws CompanyJointlyDataException {
        Map<Integer, CompanyJointlyData> data = getCompanyJointlyDataConfiguration(false);
        return data.get(company);
    }

    /**
     * Liefert eine Liste an Drittfirmen, welche die gleichen Daten wie die übergebene Firma verwenden.
     * 
     * @param company Firmennummer
     * @return Liste der Firmen welche die gleichen Daten verwenden
     * @throws CompanyJointlyDataException
     */
    public Set<Integer> getCompaniesUsingDataFromCompany(int company) throws CompanyJointlyDataException {
        // Ignores the data type: every company whose master number equals the argument is
        // included, whatever data it shares.
        Map<Integer, CompanyJointlyData> data = getCompanyJointlyDataConfiguration(false);
        Set<Integer> list = new HashSet<Integer>();
        for (CompanyJointlyData companyJointlyData : data.values()) {
            if (companyJointlyData.getMasterDataCompanyNumber() == company) {
                list.add(companyJointlyData.getCompanyNumber());
            }
        }
        return list;
    }

    /**
     * Liefert eine Liste an Drittfirmen, welche die gleichen Daten wie die übergebene Firma verwenden.
     * 
     * @param company Firmennummer
     * @return Liste der Firmen welche die gleichen Daten verwenden
     * @throws CompanyJointlyDataException
     */
    public Set<Short> getCompaniesUsingDataFromCompany(short company, DataType dataType) throws CompanyJointlyDataException {
        // Only companies marked as slave for the given data type are included, and their numbers
        // are narrowed to short.
        Map<Integer, CompanyJointlyData> data = getCompanyJointlyDataConfiguration(false);
        Set<Short> list = new HashSet<Short>();
        for (CompanyJointlyData companyJointlyData : data.values()) {
            if (companyJointlyData.getMasterDataCompanyNumber() == company && companyJointlyData.isSlaveData(dataType)) {
                list.add((short) companyJointlyData.getCompanyNumber());
            }
        }
        return list;
    }

    /**
     * Liefert eine Liste an Firmen, die für einen bestimmten Datentyp die gleichen Daten benutzen
     */
    public Set<Integer> getCompaniesUsingSameDataAs(int company, DataType dataType) throws CompanyJointlyDataException {
        // A slave for the data type recurses to its master; otherwise the result is the company
        // plus its direct slaves for that type. Example: 2 and 3 take their data from 1, so asking
        // for 3 goes to 1 and returns {1, 2, 3}. The company must be present in the last sync,
        // because data.get returns null otherwise.
        Set<Integer> list = new HashSet<Integer>();
        Map<Integer, CompanyJointlyData> data = getCompanyJointlyDataConfiguration(false);
        CompanyJointlyData companyJointlyData = data.get(company);
        if (companyJointlyData.isSlaveData(dataType)) {
            list.addAll(getCompaniesUsingSameDataAs(companyJointlyData.getMasterDataCompanyNumber(), dataType));
        } else {
            list.add(company);
            for (CompanyJointlyData subData : data.values()) {
                if (subData.getCompanyNumber() != company) {
                    if (subData.getMasterDataCompanyNumber() == company && subData.isSlaveData(dataType)) {
                        list.add(subData.getCompanyNumber());
                    }
                }
            }
        }
        return list;
    }

    /**
     * Synchronized on the engine and, while syncing, also holds the shared lock from LockContext.
     * Without force, the cache is kept while fewer than 24 full hours have passed, since
     * HOURS.between truncates. Example: a sync 23 h 59 min ago counts as 23 and is reused, while
     * one 24 h ago triggers a new sync.
     */
    private synchronized Map<Integer, CompanyJointlyData> getCompanyJointlyDataConfiguration(boolean force) throws CompanyJointlyDataException {
        if (_companyJointlyData != null && !force && ChronoUnit.HOURS.between(_companyJointlyDataLastSynchronisation, LocalDateTime.now()) <= 23) {
            logger.trace("Ignoriere den Call, da die letzte Synchronisation keine 23h her ist");
        } else {
            Lock lock = LockContext.getSharedLock();
            try {
                lock.lock();

                Map<Integer, CompanyJointlyData> companyJointlyData = new HashMap<>();

                // Firmen Konfiguration aus der Datenbank lesen
                String data = serverContext.getDatabaseEngine().getDatabaseConfig().getString(PARAM_SETTINGS);
                JSONObject previousConfig = null;
                JSONObject newConfig = new JSONObject();
                // Before the first sync there is no stored configuration, so every company's
                // previous settings are parsed from null.
                if (data != null) {
                    previousConfig = new JSONObject(data);
                } else {
                    previousConfig = new JSONObject();
                }

                // An empty company list stores an empty JSON object, notifies no one and caches an
                // empty map.
                List<Firma> firmen = getFirmen();
                try {
                    for (Firma firma : firmen) {
                        GenericRequest request = new GenericRequest("Grundeinstellung::Firma", "getGemeinsameDaten");
                        request.put("firma", firma.getFirmenNr());
                        GenericResponse response = cobolEngine.genericRequest(request);
                        JSONObject responseData = response.getResponse();
                        // Only the first character of andereAdressDateiName is read as the
                        // referenced company, so only single-digit numbers are possible. In this
                        // branch only verweisAufFirma and gemeinsameAdre are stored, not the
                        // per-type flags.
                        if (!responseData.isNull("andereAdressDateiName")) {
                            // Gemeinsame ADRE gefunden; das erste Zeichen ist die Nummer der verwiesenen Firma
                            int verweisAufFirma = Integer.parseInt(responseData.getString("andereAdressDateiName").substring(0, 1));

                            // configuration
                            JSONObject firmaConfig = new JSONObject();
                            newConfig.put("" + firma.getFirmenNr(), firmaConfig);

                            firmaConfig.put("verweisAufFirma", verweisAufFirma);

                            firmaConfig.put("gemeinsameAdre", true);

                        } else {
                            // verweisAufFirma 0 means the company shares nothing and is stored as
                            // JSON null. Any other value stores the referenced company and the
                            // boolean of each key in dataTypes.
                            if (responseData.getInt("verweisAufFirma") == 0) {

                                newConfig.put("" + firma.getFirmenNr(), JSONObject.NULL);

                            } else {

                                JSONObject firmaConfig = new JSONObject();
                                newConfig.put("" + firma.getFirmenNr(), firmaConfig);

                                firmaConfig.put("verweisAufFirma", responseData.getInt("verweisAufFirma"));

                                for (String dataType : dataTypes) {
                                    firmaConfig.put(dataType, responseData.getBoolean(dataType));
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    throw new CompanyJointlyDataException("Datenfehler", e);
                } catch (CobolRuntimeException e) {
                    throw new CompanyJointlyDataException("Fehler während der Kommunikation mit dem DMS", e);
                } catch (GenericException e) {
                    throw new CompanyJointlyDataException("Fehler bei der Abfrage der Daten", e);
                }

                // neue Konfiguration in die Datenbank schreiben
                serverContext.getDatabaseEngine().getDatabaseConfig().setString(PARAM_SETTINGS, newConfig.toString());

                // Änderungen auf jeden Fall in unsere Resultatsliste übernehmen
                // Und wenn: ggf. Listener informieren
                for (Firma firma : firmen) {
                    JSONObject previousCompanySettings = null;
                    JSONObject newCompanySettings = null;
                    if (!previousConfig.isNull("" + firma.getFirmenNr())) {
                        previousCompanySettings = previousConfig.getJSONObject("" + firma.getFirmenNr());
                    }
                    if (!newConfig.isNull("" + firma.getFirmenNr())) {
                        newCompanySettings = newConfig.getJSONObject("" + firma.getFirmenNr());
                    }

                    CompanyJointlyData previousSettings = CompanyJointlyData.parseConfig(firma.getFirmenNr(), previousCompanySettings);
                    CompanyJointlyData newSettings = CompanyJointlyData.parseConfig(firma.getFirmenNr(), newCompanySettings);

                    companyJointlyData.put(firma.getFirmenNr(), newSettings);

                    if (!newSettings.equals(previousSettings)) {
                        fireCompanyJointlyDataConfigurationChanged(firma.getFirmenNr(), previousSettings, newSettings);
                    }
                }

                // Timestamp and cache are updated together, and only after every company was
                // processed and stored.
                _companyJointlyDataLastSynchronisation = LocalDateTime.now();
                this._companyJointlyData = companyJointlyData;
            } finally {
                lock.unlock();
            }
        }
        return _companyJointlyData;
    }

    /**
     * Calls the listeners in registration order on the syncing thread, while the shared lock and
     * the engine monitor are still held.
     */
    private void fireCompanyJointlyDataConfigurationChanged(int company, CompanyJointlyData previousSettings, CompanyJointlyData newSettings) {
        for (CompanyJointlyDataConfigurationListener listener : companyJointlyDataConfigurationListeners) {
            listener.companyJointlyDataConfigurationChanged(company, previousSettings, newSettings);
        }
    }
}
