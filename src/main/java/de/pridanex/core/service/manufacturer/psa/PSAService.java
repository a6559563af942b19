/*
 * Runs the PSA interface package as a dynamic service. start() schedules a recurring cron job,
 * then creates and starts four sub-contexts; shutdown() stops them and removes the job.
 * configChange() checks each company's PSABox Soft send and receive directories for two brands,
 * requires every directory to be unique across all companies, and then hands the event to each
 * context. The service also keeps a synchronized registry of file receivers keyed by company,
 * brand and file type, and creates file senders that copy files into a brand's configured send
 * directory. The contexts are only created in start(), so start() must run before configChange()
 * or shutdown().
 */
package de.pridanex.core.service.manufacturer.psa;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEntry.Result;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.psa.deliverynotes.DeliveryNotesContext;
import de.pridanex.core.service.manufacturer.psa.edms.EDMSContext;
import de.pridanex.core.service.manufacturer.psa.masterdata.MasterDataContext;
import de.pridanex.core.service.manufacturer.psa.speeder.SpeederContext;
import de.pridanex.core.utils.DateUtils;
import de.fernausoft.commons.Utils;
import de.lanvotix.globals.Brand;
import de.kfz3000plus.shared.service.ServiceGlobals;
import de.kfz3000plus.shared.service.manufacturer.psa.ConfigurationParameter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.quartz.SchedulerException;

public class PSAService extends AbstractDynamicService implements ConfigurationParameter {
	private static Logger logger = Logger.getLogger(PSAService.class);

	/**
	 * Der Name des Sequencers für den Speeder.
	 */
	public final static String SEQUENCER_NAME_SPEEDER = "psa.speeder";

	/**
	 * These four contexts stay null until start() assigns them; configChange(), shutdown() and the
	 * getters all use them.
	 */
	private EDMSContext edmsContext;
	private SpeederContext speederContext;
	private DeliveryNotesContext deliveryNotesContext;
	private MasterDataContext masterDataContext;

	/**
	 * The handle returned by the cron engine, kept so that shutdown() can remove the same job.
	 */
	private CronJobData psaBoxSoftJob;

	/**
	 * Map key for fileReceivers. It matches on company, brand (compared with ==) and fileType;
	 * hashCode uses the same three fields. Because of that, a key must not be changed through its
	 * setters while it is stored in the map, or lookups will no longer find it.
	 */
	static class PSABoxSoftFileTypeKey {
		private int company;
		private Brand brand;
		private String fileType;

		public PSABoxSoftFileTypeKey(int company, Brand brand, String fileType) {
			this.company = company;
			this.brand = brand;
			this.fileType = fileType;
		}

		public int getCompany() {
			return company;
		}

		public void setCompany(int company) {
			this.company = company;
		}

		public Brand getBrand() {
			return brand;
		}

		public void setBrand(Brand brand) {
			this.brand = brand;
		}

		public String getFileType() {
			return fileType;
		}

		public void setFileType(String fileType) {
			this.fileType = fileType;
		}

		@Override public int hashCode() {
			return Objects.hash(brand, company, fileType);
		}

		@Override public boolean equals(Object obj) {
			if( this == obj ) {
				return true;
			}
			if( obj == null ) {
				return false;
			}
			if( getClass() != obj.getClass() ) {
				return false;
			}
			PSABoxSoftFileTypeKey other = (PSABoxSoftFileTypeKey) obj;
			return brand == other.brand && company == other.company && Objects.equals(fileType, other.fileType);
		}
	}

	/**
	 * Only accessed through synchronized methods, so the monitor of this service guards it.
	 */
	private Map<PSABoxSoftFileTypeKey, PSABoxSoftFileReceiver> fileReceivers = new HashMap<>();

	public PSAService() {
		super("M006", "Schnittstellenpaket PSA");
	}

	@Override public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
		return ConfigurationParameter.class;
	}

	@Override
	public void start() throws ServiceException {
		try {
			// Quartz fields are seconds, minutes, hours, day-of-month, month, day-of-week. The job
			// fires at second 0 every 15 minutes from 07:00 to 20:45 on weekdays. If scheduling
			// fails, the ServiceException is thrown before any context is created.
			psaBoxSoftJob = serverContext.getCronEngine().addQuarzCronJobFlex(PSABoxSoftJob.class, "0 0/15 7-20 ? * MON-FRI");
		} catch( SchedulerException e) {
			throw new ServiceException(e);
		}
		// All four contexts are constructed before any of them is started, so each one can reach
		// its siblings through the service's getters during start().
		edmsContext = new EDMSContext(this);
		speederContext = new SpeederContext(this);
		deliveryNotesContext = new DeliveryNotesContext(this);
		masterDataContext = new MasterDataContext(this);

		edmsContext.start();
		speederContext.start();
		deliveryNotesContext.start();
		masterDataContext.start();
	}

	@Override public void shutdown() {
		// Contexts stop in the same order they were started. A failure to remove the cron job is
		// only logged, so shutdown still completes.
		edmsContext.shutdown();
		speederContext.shutdown();
		deliveryNotesContext.shutdown();
		masterDataContext.shutdown();
		try {
			serverContext.getCronEngine().removeCronJob(psaBoxSoftJob);
		} catch( SchedulerException e) {
			logger.error("Konnte den PSABoxSoftJob nicht entfernen", e);
		}
	}

	/**
	 * Prüft je Firma die PSABox-Soft-Pfade (Senden/Empfangen für Citroen und Peugeot) und reicht die Änderung danach an
	 * die einzelnen Kontexte weiter. Jeder Pfad darf nur einmal verwendet werden.
	 * 
	 * @throws ConfigurationChangeException
	 */
	@Override public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// One set serves all companies and both brands, so a directory can be claimed only once.
		// Example: if company 1 uses /x as its Citroen send path and company 2 uses /x as its
		// Peugeot receive path, the second entry gets the "already used" error.
		Set<Path> validPSABoxPaths = new HashSet<>();

		List<Firma> firmen = serverContext.getDmsEngine().getFirmen();
		ConfigurationChangeEntry entry = null;
		for( Firma f : firmen ) {
			boolean sendPath = false;
			boolean receivePath = false;

			// The key keeps its {company} placeholder; the company number is passed as a separate
			// argument. An empty value is accepted as Ok, meaning that direction is not
			// configured.
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.citroen.send-path");
			String pathString = entry.getNewValue().getString();
			if( Utils.ensureNotEmpty(pathString) ) {
				try {
					Path path = checkPSABoxSoftPath(pathString);

					if( !validPSABoxPaths.contains(path) ) {
						validPSABoxPaths.add(path);
						entry.setTestResult(Result.Ok);
						sendPath = true;
					} else {
						entry.setTestResult(Result.Error, "Die angegebene PSABox Soft wurde bereits an anderer Stelle verwendet");
					}
				} catch( IOException e) {
					entry.setTestResult(Result.Error, e.getLocalizedMessage());
				}
			} else {
				entry.setTestResult(Result.Ok);
			}

			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.citroen.receive-path");
			pathString = entry.getNewValue().getString();
			if( Utils.ensureNotEmpty(pathString) ) {
				try {
					Path path = checkPSABoxSoftPath(pathString);

					if( !validPSABoxPaths.contains(path) ) {
						validPSABoxPaths.add(path);
						entry.setTestResult(Result.Ok);
						receivePath = true;
					} else {
						entry.setTestResult(Result.Error, "Die angegebene PSABox Soft wurde bereits an anderer Stelle verwendet");
					}
				} catch( IOException e) {
					entry.setTestResult(Result.Error, e.getLocalizedMessage());
				}
			} else {
				entry.setTestResult(Result.Ok);
			}

			// XOR is true when exactly one path of the pair was accepted. A path that failed
			// validation counts as not accepted. At this point entry refers to the receive-path
			// entry, so that is where the error lands. Example: send "/a" valid, receive "" → true
			// ^ false → Error.
			if( sendPath ^ receivePath ) {
				entry.setTestResult(Result.Error, "Es muss sowohl der Sende-, als auch der Empfangsordner angegeben sein");
			}

			boolean peugeotSendPath = false;
			boolean peugeotReceivePath = false;
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.peugeot.send-path");
			String peugeotPathString = entry.getNewValue().getString();
			if( Utils.ensureNotEmpty(peugeotPathString) ) {
				try {
					Path path = checkPSABoxSoftPath(peugeotPathString);

					if( !validPSABoxPaths.contains(path) ) {
						validPSABoxPaths.add(path);
						entry.setTestResult(Result.Ok);
						peugeotSendPath = true;
					} else {
						entry.setTestResult(Result.Error, "Die angegebene PSABox Soft wurde bereits an anderer Stelle verwendet");
					}
				} catch( IOException e) {
					entry.setTestResult(Result.Error, e.getLocalizedMessage());
				}
			} else {
				entry.setTestResult(Result.Ok);
			}

			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.peugeot.receive-path");
			peugeotPathString = entry.getNewValue().getString();
			if( Utils.ensureNotEmpty(peugeotPathString) ) {
				try {
					Path path = checkPSABoxSoftPath(peugeotPathString);

					if( !validPSABoxPaths.contains(path) ) {
						validPSABoxPaths.add(path);
						entry.setTestResult(Result.Ok);
						peugeotReceivePath = true;
					} else {
						entry.setTestResult(Result.Error, "Die angegebene PSABox Soft wurde bereits an anderer Stelle verwendet");
					}
				} catch( IOException e) {
					entry.setTestResult(Result.Error, e.getLocalizedMessage());
				}
			} else {
				entry.setTestResult(Result.Ok);
			}

			if( peugeotSendPath ^ peugeotReceivePath ) {
				entry.setTestResult(Result.Error, "Es muss sowohl der Sende-, als auch der Empfangsordner angegeben sein");
			}
		}

		// Contexts are called even if the path checks above marked entries as errors. Each context
		// gets the same event and isTest flag.
		edmsContext.configChange(event, isTest);

		speederContext.configChange(event, isTest);

		deliveryNotesContext.configChange(event, isTest);

		masterDataContext.configChange(event, isTest);
	}

	/**
	 * HashMap.put replaces any receiver already registered for the same company, brand and file
	 * type.
	 */
	public synchronized void addPSABoxSoftFileReceiver(int company, Brand brand, String fileType,
			PSABoxSoftFileReceiver receiver) {
		PSABoxSoftFileTypeKey receiverKey = new PSABoxSoftFileTypeKey(company, brand, fileType);
		fileReceivers.put(receiverKey, receiver);
	}

	/**
	 * Only CITROEN and PEUGEOT have configured paths; any other brand fails. The paths are not
	 * checked here. The returned sender rereads the configuration on each sendFile call, so this
	 * check only reflects the configuration at the time of the request.
	 */
	public PSABoxSoftFileSender getPSABoxSoftFileSender(int company, Brand brand) throws IOException {
		String psaBoxSoftSendPathString = null;
		String psaBoxSoftReceivePathString = null;

		switch( brand ) {
			case CITROEN: {
				psaBoxSoftSendPathString = configuration.getString(company,
						"company[{company}].psabox-soft.citroen.send-path");

				psaBoxSoftReceivePathString = configuration.getString(company,
						"company[{company}].psabox-soft.citroen.receive-path");

				break;
			}
			case PEUGEOT: {
				psaBoxSoftSendPathString = configuration.getString(company,
						"company[{company}].psabox-soft.peugeot.send-path");

				psaBoxSoftReceivePathString = configuration.getString(company,
						"company[{company}].psabox-soft.peugeot.receive-path");

				break;
			}
			default:
				throw new IOException("Unbekannter Hersteller: " + brand);
		}

		if( !Utils.ensureNotEmpty(psaBoxSoftSendPathString, psaBoxSoftReceivePathString) )
			throw new IOException("Für die angefragte Kombination aus Hersteller und Firma gab es keine konfigurierte PSABox Soft");

		return new PSABoxSoftFileSenderImpl(company, brand);
	}

	/**
	 * Removing a combination that was never registered leaves the map unchanged.
	 */
	public synchronized void removePSABoxSoftFileReceiver(int company, Brand brand, String fileType) {
		PSABoxSoftFileTypeKey receiverKey = new PSABoxSoftFileTypeKey(company, brand, fileType);
		fileReceivers.remove(receiverKey);
	}

	/**
	 * Returns a read-only copy, so callers can iterate without holding the lock. Later add or
	 * remove calls do not show up in a copy already returned.
	 */
	protected synchronized Map<PSABoxSoftFileTypeKey, PSABoxSoftFileReceiver> getPSABoxSoftFileReceiver() {
		return Collections.unmodifiableMap(new HashMap<>(fileReceivers));
	}

	public EDMSContext getEdmsContext() {
		return edmsContext;
	}

	public SpeederContext getSpeederContext() {
		return speederContext;
	}

	public DeliveryNotesContext getDeliveryNotesContext() {
		return deliveryNotesContext;
	}

	public MasterDataContext getMasterDataContext() {
		return masterDataContext;
	}

	/**
	 * Used only by configChange() to validate a configured directory. Any failure is reported
	 * through the IOException message, which becomes the entry's error text.
	 */
	private Path checkPSABoxSoftPath(String pathString) throws IOException {
		Path path = Paths.get(pathString);

		if( !Files.exists(path) )
			throw new IOException("Der angegebene Pfad existiert nicht");

		if( !Files.isDirectory(path) )
			throw new IOException("Der angegebene Pfad ist kein Verzeichnis");

		// Path.startsWith compares whole name elements, not characters. A path like /dms/base2
		// does not start with /dms/base.
		if( path.startsWith(serverContext.getDmsEngine().getBasePath()) )
			throw new IOException("Der angegebene Pfad liegt innerhalb des DMS-Pfads");

		return path;
	}

	/**
	 * Holds only company and brand. The directories are read from the configuration on every send,
	 * so configuration changes take effect without creating a new sender.
	 */
	class PSABoxSoftFileSenderImpl implements PSABoxSoftFileSender {
		private int company;
		private Brand brand;

		public PSABoxSoftFileSenderImpl(int company, Brand brand) {
			this.company = company;
			this.brand = brand;
		}

		@Override public void sendFile(String fileType, Path path) throws IOException {
			String psaBoxSoftSendPathString = null;
			String psaBoxSoftReceivePathString = null;

			switch( brand ) {
				case CITROEN: {
					psaBoxSoftSendPathString = configuration.getString(company,
							"company[{company}].psabox-soft.citroen.send-path");

					psaBoxSoftReceivePathString = configuration.getString(company,
							"company[{company}].psabox-soft.citroen.receive-path");

					break;
				}
				case PEUGEOT: {
					psaBoxSoftSendPathString = configuration.getString(company,
							"company[{company}].psabox-soft.peugeot.send-path");

					psaBoxSoftReceivePathString = configuration.getString(company,
							"company[{company}].psabox-soft.peugeot.receive-path");

					break;
				}
				default:
					throw new IOException("Unbekannter Hersteller: " + brand);
			}

			// A sender created while both paths were set fails here once either path has been
			// cleared in the configuration.
			if( !Utils.ensureNotEmpty(psaBoxSoftSendPathString, psaBoxSoftReceivePathString) )
				throw new IOException(
						"Der Pfad zur PSABox ist zwischenzeitlich invalide geworden. Bitte ein neues PSABoxSoftFileSender Objekt beziehen");

			// Only the send directory is checked on disk; the receive path only has to pass the
			// ensureNotEmpty check above.
			Path psaboxPathSend = Paths.get(psaBoxSoftSendPathString);

			if( !Files.exists(psaboxPathSend) )
				throw new IOException("Der SEND-Pfad existiert nicht");

			if( !Files.isDirectory(psaboxPathSend) )
				throw new IOException("Der SEND-Pfad ist kein Verzeichnis");

			if( !Files.exists(path) )
				throw new IOException(String.format("Die angegebene Datei existiert nicht: %s", path.toAbsolutePath().toString()));

			if( !Files.isRegularFile(path) )
				throw new IOException(
						String.format("Die angegebene Datei ist keine reguläre Datei: %s", path.toAbsolutePath().toString()));

			// The target name is the file type, a dot, and the current time formatted by the
			// DateUtils formatter. The source file's own name is not used.
			String filename = fileType + "." + LocalDateTime.now().format(DateUtils.dateTimeFormatter_yyyyMMddHHmmss);
			Path destPath = psaboxPathSend.resolve(filename);

			try {
				// The source file is copied, so it stays in place. Without copy options,
				// Files.copy fails if the target already exists, for example when two sends of the
				// same file type produce the same timestamp. That failure is rethrown with both
				// paths in the message and the original exception as cause.
				Files.copy(path, destPath);
			} catch( IOException e) {
				throw new IOException(String.format("Fehler beim kopieren von %s nach %s", path.toAbsolutePath().toString(),
						destPath.toAbsolutePath().toString()), e);
			}
		}
	}
}
