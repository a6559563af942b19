/*
 * Hands PSA parts master and delta files from the PSABox Soft, per company and per brand (Citroen,
 * Peugeot), to the DMS import directory, and archives a copy of each file in the service's
 * database file server. start() and configChange() both go through applyConfiguration(), which
 * first removes every receiver registered earlier and then registers this object again for the
 * companies whose configuration enables master data exchange. The list of activated companies is
 * the state shared between applyConfiguration() and disableAll(), and both are synchronized on
 * this object. A received master file replaces any pending delta and target file, while a received
 * delta file is appended to the existing target file by way of a ".tmp" sibling.
 */
package de.pridanex.core.service.manufacturer.psa.masterdata;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.utils.LoggerUtils;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEntry.Result;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.DynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.psa.PSABoxSoftFileReceiver;
import de.pridanex.core.service.manufacturer.psa.PSAService;
import de.pridanex.core.utils.Utils;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.kfz3000plus.shared.db.file.DatabaseFileException;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.db.file.metadata.Metadata;
import de.kfz3000plus.shared.service.manufacturer.psa.ConfigurationParameter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Hilfsklasse für den Masterdaten-Austausch mit PSA.
 */
public class MasterDataContext implements DynamicSubService, ConfigurationParameter, PSABoxSoftFileReceiver {

    private static Logger logger = Logger.getLogger(MasterDataContext.class);

    /**
     * The two file-type keys serve three purposes: the registration key with the PSA service, the
     * case labels in receiveFile(), and the name prefix used to find pending delta files.
     */
    private static final String PARTS_MASTER_DATA_FILE_TYPE = "DP0006_MULTI";
    private static final String PARTS_DELTA_DATA_FILE_TYPE = "DP0005_MULTI";

    /**
     * Instanz des Herstellerdienstes
     */
    private PSAService psaService;

    /** Firmen mit aktiviertem Stammdatenaustausch */
    private List<Integer> activatedCompanies = new ArrayList<>();

    /**
     * The service is the only source of configuration, DMS engine, receiver registry and file
     * server; no other work happens here, so start() must run before any file is received.
     */
    public MasterDataContext(PSAService psaService) {
        this.psaService = psaService;
    }

    /* (non-Javadoc)
     * @see de.pridanex.core.service.DynamicSubService#start()
     */
    @Override
    public void start() throws ServiceException {
        // applyConfiguration() resets before it registers, so calling start() again does not
        // register duplicate receivers.
        applyConfiguration();
    }

    /* (non-Javadoc)
     * @see de.pridanex.core.service.DynamicSubService#shutdown()
     */
    @Override
    public void shutdown() {
        disableAll();
    }

    /**
     * Checks each company of the DMS: turning on master data for a brand requires a non-empty
     * PSABox Soft receive path for that same brand, otherwise the entry gets an Error result with
     * a message naming the company. A disabled brand is always Ok, whatever its path.
     */
    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {

        List<Firma> firmen = psaService.getServerContext().getDmsEngine().getFirmen();
        ConfigurationChangeEntry entry = null;

        for (Firma f : firmen) {

            /* Citroen */
            entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].citroen.master-data.enabled");
            // Only the new value matters here; switching from enabled to disabled never needs a
            // path.
            if (entry.getNewValue().getBoolean()) {
                /* ist Pfad zu Box Soft eingetragen ? */
                ConfigurationChangeEntry checkPath = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.citroen.receive-path");
                if (checkPath.getNewValue().isNotEmpty()) {
                    entry.setTestResult(Result.Ok);
                }
                else {
                    entry.setTestResult(Result.Error, "Stammdatenaustausch (Citroen) in Firma " + f.getFirmenNr() + " benötigt den Pfad zur PSABox Soft dieses Herstellers");
                }
            }
            else {
                entry.setTestResult(Result.Ok);
            }

            /* Peugeot */
            entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].peugeot.master-data.enabled");
            if (entry.getNewValue().getBoolean()) {
                /* ist Pfad zu Box Soft eingetragen ? */
                ConfigurationChangeEntry checkPath = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.peugeot.receive-path");
                if (checkPath.getNewValue().isNotEmpty()) {
                    entry.setTestResult(Result.Ok);
                }
                else {
                    entry.setTestResult(Result.Error, "Stammdatenaustausch (Peugeot) in Firma " + f.getFirmenNr() + " benötigt den Pfad zur PSABox Soft dieses Herstellers");
                }
            }
            else {
                entry.setTestResult(Result.Ok);
            }
        }

        // A test run only sets the results on the entries; receivers are rebuilt only for a real
        // change.
        if (!isTest) {
            applyConfiguration();
        }
    }

    /**
     * Liest die Konfigurationsparameter ein und passt das Verhalten an.
     */
    private synchronized void applyConfiguration() {

        // Without this reset, companies disabled since the last run would keep their receivers,
        // and the list would grow with each call.
        disableAll();   // alle Einstellungen zurücksetzen

        /* Parameter einlesen und Dateiempfänger registrieren */
        for (Firma firma : psaService.getServerContext().getDmsEngine().getFirmen()) {
            int firmNr = firma.getFirmenNr();

			/* Citroen */
            if (psaService.getConfiguration().getBoolean(firmNr, "company[{company}].citroen.master-data.enabled")) {
                // A company enabled for both brands is added twice, once per brand.
                activatedCompanies.add(firmNr);

                logger.info("Stammdatenaustausch für Firma " + firmNr + " und Marke Citroen wird aktiviert");

                // The same object is registered for both file types, and receiveFile() tells them
                // apart by the fileType argument.
                psaService.addPSABoxSoftFileReceiver(firmNr, Brand.CITROEN,
                        PARTS_MASTER_DATA_FILE_TYPE, this);
                psaService.addPSABoxSoftFileReceiver(firmNr, Brand.CITROEN,
                        PARTS_DELTA_DATA_FILE_TYPE, this);
            }

			/* Peugeot */
            if (psaService.getConfiguration().getBoolean(firmNr, "company[{company}].peugeot.master-data.enabled")) {
                activatedCompanies.add(firmNr);

                logger.info("Stammdatenaustausch für Firma " + firmNr + " und Marke Peugeot wird aktiviert");

                psaService.addPSABoxSoftFileReceiver(firmNr, Brand.PEUGEOT,
                        PARTS_MASTER_DATA_FILE_TYPE, this);
                psaService.addPSABoxSoftFileReceiver(firmNr, Brand.PEUGEOT,
                        PARTS_DELTA_DATA_FILE_TYPE, this);
            }
        }
    }

    /**
     * herunter fahren von allen Diensten
     */
    private synchronized void disableAll() {
        // Nothing was registered yet, for example on the first start().
        if (activatedCompanies.size() == 0) return;

        // For each listed company, all four brand and file-type combinations are removed,
        // whichever brand was actually enabled.
        for (Integer integer : activatedCompanies) {
            logger.info("Stammdatenaustausch für Firma " + integer + " wird deaktiviert");
            psaService.removePSABoxSoftFileReceiver(integer, Brand.CITROEN, PARTS_MASTER_DATA_FILE_TYPE);
            psaService.removePSABoxSoftFileReceiver(integer, Brand.PEUGEOT, PARTS_MASTER_DATA_FILE_TYPE);
            psaService.removePSABoxSoftFileReceiver(integer, Brand.CITROEN, PARTS_DELTA_DATA_FILE_TYPE);
            psaService.removePSABoxSoftFileReceiver(integer, Brand.PEUGEOT, PARTS_DELTA_DATA_FILE_TYPE);
        }
        // Emptied so that the next applyConfiguration() starts from no registrations.
        activatedCompanies.clear();
    }

    /**
     * No preparation is needed before a batch of files; each file is handled on its own in
     * receiveFile().
     */
    @Override
    public void startReceivingFiles() {
    }

    /**
     * Moves the received file at path into <transfer interfaces path of company>/<brand in lower
     * case>/stammdaten/in under its own file name, after archiving it. An IOException from the
     * directory, cleanup or move steps is thrown to the caller.
     */
    @Override
    public void receiveFile(int company, Brand brand, String fileType, Path path) throws IOException {
        LoggerUtils.debug(logger, "[firma:{0}, Marke:{1}]. Datei {2} wird zum Einspielen im DMS geprüft", company, brand, path.getFileName().toString());

        switch (fileType) {
            // A master file is a full data set, so every older file waiting in the import
            // directory is dropped before it is placed there.
            case PARTS_MASTER_DATA_FILE_TYPE:
                LoggerUtils.info(logger, "[firma:{0}, Marke:{1}]. Eine neue Master-Teiledatei ({2}) wird bereit gestellt", company, brand, fileType);

				/* Zielzverzeichnis */
                Path dmsImportPath = psaService.getServerContext().getDmsEngine().getTransferInterfacesPath(company).resolve(brand.toString().toLowerCase())
                        .resolve("stammdaten").resolve("in");
                // createDirectories also succeeds when the directory already exists.
                try {
                    Files.createDirectories(dmsImportPath);
                } catch (IOException e) {
                    throw new IOException("Das benötigte Verzeichnis zum Bereitstellen der Datei konnte nicht erstellt werden", e);
                }

				/* evtl. Dateien aus früherem Erfassen bereinigen */
                Path targetFile = dmsImportPath.resolve(path.getFileName());
                // For a received file "X", the temporary name is "X.tmp" in the same directory, so
                // the final move is a rename inside the import directory.
                Path tempTargetFile = targetFile.resolveSibling(targetFile.getFileName().toString() + ".tmp");

				/* gibt es eine Delta-Datei ? wenn OK, dann löschen, da die Datei hinfällig ist */
                // Deltas keep their received names (DP0005_MULTI, maybe with a suffix), so each of them goes.
                try (DirectoryStream<Path> deltaTargetFiles = Files.newDirectoryStream(dmsImportPath, PARTS_DELTA_DATA_FILE_TYPE + "*")) {
                    for (Path deltaTargetFile : deltaTargetFiles) {
                        logger.warn(String.format("Die Delta-Datei '%s' existiert noch und ist mit dem Empfang dieser neuen Master-Datei obsolet. Datei wird gelöscht",
                                deltaTargetFile.toAbsolutePath().toString()));
                        // A failing delete leaves this method with an IOException before the
                        // master file is archived or moved.
                        Files.delete(deltaTargetFile);
                    }
                }

                // A ".tmp" file left over from an earlier, interrupted delivery would block the
                // move below.
                if (Files.exists(tempTargetFile)) {
                    logger.warn(String.format("Die temporäre Datei '%s' existiert bereits und wird zuvor bereinigt", tempTargetFile.toAbsolutePath().toString()));
                    Files.delete(tempTargetFile);
                }

                if (Files.exists(targetFile)) {
                    logger.debug(String.format("Die Ziel-Datei '%s' existiert bereits und wird zuvor bereinigt", targetFile.toAbsolutePath().toString()));
                    try {
                        // This fails when the DMS still holds the file, which the wrapped message
                        // points out.
                        Files.delete(targetFile);
                    } catch (IOException e) {
                        throw new IOException(String.format("Die Ziel-Datei '%s' konnte vor dem Einspielen einer neuen Datei nicht bereinigt werden. Spielt das DMS diese Datei gerade ein?",
                                targetFile.toAbsolutePath().toString()), e);
                    }
                }

                DatabaseFileServer fileServer = psaService.getServiceFileServer();
                try {
                    // Archived while the received file is still at path. Compression is enabled
                    // above 10 * 1024 * 1024 = 10,485,760 bytes, so a 12 MB file is stored
                    // compressed and an 8 MB file is not. Brand CITROEN gets interface ID0294; any
                    // other brand gets ID0364.
                    fileServer.createDatabaseFileBuilder().from(path)
                            .setName(PARTS_MASTER_DATA_FILE_TYPE)
                            .setCompanyCode(company)
                            .setMediaType("text/plain")
                            .enableCompression(Files.size(path) > (10 * 1024 * 1024))    // > 10MB
                            .withMetadata(fileServer.createMetadataBuilder()
                                    .setDirection(Metadata.Direction.Incoming)
                                    .withDescription("Teilestamm Master-Datei. Hersteller " + brand)
                                    .setInterface(brand == Brand.CITROEN ? Interface.ID0294 : Interface.ID0364)
                                    .setBrand(brand)
                                    .isTraceFile()
                                    .build())
                            .build();
                } catch (DatabaseFileException e) {
                    // A failed archive is only logged; the file is still delivered to the DMS.
                    logger.error("Datei konnte nicht in der Datenbank archiviert werden", e);
                }

                try {
                    logger.debug(String.format("Datei '%s' wird nach '%s' verschoben", path.toAbsolutePath().toString(), tempTargetFile.toAbsolutePath().toString()));
                    // The file is first moved under the temporary name and only then renamed, so
                    // it appears under its final name once it is completely in the import
                    // directory.
                    Files.move(path, tempTargetFile);

                    logger.debug(String.format("Verschiebevorgang erfolgreich abgeschlossen. Datei wird nach '%s' umbenannt",
                            targetFile.toString()));
                    Files.move(tempTargetFile, targetFile);
                } catch (IOException e) {
                    LoggerUtils.error(logger, e, "[firma:{0}, Marke:{1}]. Datei {2} konnte nicht erfolgreich verschoben werden", company, brand, path.toAbsolutePath().toString());
                    // Logged with company and brand, then thrown on, so the caller sees that
                    // delivery failed.
                    throw e;
                }
                break;

            // A delta file is added to deltas still waiting in the import directory, instead of
            // replacing them.
            case PARTS_DELTA_DATA_FILE_TYPE:
                LoggerUtils.info(logger, "[firma:{0}, Marke:{1}]. Eine neue Delta-Teiledatei ({2}) wird bereit gestellt", company, brand, fileType);

				/* Zielzverzeichnis */
                dmsImportPath = psaService.getServerContext().getDmsEngine().getTransferInterfacesPath(company).resolve(brand.toString().toLowerCase())
                        .resolve("stammdaten").resolve("in");
                try {
                    Files.createDirectories(dmsImportPath);
                } catch (IOException e) {
                    throw new IOException("Das benötigte Verzeichnis zum Bereitstellen der Datei konnte nicht erstellt werden", e);
                }

				/* evtl. Dateien aus früherem Erfassen bereinigen */
                targetFile = dmsImportPath.resolve(path.getFileName());
                // dmsImportPath, targetFile, tempTargetFile and fileServer are the variables
                // declared in the master case; all cases share one switch block scope, and each is
                // assigned here before use.
                tempTargetFile = targetFile.resolveSibling(targetFile.getFileName().toString() + ".tmp");

                // The stale ".tmp" is deleted first, so the later Files.exists(tempTargetFile) is
                // true only when a previous target was moved there below.
                if (Files.exists(tempTargetFile)) {
                    logger.warn(String.format("Die temporäre Datei '%s' existiert bereits und wird zuvor bereinigt", tempTargetFile.toAbsolutePath().toString()));
                    Files.delete(tempTargetFile);
                }

				/* vorhandene Ziel-Datei wird als temporäre Datei weitergeführt und ergänzt */
                if (Files.exists(targetFile)) {
                    logger.debug(String.format("Die Ziel-Datei '%s' existiert bereits und wird nach '%s' verschoben um die neuen Inhalte an diese datei anzuhängen",
                            targetFile.toAbsolutePath().toString(), tempTargetFile.toAbsolutePath().toString()));
                    try {
                        // The pending target becomes the ".tmp" file that the new content is
                        // appended to; if the DMS holds it open, the move fails and nothing else
                        // has been changed.
                        Files.move(targetFile, tempTargetFile);
                    } catch (IOException e) {
                        throw new IOException(String.format("Die Datei '%s' konnte vor dem Ergänzen mit neuen Inhalten nicht nach '%s' umbenannt werden. Spielt das DMS diese Datei gerade ein?",
                                targetFile.toAbsolutePath().toString(), tempTargetFile.toAbsolutePath().toString()), e);
                    }
                }

                fileServer = psaService.getServiceFileServer();
                try {
                    // Only the newly received delta is archived, not the merged file.
                    fileServer.createDatabaseFileBuilder().from(path)
                            .setName(PARTS_DELTA_DATA_FILE_TYPE)
                            .setCompanyCode(company)
                            .setMediaType("text/plain")
                            .enableCompression(Files.size(path) > (10 * 1024 * 1024))    // > 10MB
                            .withMetadata(fileServer.createMetadataBuilder()
                                    .setDirection(Metadata.Direction.Incoming)
                                    .withDescription("Teilestamm Delta-Datei. Hersteller " + brand)
                                    .setInterface(brand == Brand.CITROEN ? Interface.ID0294 : Interface.ID0364)
                                    .setBrand(brand)
                                    .isTraceFile()
                                    .build())
                            .build();
                } catch (DatabaseFileException e) {
                    logger.error("Datei konnte nicht in der Datenbank archiviert werden", e);
                }

                try {
                    // Example: target holds delta A, B arrives; A is now in "X.tmp", B is appended
                    // to it, and the rename below gives "X" with A followed by B.
                    if (Files.exists(tempTargetFile)) {
                        logger.debug(String.format("Datei '%s' wird um weitere Inhalte ergänzt", tempTargetFile.toAbsolutePath().toString()));
						/* neue Inhalte anhängen, danach die empfangene Datei löschen */
                        try (BufferedOutputStream out = new BufferedOutputStream(
                                Files.newOutputStream(tempTargetFile, StandardOpenOption.APPEND));
                             InputStream in = Files.newInputStream(path, StandardOpenOption.READ)) {
                            // Both streams are closed by the try-with-resources before the
                            // received file is deleted and the temporary file renamed.
                            Utils.copyStream(in, out);
                        }

                        // The received file is deleted only after the copy has finished without an
                        // exception.
                        Files.delete(path);
                    }
                    else {
                        logger.debug(String.format("Datei '%s' wird nach '%s' verschoben", path.toAbsolutePath().toString(), tempTargetFile.toAbsolutePath().toString()));
                        // No earlier delta is pending, so the received file itself becomes the
                        // temporary file.
                        Files.move(path, tempTargetFile);
                    }

                    logger.debug(String.format("Datei wird nach '%s' umbenannt", targetFile.toString()));
                    // The merged or moved file gets its final name only after it is complete.
                    Files.move(tempTargetFile, targetFile);
                } catch (IOException e) {
                    LoggerUtils.error(logger, e, "[firma:{0}, Marke:{1}]. Datei {2} konnte nicht erfolgreich verschoben werden", company, brand, path.toAbsolutePath().toString());
                    throw e;
                }
                break;

            default:
                // Any other file type is only logged; the received file stays at path untouched.
                LoggerUtils.error(logger, "[firma:{0}, Marke:{1}]. Dateityp {2} derzeit noch unbehandelt", company, brand, fileType);
                break;
        }
    }

    /**
     * Nothing to finish after a batch, since each file was fully handled in receiveFile().
     */
    @Override
    public void endReceivingFiles() {
    }
}
