package de.pridanex.core.db.dmsmirror.importer;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.db.dmsmirror.csv.CSVCustomer;
import de.pridanex.api.db.dmsmirror.entity.MirrorCustomer;
import de.pridanex.api.utils.LoggerUtils;
import de.pridanex.core.db.dmsmirror.DMSMirrorEngine;
import de.pridanex.core.db.dmsmirror.EntityCopystation;
import de.pridanex.core.dms.cobol.CobolProxy;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.utils.DateUtils;
import de.pridanex.core.utils.Utils;
import de.fernausoft.csv.jlcp.CSVProcessingException;
import de.fernausoft.csv.jlcp.EntityReader;
import de.fernausoft.csv.jlcp.JLCPContext;
import de.fernausoft.csv.jlcp.Unmarshaller;
import de.lanvotix.globals.Country;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

/**
 * Keeps customers in sync both ways. Pending database changes (status 'U') are pushed to the DMS
 * one by one. Then DMS changes since the last sync are read from a CSV export and merged into the
 * database.
 */
public class CustomerImporter extends AbstractDatabaseImporter {
	
	private static final Logger logger = Logger.getLogger(CustomerImporter.class);
	
	// Unmarshaller für die CSV-Dateien
	private Unmarshaller csvUnmarshaller;

	/**
	 * Erzeugt den Importer samt Unmarshaller für die CSV-Kundendaten
	 * 
	 * @param databaseContext
	 * @throws de.pridanex.core.engine.EngineException
	 */
	public CustomerImporter(DMSMirrorEngine databaseContext) throws EngineException {
		
		super(databaseContext);
		
		try{
			// Only CSVCustomer is bound, so every record the reader returns is cast to
			// CSVCustomer.
			final JLCPContext context = JLCPContext.newInstance(CSVCustomer.class);
			csvUnmarshaller = context.createUnmarshaller();
		}catch(CSVProcessingException e){
			// Dieser Fehler darf niemals auftauchen
			throw new EngineException(e);
		}		
	}
	
	/**
	 * Liest alle Kundendaten der angegebenen Firma, welche nach einem bestimmten Datum geändert wurden aus dem DMS 
	 * und speichert diese in einer temporären Datei. Die temporäre Datei kann später als 
	 * Quelle für den Import genutzt werden.
	 * 
	 * @param lastSync				<p>Letzter Zeitpunkt der Synchronisierung. Es werden nur Daten eingelesen, die zu dem angegebenen
	 * 								Zeitpunkt nicht mehr aktuell waren. Demzufolge werden alle Daten bis zu diesem Zeitpunkt übersprungen.</p>
	 * @return						<p>Exportierte Datei oder null, wenn vom DMS keine Daten exportiert worden sind</p>
	 * @throws ImportException
	 */
	private File exportFromDMS(final short firma, final Date lastSync) throws ImportException {
		
		// Stays null when the DMS exported nothing. I/O and Cobol failures both become
		// ImportException.
		File ret = null;
		
		try
		{
			// Der Zugriff darf ausschließlich über die Cobol-Engine erfolgen, weil Cobol seine
			// eigene Dateiverwaltung hat!
			CobolProxy cobolProxy = this.dmsMirrorEngine.getCobolEngine().getCobolProxy();
			
			// Alle Kundendaten des DMS lesen (ab lastSync bzw. komplett neu)
			CobolProxy.FileResult result = cobolProxy.getCustomers(firma, lastSync);
			if(result == null)
			{
				// NULL bedeutet, dass vom DMS keine Daten exportiert worden sind
			}
			else
				ret = result.getFile();
		}
		catch(IOException e)
		{
			throw new ImportException(e);
		}
		catch(CobolRuntimeException e)
		{
			throw new ImportException(e);
		}
		
		return ret;
	}
	
	/**
	 * Exportiert Änderungen an Datensätzen von der Datenbank in das DMS
	 * 
	 * @param firma
	 * @throws ImportException
	 */
	private void exportIntoDMS(final short firma) throws ImportException {
		
		logger.debug("[exportData] Starte Kundenexport von firma '"+firma+"' in das DMS.");
	
		/* ============================================
		 * Exportvorgang in das DMS durchführen
		 * ============================================ */
		List<MirrorCustomer> customers = null;
		
		// Datenbanksession holen (volle Kontrolle über die Transaktion!)
		Session session = dmsMirrorEngine.getDatabaseEngine().getHibernateSession();
		// The finally block commits even when the export fails. Status resets of customers the DMS
		// already accepted are therefore kept and not pushed again.
		session.beginTransaction();
		
		File exportFile = null;
		
		try {
			// Für einfaches Mapping von MirrorCustomer (db) auf CSVCustomer (dms)
			@SuppressWarnings("deprecation")
			EntityCopystation copyStation = 
				this.dmsMirrorEngine.createEntityCopystation(MirrorCustomer.class, CSVCustomer.class);	
			
			Query<MirrorCustomer> q = session.createQuery("from MirrorCustomer WHERE firma = :firma AND status = :status", MirrorCustomer.class);
			q.setParameter("firma", firma);
			// 'U' marks records changed in the database that still wait for the DMS update. A
			// successful update clears it.
			q.setParameter("status", 'U');
			
			customers = q.list();
			
			// Nur wenn geänderte Datensätze vorhanden sind
			if(customers.size() > 0) {
				CSVExporter.ExportConfiguration confi = new CSVExporter.ExportConfiguration();
				confi.handleEmptyValuesAsDataFieldEraser = true;
				confi.useDataFieldDelimitter = false;
				// Same encoding the import uses to read the DMS files.
				confi.encoding = "ISO8859-1";
				
				// Geänderte Kunden einzeln in das DMS exportieren
				for(MirrorCustomer mirrorCustomer : customers) {
					
					logger.trace("Exportiere Kunde in das DMS. Firma:"+mirrorCustomer.getFirma()+", Nummer:"+mirrorCustomer.getKdnr());
					
					// Länderkürzel mit der Enumeration prüfen und korrigieren, damit das Update nicht fehlschlägt
					if(mirrorCustomer.getLand() != null) {
						Country c = Country.findCountry(mirrorCustomer.getLand());
						if(c == null) {
							c = Country.DE;
							LoggerUtils.warn(logger, "[exportData] firma:{0}, KDNR:{1}, ID:{2} - Der Datensatz enthält das ungültiges Länderkürzel ''{3}''. "
								+ "Umwandlung nach ''{4}''", 
								new Object[]{firma, mirrorCustomer.getKdnr(), mirrorCustomer.getId(), mirrorCustomer.getLand(), c.toString()});
						}
						mirrorCustomer.setLand(c.getAlpha2());
					}
					
					// 1. CSV-Datei schreiben
					// ------------
					exportFile = File.createTempFile("export", ".csv");					
					
					CSVCustomer csvCustomer = new CSVCustomer();						
					copyStation.copyEntity(mirrorCustomer, csvCustomer);
					// Doppelte Fields aufgrund von Konvertierung
					csvCustomer.setId(mirrorCustomer.getId());
					csvCustomer.setKdnr(mirrorCustomer.getKdnr());
					
					if(mirrorCustomer.getAnlageAm() != null) {
						csvCustomer.setAnlageAmDatum(mirrorCustomer.getAnlageAm());
						// Written as HHmmss00, the form importIntoDatabase reads back. For
						// example, 09:30:15.750 becomes "09301500", so milliseconds are lost.
						csvCustomer.setAnlageAmUhrzeit(CobolParamTimeFormat.format(mirrorCustomer.getAnlageAm()));
					}
					
					if(mirrorCustomer.getLetzteAenderungAm() != null) {
						csvCustomer.setLetzteAenderungAmDatum(mirrorCustomer.getLetzteAenderungAm());
						csvCustomer.setLetzteAenderungAmUhrzeit(CobolParamTimeFormat.format(mirrorCustomer.getLetzteAenderungAm()));
					}						
					
					CSVExporter.exportEntity(csvCustomer, exportFile, confi);
					
					// 2. Exportfile in der Datenbank speichern
					// ---------------
					saveIntoDatabase(logger, exportFile,  
							"UpdateCustomer.csv", 
							// Firma
							firma,
							"Import von Kundendaten (DB -> DMS)");
					
					// 3. CSV-Datei in das DMS importieren
					// ---------------
					try{
						this.dmsMirrorEngine.getCobolEngine().getCobolProxy().updateCustomers(exportFile, firma);
						// Erfolg: Update-Flag zurücksetzen
						mirrorCustomer.setStatus((Character)null);
						session.save(mirrorCustomer);
					}
					catch(CobolRuntimeException e)
					{
						// Fehlerstatuscode von Cobol holen (Eine 99-Meldung bedeutet Satzsperre und
						// wird nicht als fataler Fehler behandelt)
						if(e.getStatusCode() == 99)
						{
							// Status 99 (record lock) leaves the flag set, so the customer is
							// retried on the next run, and the loop moves on. Any other Cobol
							// error ends the whole export.
							logger.warn(String.format("DMS meldet Datensatzsperre beim Update von Datensatz %d (Firma:%d, KDNR:%d). Update-Flag für diesen Datensatz bleibt in der DB bestehen. Originalmeldung: %s",
									mirrorCustomer.getId(), mirrorCustomer.getFirma(), mirrorCustomer.getKdnr(), e.getLocalizedMessage()));
						}
						else
							throw e;
					}
					finally
					{
						// Nulling the field keeps the outer finally from deleting it again. That
						// outer delete only covers failures before this try, e.g. while writing
						// the CSV.
						exportFile.delete();
						exportFile = null;	
					}					
				}
			}
		}
		catch(RuntimeException e){
			logger.error("Fehler während des Imports der Daten in das DMS", e);
			throw new ImportException(e.getLocalizedMessage(), e);
		}
		catch(CobolRuntimeException | IOException | CSVProcessingException | InvocationTargetException | IllegalAccessException e) {
			logger.error("Fehler während des Imports der Daten in das DMS", e);
			throw new ImportException(e);
		}
		finally {
			// Transaktion abschließen (Die Session nicht schließen!)
			session.getTransaction().commit();
			
			// Unbedingt die Datei löschen (die Transaktion ist garantiert abgeschlossen)
			if(exportFile != null)
				exportFile.delete();
			
			logger.debug("[exportData] Kundenexport von firma '"+firma+"' abgeschlossen");
		}
	}
	
	/**
	 * Führt den Importvorgang in die Datenbank mit Hilfe einer CSV-Datei durch
	 * 
	 * @param csvFile			<p>CSV-Datei und deren Verzeichnisobjekt</p>
	 * @param firma				<p>Firma, welche eingelesen wird</p>
	 * @param lastSync			<p>Letzter Zeitpunkt der Synchronisierung oder null bei einer komplett neuen Synchronisation</p>
	 * @throws ImportException 
	 */
	private void importIntoDatabase(final File csvFile, final short firma, final Date lastSync) throws ImportException
	{
		LoggerUtils.debug(logger, "[importData] firma:{0} - Starte Importvorgang in die Datenbank. Quelle:{1}", new Object[]{firma, csvFile.getAbsolutePath()});
		
		/* ============================================
		 * Importvorgang in der Datenbank durchführen
		 * ============================================ */
		
		// Datenbanksession holen (volle Kontrolle über die Transaktion!)
		Session s = this.dmsMirrorEngine.getDatabaseEngine().getHibernateSession();
		Transaction transaction = s.beginTransaction();
		
		EntityReader reader = null;
		InputStreamReader csvStreamReader = null;
		
		// Set only after every record was processed. Otherwise the finally block rolls back all
		// changes from this file.
		boolean allFine = false;
		int count = 0;

		// Importierte Datei in der Datenbank für Protokollierung speichern
		// Der Zugriff erfolgt dabei über die ID der gespeicherten Datei
		int fileId = 0;
		boolean savedIntoDB = false;
		
		try
		{
			// CSV-Daten lesen und verarbeiten
			csvStreamReader = new InputStreamReader(new FileInputStream(csvFile), "ISO8859-1");
			reader = csvUnmarshaller.unmarshall(csvStreamReader);
			
			// Für einfaches Mapping von CSVCustomer (dms) auf MirrorCustomer (db)
			@SuppressWarnings("deprecation")
			EntityCopystation copyStation = 
				this.dmsMirrorEngine.createEntityCopystation(MirrorCustomer.class, CSVCustomer.class);	
			
			MirrorCustomer	mirrorEntity	= null;
			CSVCustomer		csvEntity		= null;
			
			while((csvEntity = (CSVCustomer)reader.read()) != null)
			{
				boolean	createNew	= false;					
				
				// Importfile in der Datenbank speichern und ID holen
				if(savedIntoDB == false)
				{
					// The file is stored at most once, and only if it holds at least one record.
					// Its ID (0 if storing failed) links every log entry of this run.
					fileId = saveIntoDatabase(logger, csvFile, "GetCustomer.csv", firma, "Export von Kundendaten (DMS -> DB)");	
					savedIntoDB = true;
				}
				
				// Wenn gar keine Daten synchronisiert worden sind
				if(lastSync == null)
				{
					// Full sync: there is no lookup and every record is created new, which relies
					// on no row with this ID existing yet.
					createNew		= true;
					mirrorEntity	= new MirrorCustomer();
					mirrorEntity.setId(csvEntity.getId());
					mirrorEntity.setFirma(firma);
				}
				else
				{
					// Schritt 1: Prüfen ob ein Datensatz vorhanden ist
					org.hibernate.query.Query<MirrorCustomer> query = 
						s.createQuery("from MirrorCustomer WHERE id = :id", MirrorCustomer.class);
					query.setParameter("id", csvEntity.getId());
					
					// Versuche den Datensatz aus der Datenbank zu holen
					mirrorEntity = query.uniqueResult();
					
					if(mirrorEntity == null)
					{
						createNew		= true;
						mirrorEntity	= new MirrorCustomer();
						mirrorEntity.setId(csvEntity.getId());
						mirrorEntity.setFirma(firma);
					}
				}
				
				// Schritt 2: Kundennummer auf die letzten fünf Stellen begrenzen
				String	timeStr	= "";
				// Keeps only the last five digits: 1234567 becomes 34567.
				int		kdnr	= csvEntity.getKdnr() % 100000;
				Date	anlageDatumDate		= null;
				Date	aenderungDatumDate	= null;
				boolean	timeError	= false;
				
				try
				{
					LoggerUtils.trace(logger, "[importData] firma:{0}, KDNR:{1} - Importiere Kunde", new Object[]{firma, kdnr});
					
					final DecimalFormat	timeFormat	= new DecimalFormat("000000000");
					// One Calendar serves both dates. setTime resets it before each use.
					final Calendar		cal			= Calendar.getInstance();
					
					// Wenn ein 'Anlage Am'-Wert vorhanden ist, wird versucht diesen umzubrechen
					if(csvEntity.getAnlageAmDatum() != null)
					{
						// The time offsets are added on top of the date's own time of day, so the
						// date value must carry none.
						cal.setTime(csvEntity.getAnlageAmDatum());
						
						String uhrCsv = csvEntity.getAnlageAmUhrzeit();
						
						if(Utils.ensureNotEmpty(uhrCsv) == false)
							uhrCsv = "000000000";

						// The DMS time is HHmmss plus hundredths; times ten gives nine digits
						// HHmmssSSS. For example, "14050912" -> 140509120 -> 14:05:09.120. When
						// ensureNotEmpty fails, the time is taken as zero, adding no offset.
						timeStr = timeFormat.format(Integer.parseInt(uhrCsv) * 10);
						
						cal.add(Calendar.HOUR_OF_DAY, Integer.parseInt(timeStr.substring(0, 2)));
						cal.add(Calendar.MINUTE, Integer.parseInt(timeStr.substring(2, 4)));
						cal.add(Calendar.SECOND, Integer.parseInt(timeStr.substring(4, 6)));
						cal.add(Calendar.MILLISECOND, Integer.parseInt(timeStr.substring(6, 9)));
						
						anlageDatumDate = cal.getTime();
					}
					
					// Wenn ein 'Änderung Am'-Wert vorhanden ist, wird versucht diesen umzubrechen
					if(csvEntity.getLetzteAenderungAmDatum() != null)
					{
						cal.setTime(csvEntity.getLetzteAenderungAmDatum());
						
						String uhrCsv = csvEntity.getLetzteAenderungAmUhrzeit();
						
						if(Utils.ensureNotEmpty(uhrCsv) == false)
							uhrCsv = "000000000";

						timeStr = timeFormat.format(Integer.parseInt(uhrCsv) * 10);
						
						cal.add(Calendar.HOUR_OF_DAY, Integer.parseInt(timeStr.substring(0, 2)));
						cal.add(Calendar.MINUTE, Integer.parseInt(timeStr.substring(2, 4)));
						cal.add(Calendar.SECOND, Integer.parseInt(timeStr.substring(4, 6)));
						cal.add(Calendar.MILLISECOND, Integer.parseInt(timeStr.substring(6, 9)));
						
						aenderungDatumDate = cal.getTime();
					}
				}
				catch(NumberFormatException e)
				{
					// On a non-numeric time, that date and any later one of this record stay null
					// and the stored values of those fields are kept. timeStr may show the last
					// successfully formatted value, not the failing input.
					logger.error("Es gab ein Problem beim Auslesen der Uhrzeit '"+timeStr+"': "+e.getLocalizedMessage(), e);
					timeError = true;
				}
				
				// Plausibilitätsprüfung nur wenn es ein vorhandener Datensatz ist
				if(createNew == false)
				{
					// Sollte dann nicht passieren!!
					if(mirrorEntity.isDeleted())
					{
						throw new ImportException("Der Kunde mit der ID "+mirrorEntity.getId()+" wurde als gelöscht markiert. Dies muss ein Fehler sein!");
					}

					// Each check throws, which leaves allFine false and rolls back every record of
					// this file.
					if(mirrorEntity.getFirma() != firma)
					{
						throw new ImportException("Der Kunde mit der ID "+mirrorEntity.getId()+" existiert in der Datenbank innerhalb einer anderen Firma. Dies muss ein Fehler sein!");
					}
					if(mirrorEntity.getKdnr() != kdnr)
					{
						throw new ImportException("Der Kunde mit der ID "+mirrorEntity.getId()+" existiert in der Datenbank mit einer anderen Kundennummer. Dies muss ein Fehler sein!");
					}

					// Der Datensatz in der Datenbank wartet noch auf eine Aktualisierung in das DMS:
					// der neuere Stand gewinnt
					else if(mirrorEntity.getStatus() != null && mirrorEntity.getStatus() == 'U')
					{
						// Reached only when the customer number matches. A missing change time on
						// either side counts as oldest. Only a strictly newer database time keeps
						// the local change; on a tie the DMS version wins.
						LocalDateTime dbChangeTime = DateUtils.asLocalDateTime((Date)mirrorEntity.getLetzteAenderungAm());
						LocalDateTime dmsChangeTime = DateUtils.asLocalDateTime(aenderungDatumDate);
						if(dbChangeTime == null) dbChangeTime = LocalDateTime.MIN;
						if(dmsChangeTime == null) dmsChangeTime = LocalDateTime.MIN;
						if(dbChangeTime.compareTo(dmsChangeTime) > 0)
						{
							LoggerUtils.warn(logger, "[importData] firma:{0}, KDNR:{1}, ID:{2} - Der Datensatz in der Datenbank ist neuer als der Datensatz im DMS "
								+ "und steht noch zum Update in das DMS aus. Die eingehende Änderung vom DMS wird verworfen "
								+ "und das Update-Flag in der Datenbank bleibt bestehen",
								new Object[]{firma, kdnr, mirrorEntity.getId()});
							// Skipped records are neither counted nor logged, and their 'U' flag
							// stays for the next DMS update.
							continue;
						}
						else
						{
							LoggerUtils.warn(logger, "[importData] firma:{0}, KDNR:{1}, ID:{2} - Der Datensatz in der Datenbank steht noch zum Update in das DMS aus. "
								+ "Er ist jedoch älter als der Datenbank aus dem DMS und wird daher durch die Änderung vom DMS "
								+ "überschrieben", new Object[]{firma, kdnr, mirrorEntity.getId()});
							// Status zurücksetzen, da Datensatz aktualisiert werden kann
							mirrorEntity.setStatus((Character)null);
						}
					}
					// Gleiches Änderungsdatum: die Synchronisierung wurde überlappend ausgeführt und
					// der Datensatz hat sich nicht geändert
					else if(Utils.equals(aenderungDatumDate, mirrorEntity.getLetzteAenderungAm()))
					{
						logger.debug("Überlappende Abfrage. Datensatz "+mirrorEntity.getId()+" hat sich nicht geändert "
							+ "und wird übersprungen");
						// Like the skip above: no count and no log entry.
						continue;
					}
				}			
				
				// Fehlerhafte Werte reparieren, die in den CSV-Dateien auftreten
				mirrorEntity.setKdnr(kdnr);
				// Umgewandelte Datumsfelder
				if(!timeError || anlageDatumDate != null)
					mirrorEntity.setAnlageAm(anlageDatumDate);
				// Number and dates are set before copyEntity. The all-zero bank fields below are
				// cleared on the CSV side so the copy carries null.
				if(!timeError || aenderungDatumDate != null)
					mirrorEntity.setLetzteAenderungAm(aenderungDatumDate);
				// Bankverbindungen, die nur aus Nullen bestehen, entfernen
				if("00000000".equals(csvEntity.getBlz()))
					csvEntity.setBlz(null);
				if("0000000000".equals(csvEntity.getKonto()))
					csvEntity.setKonto(null);
			
				// Einfaches Mapping von CSVCustomer (dms) auf MirrorCustomer (db)
				copyStation.copyEntity(csvEntity, mirrorEntity);
				s.saveOrUpdate(mirrorEntity);
				
				// Änderungen protokollieren
				count++;
				// One log entry per written record. createNew decides between INSERT and UPDATE.
				log(s, firma, "mirror_customer", mirrorEntity.getId(), 
						// Wenn Datensatz noch nicht vorhanden, dann einfügen, sonst aktualisieren
						createNew ? LogType.INSERT : LogType.UPDATE, new Date(), fileId);
			}
			
			if(count > 0)
				LoggerUtils.info(logger, "[importData] firma:{0} - {1} Datensätze importiert", new Object[]{firma, count});

			// Fertig!
			allFine = true;
		}
		catch(RuntimeException e)
		{
			// TODO: Handling für Dateien, welche nicht vollständig verarbeitet worden sind!
			logger.error("Daten konnten nicht vollständig eingeladen werden. Die Quelldatei wird in die Datenbank gespeichert");
			
			if(reader != null)
			{
				logger.error("Fehler während der Verarbeitung. Aktuelle Zeilenposition der CSV-Datei: "+reader.getCurrentLineNumber());
				logger.error("RAW-Daten der aktuellen CSV-Zeile: "+reader.getRAWDataRecord());
			}
			
			throw new ImportException(e.getLocalizedMessage(), e);
		}
		catch(IOException | CSVProcessingException e)
		{
			// TODO: Handling für Dateien, welche nicht vollständig verarbeitet worden sind!
			logger.error("Daten konnten nicht vollständig eingeladen werden. Die Quelldatei wird in die Datenbank gespeichert");
			
			throw new ImportException(e);
		}
		finally
		{
			// The reader is closed before the DMS export file is deleted. The file is removed on
			// success and on failure, leaving only the copy stored by saveIntoDatabase, if one was
			// made.
			if(reader != null)
			{
				try
				{
					reader.close();
				}
				catch(Exception e){}
			}
			else if(csvStreamReader != null)
			{
				try
				{
					csvStreamReader.close();
				}
				catch(IOException e){}
			}
			
			// CSV-Datei immer löschen
			csvFile.delete();
			
			// Datenbanktransaktion abschließen
			try
			{
				// Rollback errors are only logged; a failed commit is rethrown.
				if(allFine)
					transaction.commit();
				else
					transaction.rollback();
			}
			catch(HibernateException e){
				logger.error("Fehler während der Ausführung von commit/rollback!!", e);
				if(allFine)
					throw new ImportException(e);
			}
		}
		
		LoggerUtils.debug(logger, "[importData] firma:{0} - Importvorgang abgeschlossen", new Object[]{firma});
	}
	
	/**
	 * Exportiert zunächst Änderungen aus der Datenbank in das DMS.<br>
	 * <br>
	 * Anschließend werden alle Daten, die nach einem bestimmten Datum im DMS geändert wurden, abgefragt
	 * und in die Datenbank importiert.
	 * 
	 */
	@Override
	public void updateData(final short company, final Date lastSync) throws ImportException
	{
		long startTime = System.currentTimeMillis();
		
		LoggerUtils.debug(logger, "[updateData] firma:{0} Starte Update der Kundendaten", new Object[]{company});
		
		// Kundendaten in das DMS exportieren mit einem partiellen Update der Kundendaten
		this.exportIntoDMS(company);
		
		// Kundendaten aus dem DMS importieren und Datenbank aktualisieren
		final File externalFile = this.exportFromDMS(company, lastSync);
		
		// Null means the DMS exported nothing since lastSync, so nothing is imported.
		if(externalFile == null)
		{
			LoggerUtils.debug(logger, "[updateData] firma:{0} Kein Export vom DMS nötig. Cobol-Dateien nicht neuer als das Datum der letzten Synchronisation", new Object[]{company});
		}
		else
		{
			this.importIntoDatabase(externalFile, company, lastSync);
		}
		
		long diff = System.currentTimeMillis() - startTime;
		LoggerUtils.debug(logger, "[updateData] firma:{0} Update abgeschlossen. Laufzeit: {1}", new Object[]{company, Duration.ofMillis(diff).toString()});
	}

	@Override
	public void exportOnly(short company, Date lastSync) throws ImportException 
	{
		long startTime = System.currentTimeMillis();
		
		LoggerUtils.debug(logger, "[exportOnly] firma:{0} Starte reinen Export der Kundendaten", new Object[]{company});
		
		final File externalFile = this.exportFromDMS(company, lastSync);
		
		if(externalFile == null)
		{
			LoggerUtils.debug(logger, "[updateData] firma:{0} Kein Export vom DMS nötig. Cobol-Dateien nicht neuer als das Datum der letzten Synchronisation", new Object[]{company});
		}
		else
		{
			// The export file is neither imported nor deleted; it stays on disk at the logged
			// path.
			logger.info("Export der Kundendaten abgeschlossen [Firma "+company+"]: "+externalFile.getAbsolutePath());
		}
		
		long diff = System.currentTimeMillis() - startTime;
		LoggerUtils.debug(logger, "[exportOnly] firma:{0} Export abgeschlossen. Laufzeit: {1}", new Object[]{company, Duration.ofMillis(diff).toString()});
	}	

}
