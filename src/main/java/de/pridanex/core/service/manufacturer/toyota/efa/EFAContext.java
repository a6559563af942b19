/*
 * Exports EFA data for each company from the DMS and uploads it to the XFER server through a
 * spooler, keeping per-company progress and a halt marker in persisted settings. start and
 * configChange call applyConfiguration, which collects the companies whose efa.enabled flag is
 * set. Only if there is at least one does it start the spooler, register the generic servlet
 * receiver and schedule a weekday cron job. Exports run through doEFAWithParameters, either as a
 * delta from the last export time or from a date given by a doExportFromDate request, and
 * enqueueFile turns the result into spooler entities, split by record date when the file is too
 * large. process later sends each entity as a multipart PUT with basic authentication. A rejected
 * delta or dated upload sets the halt marker, which blocks further exports and uploads for that
 * company until a manual dated export clears it.
 */
package de.pridanex.core.service.manufacturer.toyota.efa;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.mail.Attachment;
import de.pridanex.api.mail.MailServer;
import de.pridanex.api.mail.SpecialRecipient;
import de.pridanex.api.spool.ProcessingException;
import de.pridanex.api.spool.RetryTriggerIntervall;
import de.pridanex.api.spool.Spooler;
import de.pridanex.api.spool.SpoolerEntity;
import de.pridanex.api.spool.SpoolerException;
import de.pridanex.api.spool.SpoolerProcessor;
import de.pridanex.api.utils.LoggerUtils;
import de.pridanex.core.ServerProperties;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.config.PersistenceConfiguration;
import de.pridanex.core.dms.DMSDAO;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.httpserver.RequestWithTimeouts;
import de.pridanex.core.service.DynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.toyota.ToyotaService;
import de.pridanex.core.utils.DateUtils;
import de.pridanex.core.utils.Utils;
import de.fernausoft.commons.JSONUtils;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.kfz3000plus.shared.config.Configuration;
import de.kfz3000plus.shared.db.file.DatabaseFileException;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.db.file.metadata.Metadata;
import de.kfz3000plus.shared.service.manufacturer.toyota.ConfigurationParameter;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.log4j.Logger;
import org.javatuples.Triplet;
import org.json.JSONObject;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;

/**
 * Acts as spooler processor, dynamic sub-service and generic servlet at once, so the instance that
 * schedules exports also uploads the enqueued entities and answers manual requests.
 */
public class EFAContext implements SpoolerProcessor, DynamicSubService, ConfigurationParameter, GenericServlet {

	private static final Logger logger = Logger.getLogger(EFAContext.class);

	/**
	 * Builds the date prefix of the file name for an unsplit upload from the export time.
	 */
	public static final DateTimeFormatter dateTimeFormatter_yyyy_MM_dd = DateTimeFormatter.ofPattern("yyyy.MM.dd");

	/**
	 * Files longer than 524288 bytes (512 KiB) are split in enqueueFile; files at or below this
	 * size are enqueued whole.
	 */
	private static final long MAX_UPLOAD_SIZE = 512 * 1024;
	/**
	 * A split part is written only once the buffer exceeds 409600 bytes and the next record has a
	 * new date, so a part can grow past this size by the records of one date.
	 */
	private static final long SPLIT_PART_SIZE = 400 * 1024;

	/**
	 * Persisted per-company key, always used together with a company number, holding when the last
	 * export run finished; a delta export fails while it is unset.
	 */
	private static final String PARAM_LAST_EXPORT_TIME = "company[{company}].efa.last-export-time";
	/**
	 * Halt marker: while it is set for a company, doEFAWithParameters refuses to export and
	 * process discards that company's uploads; only doExportFromDate deletes it.
	 */
	private static final String PARAM_FAILURE_EXPORT_DATA_TIME = "company[{company}].efa.failure-export-data-time";

	private ToyotaService toyotaService;

	private Spooler spooler;

	private CronJobData cronJobData;
	/**
	 * Read-only configuration that supplies the enabled flag, login and password per company.
	 */
	private Configuration config;
	/**
	 * Persisted settings written by this class: last export time and halt marker.
	 */
	private PersistenceConfiguration params;
	/**
	 * Company numbers enabled at the last applyConfiguration; an empty list means spooler,
	 * receiver and cron job are inactive, which lets disableAll return early.
	 */
	private List<Integer> activatedCompanies;

	/**
	 * Takes configuration and settings from the service context once; the spooler stays null until
	 * start, so start must run before any export or upload.
	 */
	public EFAContext(ToyotaService toyotaService) {
		activatedCompanies = new ArrayList<>();
		this.toyotaService = toyotaService;
		config = toyotaService.getServiceContext().getConfiguration();
		params = toyotaService.getServiceContext().getSettings();
	}

	@Override
	public void start() throws ServiceException {
		try {
			// The spooler has to exist before applyConfiguration, because the export path enqueues
			// into it and disableAll stops it.
			spooler = toyotaService.getServiceContext().getServerContext().getSpoolerEngine().createSpooler("M044_EFA",
					null);
			spooler.setRetryTriggerIntervall(RetryTriggerIntervall.trigger_60);
			spooler.setProcessor(this);
			applyConfiguration();
		} catch (SpoolerException e) {
			throw new ServiceException("Konnte keinen Spooler erhalten", e);
		} catch (EFAException e) {
			throw new ServiceException("Fehler bei der Aktivierung des Service", e);
		}
	}

	/**
	 * Undoes everything applyConfiguration set up; synchronized with it and with the export
	 * method, so a reconfiguration cannot tear down the spooler in the middle of an export.
	 */
	private synchronized void disableAll() {
		if (activatedCompanies.size() == 0) {
			// bereits deaktiviert
			return;
		}
		for (Integer firma : activatedCompanies) {
			logger.info("E-FA Übertragung für Firma " + firma + " wird deaktiviert");
		}
		try {
			if (cronJobData != null) {
				toyotaService.getServiceContext().getServerContext().getCronEngine().removeCronJob(cronJobData);
			}
		} catch (SchedulerException e) {
            // The return leaves the method, but the finally block still runs, so receiver, spooler
            // and company list are reset even when removing the cron job fails.
            logger.error("Fehler beim Abmelden unseren CronJobs", e);
            return;
		} finally {
			toyotaService.getServiceContext().getServerContext().getGenericMessageReceiverContext()
					.removeGenericServerMessageReceiver("Toyota::EFA");
			cronJobData = null;
			spooler.stop();
			activatedCompanies.clear();
		}
	}

	/**
	 * Tears down first, so repeated calls from start and from each applied configuration change
	 * never leave a second cron job or receiver registered.
	 */
	private synchronized void applyConfiguration() throws EFAException {

		disableAll();

		for (Firma firma : toyotaService.getServerContext().getDmsEngine().getFirmen()) {
			int firmNr = firma.getFirmenNr();
			if (config.getBoolean(firmNr, "company[{company}].efa.enabled")) {
				activatedCompanies.add(firmNr);
				logger.info("E-FA Übertragung für Firma " + firmNr + " wird aktiviert");
			}
		}
		// With no enabled company the spooler stays stopped and no cron job or receiver is
		// registered.
		if (activatedCompanies.size() > 0) {
			try {
				spooler.start();
				toyotaService.getServiceContext().getServerContext().getGenericMessageReceiverContext()
						.setGenericServerMessageReceiver("Toyota::EFA", this);

				Map<String, Object> jobDataMap = new HashMap<>();
				// The cron job is handed this instance under the key context.
				jobDataMap.put("context", this);
				cronJobData = toyotaService.getServiceContext().getServerContext().getCronEngine()
						.addQuarzCronJobFlex(EFACronJob.class,
							(CronTrigger) TriggerBuilder.newTrigger()
								.withSchedule(
										CronScheduleBuilder.cronSchedule("0 0 22 ? * MON-FRI").withMisfireHandlingInstructionDoNothing())
								.build(),
							jobDataMap);
			} catch (SchedulerException e) {
				throw new EFAException("Fehler beim einplanen des CronJobs", e);
			}
		}
	}

	@Override
	public void shutdown() {
		disableAll();
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		for (Firma firma : toyotaService.getServerContext().getDmsEngine().getFirmen()) {
			ConfigurationChangeEntry entry = event.getConfigurationChangeEntry(firma.getFirmenNr(),
				"company[{company}].efa.enabled");
			if (entry.getNewValue().getBoolean()) {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);

				entry = event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].efa.login");
				if (!entry.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Der Benutzername muss gesetzt sein");
				} else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				}

				entry = event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].efa.password");
				if (!entry.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Das Passwort muss gesetzt sein");
				} else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				}
			} else {
				event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].efa.enabled")
						.setTestResult(ConfigurationChangeEntry.Result.Ok);
				event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].efa.login")
						.setTestResult(ConfigurationChangeEntry.Result.Ok);
				event.getConfigurationChangeEntry(firma.getFirmenNr(), "company[{company}].efa.password")
						.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
		}
		// A test run only records results; a real change rebuilds the spooler, receiver and cron
		// job from the new values.
		if (!isTest) {
			try {
				applyConfiguration();
			} catch (EFAException e) {
				throw new ConfigurationChangeException("Konnte die neue Konfiguration nicht aktivieren", e);
			}
		}
	}

	@Override
	public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter)
			throws GenericException {
		JSONObject params = parameter.getRequestParameter();
		switch (method) {
		case "doExportFromDate":
			JSONUtils.requireParametersNonNull(params, "company", "datetime");
			int company = params.getInt("company");
			LocalDateTime exportTime = null;
			String dateTimeString = params.getString("datetime");
			// An empty datetime gets the same format error as an unparseable one; the value must
			// match yyyyMMddHHmmss.
			if ("".equals(dateTimeString)) {
				throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR,
						"Das Datum entspricht nicht dem erwarteten Format yyyyMMddHHmmss");
			} else {
				try {
					exportTime = LocalDateTime.parse(dateTimeString, DateUtils.dateTimeFormatter_yyyyMMddHHmmss);
				} catch (DateTimeParseException e) {
					logger.error("Fehler bei der Datumsinterpretation", e);
					throw new GenericException(ErrorCode.PARAMETER_FORMAT_ERROR,
							"Das Datum entspricht nicht dem erwarteten Format yyyyMMddHHmmss");
				}
			}
			// Deleting the halt marker before the export is what lets a halted company resume; it
			// stays deleted even if the export below fails.
			this.params.delete(company, PARAM_FAILURE_EXPORT_DATA_TIME);
			try {
				// A non-null date makes this a MANUAL_DATE export starting at that time instead of
				// a delta.
				doEFAWithParameters(company, exportTime);
			} catch (EFAException e) {
				throw new GenericException(ErrorCode.UNSPECIFIED, e.getLocalizedMessage(), e);
			}
			return GenericServletResponse.VOID;

		// The Base64 payload is written to a temp file in the DMS tmp path and enqueued as
		// MANUAL_FILE; if the server rejects such an upload it is only discarded and never sets
		// the halt marker.
		case "uploadFile":
			JSONUtils.requireParametersNonNull(params, "company-code", "file-data");
			int companyCode = params.getInt("company-code");

			Path tmpFile = null;
			try {
				tmpFile = Files.createTempFile(toyotaService.getServerContext().getDmsEngine().getTmpPath(), "efa",
						".txt");
				try (BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(tmpFile))) {
					out.write(Utils.decodeBase64(params.getString("file-data").getBytes()));
				}

				// The current time stands as export time, so a split or whole file name of this
				// upload gets today's date.
				enqueueFile(tmpFile.toFile(), companyCode, LocalDateTime.now(), EFAProcessType.MANUAL_FILE);
			} catch (IOException | ParseException | SpoolerException e) {
				throw new GenericException("Fehler beim Einstellen der Daten für den Upload", e);
			} finally {
				// The entities already carry the file content, so the temp file is deleted on
				// success and on failure alike.
				if (tmpFile != null) {
					try {
						Files.delete(tmpFile);
					} catch (IOException e) {
						logger.error(
								"Konnte die Datei " + tmpFile.toAbsolutePath().toString()
										+ " nach dessen Verarbeitung nicht löschen",
								e);
					}
				}
			}
			return GenericServletResponse.VOID;
		default:
			throw new GenericException("Unbekannte Funktion " + method);
		}
	}


	@Override
	public void process(SpoolerEntity entity) throws ProcessingException {
		if(ServerProperties.IS_TEST_ENVIRONMENT) {
			logger.warn("Testumgebung: Echtversand wird nicht durchgeführt");
			return;
		}
		EFATransferEntity transferEntity = (EFATransferEntity) entity.getData();
		LocalDateTime exportDataDateTime = transferEntity.getExportDataDateTime();
		// An entity enqueued before its company was halted is dropped here, because the method
		// returns normally instead of failing.
		String haltExportDataTime = params.getString(transferEntity.getCompany(),
				PARAM_FAILURE_EXPORT_DATA_TIME);
		if (haltExportDataTime != null) {
			LoggerUtils.warn(logger,
					"Das System wurde für Firma {0} angehalten und muss muss durch einen manuellen Export mit dem Datum {1} reaktiviert werden",
					transferEntity.getCompany(), haltExportDataTime);
			logger.warn("Die Datei wird verworfen!");
			return;
		}
		String user = config.getString(transferEntity.getCompany(), "company[{company}].efa.login");
		String pass = config.getString(transferEntity.getCompany(), "company[{company}].efa.password");

		String body = null;
		byte[] bytes = null;
		HttpResponse response = null;
		int statusCode = 0;
		try {
			// The content was read from ISO-8859-1 files, so encoding it with the same charset
			// restores the original bytes for the upload.
			bytes = transferEntity.getFileContent().getBytes("ISO8859-1");
			LoggerUtils.info(logger,
					"Upload der Datei {0} aus Firma {1} vom {2, date,dd.MM.yyyy', 'HH:mm:ss 'Uhr'} (Export-Datum: {4}). Uploadgröße {3}",
					transferEntity.getFileName(), transferEntity.getCompany(), entity.getEnqueueDate(),
					Utils.humanReadableByteCount(bytes.length, false), transferEntity.getExportDataDateTime().format(
							DateUtils.dateTimeFormatter_DefaultFullDateWithTime_English));
			// A single multipart part named file carries the bytes under the entity's file name.
			HttpEntity httpEntity = MultipartEntityBuilder.create()
					.addBinaryBody("file", bytes, ContentType.create("application/octet-stream"), transferEntity.getFileName())
					.build();
			String auth = user + ":" + pass;
			// Basic authentication uses the Base64 of "login:password" from the company
			// configuration. The server property toyota.efa.upload-url names the XFER server.
			response = RequestWithTimeouts.Put(toyotaService.getServerContext().getServerProperties().getProperty("toyota.efa.upload-url", "https://e2ebridge.toyota.de/dmsinterfaces/efaDatei/put")).body(httpEntity)
					.addHeader("Authorization", "Basic " + new String(Utils.encodeBase64(auth.getBytes()))).execute()
					.returnResponse();
			LoggerUtils.trace(logger, "Server-Response nach dem Upload: {0}", response.getStatusLine());
			// Only status 200 counts as success; any other code, including other 2xx codes, takes
			// the error branch.
			statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == HttpStatus.SC_OK) {
				logger.info("Upload erfolgreich durchgeführt");
			} else {
				// The error body is decoded with the platform default charset and goes into the
				// log and the vendor mail.
				InputStream inputStream = response.getEntity().getContent();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Utils.copyStream(inputStream, out);
				body = new String(out.toByteArray());
				logger.error("Der XFER Server meldete einen Fehler " + response.getStatusLine()
						+ " mit folgendem Inhalt:\n" + body);
				// A MANUAL_FILE upload is discarded without halting; DELTA and MANUAL_DATE uploads
				// halt the company.
				if (transferEntity.getProcessType() == EFAProcessType.MANUAL_FILE) {
					logger.error("Die aktuellen Daten werden verworfen");
				} else {
					logger.error("Die aktuellen Daten werden verworfen und die weitere Verarbeitung für Firma "
							+ transferEntity.getCompany() + " wird eingestellt, bis ein manueller Export mit dem Datum '"
							+ exportDataDateTime
									.format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime_English)
							+ "' durchgeführt wird");
					// The halt marker stores the entity's export time in the same English full
					// pattern as the last export time; the log and mail tell the operator to
					// export manually from exactly this date.
					params.setString(transferEntity.getCompany(), PARAM_FAILURE_EXPORT_DATA_TIME,
							exportDataDateTime.format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime_English));
					// The rejected payload is written to a temp file only to attach it to the
					// vendor mail; the finally block deletes it even if sending fails.
					File tmp = File.createTempFile("mail", null);
					try {
						Utils.writeBytesToFile(tmp, bytes);
						toyotaService.getServiceContext().getServerContext().getMailEngine().sendNotification(
								MailServer.NotificationType.Error, SpecialRecipient.VENDOR, "Toyota::E-FA",
								"Der XFER Server meldete einen Fehler nach dem Upload",
								MessageFormat.format(
										"Nach dem Upload der Datei {0} (Export-Zeitpunkt: {1,date,dd.MM.yyyy', 'HH:mm:ss 'Uhr'}) der Firma {2} kam es zu einer Fehlerrückmeldung durch des XFER-Server.\nDer Upload wird verworfen und das System wird für diese Firma angehalten. Reaktivierung nur mit einem neuen manuellen Export mit dem Start-Datum ''{4}'' möglich!\n\nDie vollständige Meldung des Servers lautete:\n{3}",
										transferEntity.getFileName(), entity.getEnqueueDate(), transferEntity.getCompany(), body,
										exportDataDateTime.format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime_English)),
								null, Attachment.fromFile(tmp, transferEntity.getFileName()));
					} finally {
						tmp.delete();
					}
				}
			}
		} catch (IOException e) {
			// Only transport failures leave as ProcessingException; an error status from the
			// server is handled above and the method returns normally.
			throw new ProcessingException(
					"Während des Uploads kam es zu einer unbekannten Transportfehler. Wiederholungsverusch zu einem späteren Zeitpunkt",
					e);
		}
	}

	@Override
	public void startProcess() throws ProcessingException {
	}

	@Override
	public void finishProcess() {
	}

	/**
	 * Runs a delta export for every company whose enabled flag is set in the current
	 * configuration. A failure for one company is logged and the loop goes on with the next.
	 */
	protected void doEFAProcess() {
		logger.debug("Starte die EFA-Verarbeitung");
		for (Firma firma : toyotaService.getServiceContext().getServerContext().getDmsEngine().getFirmen()) {
			int company = firma.getFirmenNr();
			try {
				if (config.getBoolean(company, "company[{company}].efa.enabled")) {
					doEFAWithParameters(company, null);
				}
			} catch (EFAException e) {
				logger.error("Beim Datenexport aus dem DMS kam es zu einer Ausnahme", e);
			}
		}
	}

	/**
	 * Stores the file for the company as text/csv, outgoing, interface ID0267 and brand Toyota,
	 * auto-deleted after the file server's trace-file keep days. Failures are only logged, so
	 * archiving never stops a file from being enqueued.
	 */
	private void archiveFileIntoDatabase(int firma, File file, Metadata.Direction direction, String description) {
		try {
			DatabaseFileServer databaseFileServer = toyotaService.getServiceContext().getServerContext()
					.getDatabaseEngine().getFileServer(toyotaService.getServiceId());
			databaseFileServer.createDatabaseFileBuilder().from(file).setCompanyCode(firma).setMediaType("text/csv")
					.autoDeleteIn(Duration.ofDays(databaseFileServer.getTracefilesKeepDays()))
					.withMetadata(databaseFileServer.createMetadataBuilder().setDirection(direction)
							.withDescription(description).setInterface(Interface.ID0267)
							.setBrand(Brand.TOYOTA)
							.build()
							).build();
		} catch (DatabaseFileException e) {
			logger.error("Konnte die Daten nicht in der Datenbank archivieren", e);
		}
	}

	/**
	 * Resolves the start time, checks the halt marker, exports from the DMS and enqueues the
	 * result. Synchronized on the same monitor as applyConfiguration and disableAll, so cron runs,
	 * manual requests and reconfiguration never overlap.
	 */
	private synchronized void doEFAWithParameters(int company, LocalDateTime exportDateTime) throws EFAException {
		EFAProcessType processType = exportDateTime == null ? EFAProcessType.DELTA : EFAProcessType.MANUAL_DATE;

		// A null time means delta: the start is the stored last export time, which must match the
		// English full date-time pattern.
		if (exportDateTime == null) {
			String lastExportTimeString = params.getString(company, PARAM_LAST_EXPORT_TIME);
			if (lastExportTimeString == null) {
				throw new EFAException(
						"Delta-Export nicht möglich. Es wurde noch kein Initial-Export durchgeführt");
			}
			try {
				exportDateTime = LocalDateTime.parse(lastExportTimeString,
						DateUtils.dateTimeFormatter_DefaultFullDateWithTime_English);
			} catch (DateTimeParseException e) {
				throw new EFAException(
						"Das Datum in der lokalen Konfiguration entspricht nicht dem erwarteten Format yyyy-MM-dd HH:mm:ss",
						e);
			}
		}

		DMSDAO dmsDao = toyotaService.getServiceContext().getServerContext().getDmsEngine().getDmsDAO();

		LoggerUtils.info(logger, "Exportiere die EFA-Daten aus Firma {0} die seit dem {1} Uhr angefallen sind", company,
				exportDateTime.format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime));

		// Checked after the start time is resolved; for a doExportFromDate request the marker was
		// just deleted, so in practice this stops delta runs of a halted company.
		String haltExportDataTime = params.getString(company, PARAM_FAILURE_EXPORT_DATA_TIME);
		if (haltExportDataTime != null) {
			throw new EFAException(MessageFormat.format(
					"Das System wurde für Firma {0} angehalten und muss durch einen neuen manuellen Export mit dem Datum ''{1}'' reaktiviert werden!",
					company, haltExportDataTime));
		}

		File exportFile = null;
		try {
			// A null result means no data in the range; only the exported file is used from the
			// triplet.
			Triplet<File, LocalDate, String> data = dmsDao.toyotaEfa(company, exportDateTime);
			if (data != null) {
				// Daten wurden gefunden
				exportFile = data.getValue0();
				enqueueFile(exportFile, company, exportDateTime, processType);
			} else {
				logger.info("Es sind keine EFA-Daten im angegebenen Zeitraum entstanden");
			}
			// Reached only after a successful enqueue, and also when no data was found or the
			// export was manual, so the next delta starts from the end of this run.
			params.setString(company, PARAM_LAST_EXPORT_TIME,
					LocalDateTime.now().format(DateUtils.dateTimeFormatter_DefaultFullDateWithTime_English));
			// Letzten Export erfolgreich durchgeführt
		} catch (IOException | CobolRuntimeException | SpoolerException | ParseException e) {
			// Hier erfolgt eine Benachrichtigung, dass irgendwas nicht korrekt lief!
			toyotaService.getServiceContext().getServerContext().getMailEngine().sendNotification(
					MailServer.NotificationType.Error, SpecialRecipient.VENDOR, "Toyota::E-FA", "Fehler während des Exports",
					MessageFormat.format("Während des Exports für die Firma {0} kam es zu einer Ausnahme.", company), e,
					Attachment.fromFiles(new File[] { exportFile }));
			throw new EFAException(e);
		}
	}

	/**
	 * Turns an export file into spooler entities. A file up to MAX_UPLOAD_SIZE becomes one entity;
	 * a larger one is split at date changes into parts. Each part or whole file is archived, read
	 * back as an ISO-8859-1 string and enqueued.
	 */
	private void enqueueFile(File uploadFile, int company, LocalDateTime exportDateTime, EFAProcessType processType)
			throws IOException, ParseException, UnsupportedEncodingException, FileNotFoundException, SpoolerException {

		// Read first because every file name needs the dealer number; this also rejects an empty
		// file or a first record with fewer than 5 columns.
		String haendlerNummer = getHaendlernummerFromFile(uploadFile);
		if (uploadFile.length() > MAX_UPLOAD_SIZE) {
			logger.warn("Export-Datei ist zu Groß für den Upload. Aufsplittung in kleinere Teilgrößen");
			try (BufferedReader reader = new BufferedReader(
					new InputStreamReader(new FileInputStream(uploadFile), "ISO8859-1"));) {
				SimpleDateFormat dateFormat = DateUtils.createDateFormat_dd_MM_yyyy();
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				String line = null;
				String[] cols = null;
				String dateString = null;
				Date lastDatasetDate = null;
				Date datasetDate = null;
				while ((line = reader.readLine()) != null) {
					cols = line.split("\\;");
					// Records with fewer than 6 columns are logged and left out of every part.
					if (cols.length < 6) {
						logger.error("Datensatzformat stimmt nicht!");
					} else {
						dateString = cols[5];
						// Column 5 is parsed as dd.MM.yyyy; a parse failure aborts the rest of the
						// file while parts already enqueued stay in the spooler.
						datasetDate = dateFormat.parse(dateString);
						// Splitting happens only where the date changes. Example: 410 KiB of date
						// A records are buffered and a date B record arrives, so the A part is
						// written and B starts a new buffer; at 300 KiB the B record is appended
						// to the same part.
						if (lastDatasetDate != null && !lastDatasetDate.equals(datasetDate)) {
							if (buf.size() > SPLIT_PART_SIZE) {
								// Neue Datei beginnen
								String splittFilename = DateUtils.createDateFormat_yyyy_MM_dd().format(lastDatasetDate) + "_" + haendlerNummer
										+ "evita.csv";
								File splittedFile = resolveSplitFile(splittFilename);
								try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(splittedFile),
										"ISO8859-1");) {
									out.write(new String(buf.toByteArray()));
								}
								LoggerUtils.info(logger,
										"Aufgesplittete EFA-Daten bis Rechnungsdatum {0} werden für den Upload eingestellt",
										DateUtils.createDateFormat_dd_MM_yyyy().format(lastDatasetDate));

								String description = processType + " Export [Split]";
								archiveFileIntoDatabase(company, splittedFile, Metadata.Direction.Outgoing,
										description);
								String fileContent = Utils.readFileContentAsString(splittedFile, "ISO8859-1");
								// The entity holds the content as a string, so the part file can
								// be deleted right after enqueueing.
								spooler.enqueue(EFATransferEntity.from(processType, company, exportDateTime,
										splittedFile.getName().toLowerCase(), fileContent));
								splittedFile.delete();
								buf = new ByteArrayOutputStream();
							} else {
								// Noch eine Datei anhängen
							}
						}
						// Each kept record is rewritten with CR LF, whatever line ending the
						// source had.
						buf.write(line.getBytes());
						buf.write(13);
						buf.write(10);
						lastDatasetDate = datasetDate;
					}
				}

				// Rest aufräumen
				String splittFilename = DateUtils.createDateFormat_yyyy_MM_dd().format(lastDatasetDate) + "_" + haendlerNummer + "evita.csv";
				File splittedFile = resolveSplitFile(splittFilename);
				try (OutputStreamWriter out = new OutputStreamWriter(new FileOutputStream(splittedFile), "ISO8859-1");) {
					out.write(new String(buf.toByteArray()));
				}
				LoggerUtils.info(logger,
						"Aufgesplittete EFA-Daten bis Rechnungsdatum {0} werden für den Upload eingestellt",
						DateUtils.createDateFormat_dd_MM_yyyy().format(lastDatasetDate));
				String description = processType + " Export [Split]";
				archiveFileIntoDatabase(company, splittedFile, Metadata.Direction.Outgoing, description);
				String fileContent = Utils.readFileContentAsString(splittedFile, "ISO8859-1");
				spooler.enqueue(EFATransferEntity.from(processType, company, exportDateTime,
						splittedFile.getName().toLowerCase(), fileContent));
				splittedFile.delete();
			}
		} else {
			// A small file is enqueued whole, named from the export time in yyyy.MM.dd plus the
			// dealer number and lowercased; the input file is not deleted here, the caller keeps
			// it.
			String description = processType + " Export";
			archiveFileIntoDatabase(company, uploadFile, Metadata.Direction.Outgoing, description);
			String fileContent = Utils.readFileContentAsString(uploadFile, "ISO8859-1");
			String filename = exportDateTime.format(dateTimeFormatter_yyyy_MM_dd) + "_" + haendlerNummer + "evita.csv";
			spooler.enqueue(EFATransferEntity.from(processType, company, exportDateTime, filename.toLowerCase(), fileContent));
		}

	}

	/**
	 * Returns column 0 of the first line; an empty file or a first line with fewer than 5 columns
	 * raises an IOException.
	 */
	private String getHaendlernummerFromFile(File exportFile) throws IOException {
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(exportFile), "ISO8859-1"));) {
			String line = null;
			String[] cols = null;
			if ((line = reader.readLine()) != null) {
				cols = line.split("\\;");
				if (cols.length < 5) {
					throw new IOException("CSV Satzaufbau falsch");
				} else {
					return cols[0];
				}
			} else {
				throw new IOException("Keine Daten enthaltn");
			}
		}
	}

	/**
	 * Resolves a part name against the working directory and rejects names that would normalize to
	 * it or leave it, such as ../x. The returned File uses the name as given, so the part is
	 * written in the working directory.
	 */
	private static File resolveSplitFile(String filename) throws IOException {
		Path base = Paths.get("").toAbsolutePath().normalize();
		Path target = base.resolve(filename).normalize();
		if (!target.startsWith(base) || target.equals(base)) {
			throw new IOException("Ungültiger Dateiname " + filename);
		}
		return new File(filename);
	}

}
