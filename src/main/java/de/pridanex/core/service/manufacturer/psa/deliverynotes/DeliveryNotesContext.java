/*
 * Registers this object to receive PSABox Soft files of type XQ0093 for every company that has
 * Citroen or Peugeot delivery notes enabled. For each received file it writes one output file per
 * delivery note number into the DMS transfer directory. start and a non-test configChange call
 * applyConfiguration, which first drops all earlier registrations through disableAll and then
 * registers again; shutdown only drops them. receiveFile archives the file, splits it using a
 * persisted sequence per company and brand, may notify logged-in employees, and then deletes the
 * source file.
 */
package de.pridanex.core.service.manufacturer.psa.deliverynotes;

import de.pridanex.api.client.LoginSession;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.utils.LoggerUtils;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.DynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.psa.PSABoxSoftFileReceiver;
import de.pridanex.core.service.manufacturer.psa.PSAService;
import de.pridanex.core.utils.PersistenceConfigurationSequencer;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.kfz3000plus.shared.db.file.DatabaseFile;
import de.kfz3000plus.shared.db.file.DatabaseFileException;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.db.file.metadata.Metadata;
import de.kfz3000plus.shared.dto.EmployeeDto;
import de.kfz3000plus.shared.service.manufacturer.psa.ConfigurationParameter;
import de.kfz3000plus.shared.utils.Sequencer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DeliveryNotesContext implements DynamicSubService, ConfigurationParameter, PSABoxSoftFileReceiver {

	private static Logger logger = Logger.getLogger(DeliveryNotesContext.class);
	
	/**
	 * Used as the file type for registration and removal, as the archived file's name and as the
	 * prefix of every output file name.
	 */
	private static final String DELIVERY_NOTES_FILE_TYPE = "XQ0093";

	private PSAService psaService;
	
	/**
	 * A company number is added once per enabled brand, so it can appear twice; disableAll removes
	 * both brands for each entry either way.
	 */
	private List<Integer> activatedCompanies = new ArrayList<>();
	
	/**
	 * Sequencers are cached under their configuration key and created on first use by
	 * getSequencer.
	 */
	private Map<String, Sequencer> sequencerMap = new HashMap<>();
	
	/**
	 * Kept in memory only, keyed by company number and then by brand; adjustLastNotificationTime
	 * reads and updates it.
	 */
	private Map<Integer, Map<Brand, LocalDateTime>> lastNotificationTime = new HashMap<>();

	public DeliveryNotesContext(PSAService psaService) {
		this.psaService = psaService;
	}

	@Override
	public void start() throws ServiceException {
		applyConfiguration();
	}

	@Override
	public void shutdown() {
		disableAll();
	}

	/**
	 * Only checks settings: for each company and brand, enabling delivery notes needs a non-empty
	 * receive path for that brand, and a disabled brand is always Ok. The registrations change
	 * only when isTest is false.
	 */
	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		List<Firma> firmen = psaService.getServerContext().getDmsEngine().getFirmen();
		
		ConfigurationChangeEntry entry = null;
		
		for (Firma f : firmen) {
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].citroen.delivery-note.enabled");
			if (entry.getNewValue().getBoolean()) {
				ConfigurationChangeEntry checkPath = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.citroen.receive-path");
				if (checkPath.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				}
				else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "DeliveryNote (Citroen) in Firma " + f.getFirmenNr() + " benötigt den Pfad zur PSABox Soft dieses Herstellers");
				}
			}
			else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
			
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].peugeot.delivery-note.enabled");
			if (entry.getNewValue().getBoolean()) {
				ConfigurationChangeEntry checkPath = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].psabox-soft.peugeot.receive-path");
				if (checkPath.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				}
				else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "DeliveryNote (Peugeot) in Firma " + f.getFirmenNr() + " benötigt den Pfad zur PSABox Soft dieses Herstellers");
				}
			}
			else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
		}
		
		if (!isTest) {
			applyConfiguration();
		}
	}

	/**
	 * Calling disableAll first clears the old registrations and activatedCompanies, so repeated
	 * calls do not register a receiver twice.
	 */
	private synchronized void applyConfiguration() {
		disableAll();
		for (Firma firma : psaService.getServerContext().getDmsEngine().getFirmen()) {
			int firmNr = firma.getFirmenNr();
			if (psaService.getConfiguration().getBoolean(firmNr, "company[{company}].citroen.delivery-note.enabled")) {
				activatedCompanies.add(firmNr);
				logger.info("DeliveryNote für Firma " + firmNr + " und Marke Citroen wird aktiviert");
				psaService.addPSABoxSoftFileReceiver(firmNr, Brand.CITROEN, DELIVERY_NOTES_FILE_TYPE, this);
			}
			if (psaService.getConfiguration().getBoolean(firmNr, "company[{company}].peugeot.delivery-note.enabled")) {
				activatedCompanies.add(firmNr);
				logger.info("DeliveryNote für Firma " + firmNr + " und Marke Peugeot wird aktiviert");
				psaService.addPSABoxSoftFileReceiver(firmNr, Brand.PEUGEOT, DELIVERY_NOTES_FILE_TYPE, this);
			}
		}
	}

	private synchronized void disableAll() {
		// Returns early when nothing was registered, e.g. on a shutdown before start.
		if (activatedCompanies.size() == 0) {
			return;
		}
		
		for (Integer c : activatedCompanies) {
			logger.info("DeliveryNote für Firma " + c + " wird deaktiviert");
			psaService.removePSABoxSoftFileReceiver(c, Brand.CITROEN, DELIVERY_NOTES_FILE_TYPE);
			psaService.removePSABoxSoftFileReceiver(c, Brand.PEUGEOT, DELIVERY_NOTES_FILE_TYPE);
		}
		// Clearing the list lets the next applyConfiguration fill it from scratch.
		activatedCompanies.clear();
	}

	@Override
	public void startReceivingFiles() {
		// not needed 
	}

	/**
	 * Steps run in order: archive, create the target directory, group and write the delivery
	 * notes, notify, delete the source. An IOException from directory creation or from writing
	 * leaves the source file in place.
	 */
	@Override
	public void receiveFile(int company, Brand brand, String fileType, Path path) throws IOException {
		LoggerUtils.debug(logger, "[firma:{0}, Marke:{1}]. Datei {2} wird zum Einspielen im DMS geprüft", company, brand, path.getFileName().toString());
		DatabaseFileServer fileServer = psaService.getServiceFileServer();
		DatabaseFile dbFile = null;
		try {
			dbFile = fileServer.createDatabaseFileBuilder().
				from(path).
				setName(DELIVERY_NOTES_FILE_TYPE).
				setCompanyCode(company).
				setMediaType("text/plain").
				withMetadata(fileServer.createMetadataBuilder().
					setDirection(Metadata.Direction.Incoming).
					withDescription("Elektronische Lieferschein. Hersteller " + brand).
					setInterface(Interface.ID0431).
					setBrand(brand).
					isTraceFile().
					build()).
				build();
		} catch (DatabaseFileException e) {
			logger.error("Datei konnte nicht in der Datenbank archiviert werden", e);
		}
		// For company 3 and Peugeot this resolves to the transfer path of company 3 plus
		// peugeot/lieferschein/in.
		Path dmsImportPath = psaService.getServerContext().getDmsEngine().getTransferInterfacesPath(company).resolve(brand.toString().toLowerCase()).resolve("lieferschein").resolve("in");
		try {
			Files.createDirectories(dmsImportPath);
		} catch (IOException e) {
			throw new IOException("Das benötigte Verzeichnis zum Bereitstellen der Datei konnte nicht erstellt werden", e);
		}
		Sequencer sequencer = getSequencer(company, brand);
		try {
			Map<String, List<String>> lsMap = new HashMap<>();
			try (BufferedReader in = Files.newBufferedReader(path, Charset.forName("ISO8859-15"))) {
				String line = null;
				int row = 0;
				while ((line = in.readLine()) != null) {
					row++;
					// Only records whose first character is '1' are used; other lines, including
					// empty ones, are skipped without a message.
					if (!line.isEmpty() && line.charAt(0) == '1') {
						// Index 330 is read next, so a line needs at least 331 characters; shorter
						// ones are logged with their 1-based row and skipped.
						if (line.length() < 331) {
							LoggerUtils.error(logger, "[firma:{0}, Marke:{1}, DB-File-ID:{2}]. Datei {3} Zeile {4} enthält einen unbekannten Satzaufbau: Satzart == 1, aber Länge der Zeile < 331", company, brand, dbFile != null ? dbFile.getId() : null, path.getFileName(), "" + row);
							continue;
						}
						// Only records marked '2' at index 330 are used; correction notes are
						// skipped, per the German comment.
						if (line.charAt(330) != '2') {
							// nur neue Lieferscheine werden bereitgestellt, Korrekturlieferscheine noch nicht
							continue;
						}
						
						
						// Characters 25 to 34, trimmed, give the delivery note number; lines with
						// the same number go into one list in file order.
						String lsNummer = line.substring(25, 35).trim();
						List<String> lines = lsMap.get(lsNummer);
						if (lines == null) {
							lines = new ArrayList<String>();
							lsMap.put(lsNummer, lines);
						}
						lines.add(line);
					}
				}
			}
			if (!lsMap.isEmpty()) {
				LoggerUtils.info(logger, "[firma:{0}, Marke:{1}]. Es wurden {2} neue Lieferscheine bereit gestellt", company, brand, lsMap.size());
				for (String lsNummer : lsMap.keySet()) {
					List<String> lines = lsMap.get(lsNummer);
					// The name is the file type, then year-month-day, hour-minute, a sequence
					// number padded to three digits (7 becomes 007) and the note number. Each note
					// uses up one sequence number.
					Path targetFile = dmsImportPath.resolve(String.format("%s_%tY-%<tm-%<td_%<tH-%<tM_%03d_%s",DELIVERY_NOTES_FILE_TYPE, LocalDateTime.now(), sequencer.nextSequence(), lsNummer));
					// Each record is written in ISO8859-15 followed by CRLF, the same charset it
					// was read with.
					try (BufferedWriter writer = Files.newBufferedWriter(targetFile, Charset.forName("ISO8859-15"))) {
						for (String line : lines) {
							writer.write(line);
							writer.write("\r\n");
						}
					}
					// Output files get the source file's modification time instead of the time
					// they were written.
					Files.setLastModifiedTime(targetFile, Files.getLastModifiedTime(path));
					
					
				}
				
				// Map.put returns the previous time (null the first time), and the stored time is
				// updated for every file that yields notes, even if no message goes out.
				LocalDateTime lastNotification = adjustLastNotificationTime(company, brand);
				// Compared in whole minutes: a gap of 1 min 59 s gives 1 and sends nothing; 2 min
				// 0 s gives 2 and notifies. Files arriving every minute keep the message
				// suppressed.
				if (lastNotification == null || Duration.between(LocalDateTime.now(), lastNotification).abs().toMinutes() > 1) {
					List<LoginSession> loginSessions = psaService.getServerContext().getClientEngine().getLoginSessions(company);
					for (LoginSession loginSession : loginSessions) {
						EmployeeDto mitarbeiter = loginSession.getMitarbeiter();
						// Sessions with no employee, or employees who have not opted in, get no
						// message.
						if (mitarbeiter != null && mitarbeiter.isNotificationDeliveryNotes()) {
							psaService.getServerContext().getClientEngine().sendMessageNotification(mitarbeiter.getId(), company, null, "information", "Neuer Lieferschein (" + brand + ")", "Es wurde ein neuer Lieferein für den Hersteller " + brand + " zur Einspielung bereit gestellt", 0L, true, true, false);
						}
					}
				}
			}
		} catch (IOException e1) {
			// Wraps read and write failures with the target directory, so the source file is not
			// deleted.
			throw new IOException(String.format("Die Datei konnte nicht im Bereitstellungsverzeichnis %s erstellt werden", dmsImportPath.toAbsolutePath().toString()), e1);
		}
		LoggerUtils.trace(logger, "[firma:{0}, Marke:{1}]. Datei {2} wird nach Verarbeitung gelöscht", company, brand, path.toAbsolutePath().toString());
		try {
			// A file with no usable records is deleted too; a failed delete is only logged.
			Files.delete(path);
		} catch (IOException e) {
			LoggerUtils.error(logger, e, "[firma:{0}, Marke:{1}]. Datei {2} konnte nicht gelöscht werden", company, brand, path.toAbsolutePath().toString());
		}
		
	}

	@Override
	public void endReceivingFiles() {
		// not needed		
	}
	
	private Sequencer getSequencer(int companyNr, Brand brand) {
		// For company 3 and Peugeot the key is company[3].peugeot.delivery-note.sequencer, which
		// separates the sequences per company and brand.
		String key = String.format("company[%d].%s.delivery-note.sequencer",companyNr,brand.toString().toLowerCase());
		Sequencer sequencer = sequencerMap.get(key);
		if (sequencer == null) {
			// The range 0 to 999 matches the three-digit padding in the output file name.
			sequencer = new PersistenceConfigurationSequencer(psaService.getSettings(), key, 0, 999);
			sequencerMap.put(key, sequencer);
		}
		return sequencer;
	}
	
	private LocalDateTime adjustLastNotificationTime(int companyNr, Brand brand) {
		// The map for each company is created on its first notification.
		Map<Brand, LocalDateTime> companyMap = lastNotificationTime.get(companyNr);
		if (companyMap == null) {
			companyMap = new HashMap<>();
			lastNotificationTime.put(companyNr, companyMap);
		}
		return companyMap.put(brand, LocalDateTime.now());
	}

}
