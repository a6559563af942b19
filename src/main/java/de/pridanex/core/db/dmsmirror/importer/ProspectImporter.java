/*
 * Synchronizes prospect records in both directions between the mirror database and the DMS, which
 * is reached through a COBOL proxy. updateData first sends every prospect flagged 'U' for the
 * given firma to the DMS, one temporary CSV file per record. It then asks the DMS for a prospect
 * CSV based on lastSync and imports that file into the database in a single transaction.
 * exportOnly runs just the DMS fetch and logs where the file is. When a record is still flagged in
 * the database and is newer than the DMS copy, the database version is kept.
 */
package de.pridanex.core.db.dmsmirror.importer;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.db.dmsmirror.csv.CSVProspect;
import de.pridanex.api.db.dmsmirror.entity.MirrorProspect;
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
 * <div align="left">
 * <b>Abgleich der Interessenten zwischen DMS und Datenbank.</b><br>
 * <p>
 * Zum Update markierte Interessenten werden aus der Datenbank in das DMS exportiert. Anschließend werden
 * die Interessenten aus dem DMS als CSV-Datei geholt und in die Datenbank eingelesen.
 * </p>
 * <b>Hinweis:</b> Beim Export in das DMS werden leere Werte als Löschung der Datenfelder behandelt.<br>
 * </div>
 */
public class ProspectImporter extends AbstractDatabaseImporter
{
	/** {@link Logger} */
	private static final Logger logger = Logger.getLogger(ProspectImporter.class);
	/** {@link Unmarshaller} */
	private Unmarshaller csvUnmarshaller;

	/**
	 * Constructor
	 * @param dbContext {@link DMSMirrorEngine}
	 * @throws EngineException Bei einem internen Fehler
	 */
	public ProspectImporter(final DMSMirrorEngine dbContext)
	throws EngineException
	{
		// The unmarshaller is bound to CSVProspect once here and reused for every import. A
		// CSVProcessingException makes construction fail with an EngineException.
		super(dbContext);
		try
		{
			JLCPContext context = JLCPContext.newInstance(CSVProspect.class);
			this.csvUnmarshaller = context.createUnmarshaller();
		} catch(CSVProcessingException e)
		{
			throw new EngineException(e);
		}
	}

	/**
	 * Führt den Befehl im DMS aus und bekommt die resultierende CVS-Datei als Temporäre Datei zurück
	 * @param firma Die Firma
	 * @param lastSync Latest synchrnoization
	 * @return Temporäre CSV-Datei
	 * @throws ImportException Bei einem internen Fehler
	 */
	private File exportFromDMS(final short firma, Date lastSync)
	throws ImportException
	{
		try
		{
			// A null FileResult gives a null file. updateData and exportOnly read null as "nothing
			// newer than lastSync" and skip the import.
			CobolProxy cobolProxy = dmsMirrorEngine.getCobolEngine().getCobolProxy();
			CobolProxy.FileResult ret = cobolProxy.getProspects(firma, lastSync);
			return ret == null ? null : ret.getFile();
		} catch(IOException e)
		{
			throw new ImportException(e);
		} catch(CobolRuntimeException e)
		{
			throw new ImportException(e);
		}
	}
	
	/**
	 * Exportiert die Daten von der Datenbank in das DMS
	 * @param firma Die Firma
	 * @throws ImportException Bei einem internen Fehler
	 */
	private void exportIntoDMS(final short firma)
	throws ImportException
	{
		logger.debug("[Export] Starte Interessentenexport von firma '" + firma + "' in das DMS.");
		List<MirrorProspect> prospects = null;
		// The transaction starts before the try. The outer finally commits it whether or not the
		// loop finished, so status resets already saved for earlier prospects persist even when a
		// later one fails.
		Session session = this.dmsMirrorEngine.getDatabaseEngine().getHibernateSession();
		session.beginTransaction();
		File exportFile = null;
		try
		{
			EntityCopystation copyStation = dmsMirrorEngine.createEntityCopystation(MirrorProspect.class, CSVProspect.class);
			// Only prospects of this firma with status 'U' (marked for update) are selected.
			// Clearing the status further down removes a record from this selection on later runs.
			Query<MirrorProspect> q = session.createQuery("from MirrorProspect WHERE firma = :firma AND status = :status", MirrorProspect.class);
			q.setParameter("firma", firma);
			q.setParameter("status", 'U');
			prospects = q.list();
			// Schreiben der Exportdatei
			if(prospects.size() > 0)
			{
				CSVExporter.ExportConfiguration confi = new CSVExporter.ExportConfiguration();
				// The CSVProspect has no field-deleting flag of its own; this setting makes every
				// empty value in a record clear that field in the DMS.
				confi.handleEmptyValuesAsDataFieldEraser = true;
				confi.useDataFieldDelimitter = false;
				// This matches the encoding importIntoDatabase uses to read the CSV the DMS sends
				// back.
				confi.encoding = "ISO8859-1";
				for(MirrorProspect mirrorProspect : prospects)
				{
					logger.trace("Exportiere Interessent in das DMS. Firma:" + mirrorProspect.getFirma() + ", Nummer:" + mirrorProspect.getNr());
					if(mirrorProspect.getLand() != null)
					{
						// Country codes the lookup does not know are replaced by DE and logged,
						// and known ones are normalized to their alpha-2 form. The entity is
						// managed by the open session, so the changed code is written back at
						// commit even if the DMS update below is skipped because of a lock.
						Country c = Country.findCountry(mirrorProspect.getLand());
						if(c == null)
						{
							c = Country.DE;
							LoggerUtils.warn(logger, "[exportData] firma:{0}, Interessenten-Nr:{1}, ID:{2} - Der Datensatz enthält das ungültiges Länderkürzel ''{3}''. Umwandlung nach ''{4}''", firma, mirrorProspect.getNr(), mirrorProspect.getId(), mirrorProspect.getLand(), c.toString());
						}
						mirrorProspect.setLand(c.getAlpha2());
					}
					// Each prospect gets its own temporary file, which the inner finally deletes.
					// The outer finally only covers a file created when an exception happens
					// before the inner try is reached.
					exportFile = File.createTempFile("export", ".csv");
					CSVProspect csvProspect = new CSVProspect();
					// DBentity --> CSVEntity
					copyStation.copyEntity(mirrorProspect, csvProspect);
					// ID und Nummer setzen
					csvProspect.setId(mirrorProspect.getId());
					// Id and Nr are set explicitly after copyEntity so the DMS record keeps the
					// database keys.
					csvProspect.setNr(mirrorProspect.getNr());
					
					if(mirrorProspect.getAnlageAm() != null)
					{
						// Konvertiere das Datum + Uhrzeit-Timestamp-Datum in jeweils ein Datums- und Uhrzeitfeld
						csvProspect.setAnlageAmDatum(mirrorProspect.getAnlageAm());
						// The DMS stores the creation timestamp as a date field plus an integer
						// time field. The integer is parsed from the text produced by
						// CobolParamTimeFormat.
						csvProspect.setAnlageAmUhrzeit(Integer.parseInt(CobolParamTimeFormat.format(mirrorProspect.getAnlageAm())));
					}
					if(mirrorProspect.getLetzteAenderungAm() != null)
					{
						// Konvertiere das Datum + Uhrzeit-Timestamp-Datum in jeweils ein Datums- und Uhrzeitfeld
						csvProspect.setLetzteAenderungAmDatum(mirrorProspect.getLetzteAenderungAm());
						csvProspect.setLetzteAenderungAmUhrzeit(Integer.parseInt(CobolParamTimeFormat.format(mirrorProspect.getLetzteAenderungAm())));
					}
					CSVExporter.exportEntity(csvProspect, exportFile, confi);
					// The export file is stored in the database before it is sent, so it is kept
					// even if the DMS call fails.
					saveIntoDatabase(logger, exportFile, "UpdateProspect.csv", firma, "Import von Interessenten (DB -> DMS)");
					try
					{
						// CSV Datei zum DMS senden
						this.dmsMirrorEngine.getCobolEngine().getCobolProxy().updateProspects(exportFile, firma);
						// Wieder entfernen vom Update
						mirrorProspect.setStatus(null);
						// The status is cleared only after updateProspects returns without an
						// exception, so a failed send leaves the record flagged for the next run.
						session.save(mirrorProspect);
					} catch(CobolRuntimeException e)
					{
						// Prüfen, ob der Datensatz Locked ist
						if(e.getStatusCode() == 99)
						{
							// Locked. Nix tun. Das Update-Flag bleibt bestehen.
							logger.warn(String.format("DMS meldet Datensatzsperre beim Update von Datensatz %d (Firma:%d, Interessenten-Nr:%d). Update-Flag für diesen Datensatz bleibt in der DB bestehen. Originalmeldung: %s", mirrorProspect.getId(), mirrorProspect.getFirma(), mirrorProspect.getNr(), e.getLocalizedMessage()));
							// Status code 99 is treated as a record lock: the record keeps its 'U'
							// flag and the loop moves on to the next prospect. Any other COBOL
							// error is rethrown, which stops all remaining prospects.
							continue;
						}
						throw e;
					} finally
					{
						// Temporäre Datei wieder löschen und Referenz entfernen
						exportFile.delete();
						// Setting the reference to null stops the outer finally from deleting the
						// same file a second time.
						exportFile = null;
					}
				}
			}
		} catch(RuntimeException e) {
			logger.error("Fehler während des Imports der Daten in das DMS", e);
			// Unchecked failures are wrapped together with their message. The outer finally still
			// commits the transaction.
			throw new ImportException(e.getLocalizedMessage(), e);
		} catch(CobolRuntimeException | IOException | CSVProcessingException | InvocationTargetException | IllegalAccessException e)
		{
			logger.error("Fehler während des Imports der Daten in das DMS", e);
			throw new ImportException(e);
		} finally
		{
			session.getTransaction().commit();
			if(exportFile != null) exportFile.delete();
			logger.debug("[Export] Interessentenexport von firma '" + firma + "' abgeschlossen");
		}
	}
	
	/**
	 * Importiert die CSV-Datei ins DB-Format
	 * @param csvFile Die Temporäre CSV-Datei
	 * @param firma Die Firma
	 * @param lastSync Zeitpunkt der letzten Synchronisation oder null
	 * @throws ImportException Bei internem Fehler
	 */
	private void importIntoDatabase(final File csvFile, final short firma, Date lastSync)
	throws ImportException
	{
		LoggerUtils.debug(logger, "[importData] firma:{0} - Starte Importvorgang in die Datenbank. Quelle:{1}", firma, csvFile.getAbsolutePath());
		// Einlesen der CSV Datei
		Session s = dmsMirrorEngine.getDatabaseEngine().getHibernateSession();
		// Transaktion für Import
		Transaction transaction = s.beginTransaction();
		EntityReader reader = null;
		InputStreamReader csvStreamReader = null;
		boolean allFine = false;
		int count = 0;
		// fileId links each revision log entry to the archived CSV. It stays 0, and nothing is
		// archived, when the file has no records.
		int fileId = 0;
		boolean savedIntoDB = false;
		try
		{
			csvStreamReader = new InputStreamReader(new FileInputStream(csvFile), "ISO8859-1");
			reader = this.csvUnmarshaller.unmarshall(csvStreamReader);
			EntityCopystation copyStation = this.dmsMirrorEngine.createEntityCopystation(MirrorProspect.class, CSVProspect.class);
			MirrorProspect mirrorEntity = null;
			CSVProspect csvEntity = null;
			while((csvEntity = (CSVProspect) reader.read()) != null)
			{
				boolean createNew = false;
				// Wenn mindestens ein Datensatz vorhanden ist, kommt es zum Speichern der Datei in der Datenbank
				if(!savedIntoDB) {
					// The file is archived only once, and only when it yields at least one record.
					fileId = saveIntoDatabase(logger, csvFile, "GetProspects.csv", firma, "Export von Interessenten (DMS -> DB)");
					savedIntoDB = true;
				}
				// Prüfen ob der Datensatz neu ist oder existiert
				if(lastSync == null)
				{
					// Without lastSync every row is built as a new entity carrying its CSV id and
					// this firma, with no lookup in the database.
					createNew = true;
					mirrorEntity = new MirrorProspect();
					mirrorEntity.setId(csvEntity.getId());
					mirrorEntity.setFirma(firma);
				} else {
					// The lookup is by id only. The firma and Nr of a match are checked further
					// down.
					Query<MirrorProspect> query = s.createQuery("from MirrorProspect WHERE id = :id", MirrorProspect.class);
					query.setParameter("id", csvEntity.getId());
					mirrorEntity = query.uniqueResult();
					if(mirrorEntity == null) 
					{
						createNew = true;
						mirrorEntity = new MirrorProspect();
						mirrorEntity.setId(csvEntity.getId());
						mirrorEntity.setFirma(firma);
					}
				}
				// Datum + Uhrzeit-Angabe umwandeln in einen "normalen" kombinierten DB-Timestamp
				Date anlageDatumDate = null, aenderungDatumDate = null;
				String timeStr = "";
				try
				{
					// The time field is multiplied by 10 and padded to nine digits, then split
					// into hour, minute, second and millisecond. For example, 14302512 becomes
					// "143025120", which gives 14:30:25.120 added to the date.
					DecimalFormat timeFormat = new DecimalFormat("000000000");
					Calendar cal = Calendar.getInstance();
					if(csvEntity.getAnlageAmDatum() != null)
					{
						// setTime resets the shared Calendar, so the change-date calculation below
						// does not start from the creation value.
						cal.setTime(csvEntity.getAnlageAmDatum());
						timeStr = timeFormat.format(csvEntity.getAnlageAmUhrzeit() * 10);
						cal.add(Calendar.HOUR_OF_DAY, Integer.parseInt(timeStr.substring(0, 2)));
						cal.add(Calendar.MINUTE, Integer.parseInt(timeStr.substring(2, 4)));
						cal.add(Calendar.SECOND, Integer.parseInt(timeStr.substring(4, 6)));
						cal.add(Calendar.MILLISECOND, Integer.parseInt(timeStr.substring(6, 9)));
						anlageDatumDate = cal.getTime();
					}
					if(csvEntity.getLetzteAenderungAmDatum() != null)
					{
						cal.setTime(csvEntity.getLetzteAenderungAmDatum());
						timeStr = timeFormat.format(csvEntity.getLetzteAenderungAmUhrzeit() * 10);
						cal.add(Calendar.HOUR_OF_DAY, Integer.parseInt(timeStr.substring(0, 2)));
						cal.add(Calendar.MINUTE, Integer.parseInt(timeStr.substring(2, 4)));
						cal.add(Calendar.SECOND, Integer.parseInt(timeStr.substring(4, 6)));
						cal.add(Calendar.MILLISECOND, Integer.parseInt(timeStr.substring(6, 9)));
						aenderungDatumDate = cal.getTime();
					}
				} catch(NumberFormatException e)
				{
					// A bad time value is only logged. Any date not yet computed stays null and is
					// stored as null, and the row is still imported.
					logger.error("Es gab ein Problem beim Auslesen der Uhrzeit '" + timeStr + "': " + e.getLocalizedMessage(), e);
				}
				if(!createNew)
				{
					if(mirrorEntity.isDeleted())
					{
						// Each of these three consistency failures throws, which rolls back the
						// whole file rather than skipping the row.
						throw new ImportException("Der Interessent mit der ID " + mirrorEntity.getId() + " wurde als gelöscht markiert. Dies muss ein Fehler sein!");
					}
					// Firma prüfen
					if(mirrorEntity.getFirma() != firma)
					{
						throw new ImportException("Der Interessent mit der ID " + mirrorEntity.getId() + " existiert in der Datenbank innerhalb einer anderen Firma. Dies muss ein Fehler sein!");
					}
					// Nummer prüfen
					if(mirrorEntity.getNr() != csvEntity.getNr())
					{
						throw new ImportException("Der Interessent mit der ID " + mirrorEntity.getId() + " existiert in der Datenbank mit einer anderen Interessentennummer. Dies muss ein Fehler sein!");
					}
					// Prüfen, ob es ein Overlaps auf dem gleichen Datensatz ist
					if(mirrorEntity.getStatus() != null && mirrorEntity.getStatus() == 'U')
					{
						// A record still flagged for export conflicts with the incoming DMS row. A
						// missing timestamp on either side becomes LocalDateTime.MIN, so it counts
						// as the oldest.
						LocalDateTime dbChangeTime = DateUtils.asLocalDateTime((Date) mirrorEntity.getLetzteAenderungAm());
						LocalDateTime dmsChangeTime = DateUtils.asLocalDateTime(aenderungDatumDate);
						if(dbChangeTime == null) dbChangeTime = LocalDateTime.MIN;
						if(dmsChangeTime == null) dmsChangeTime = LocalDateTime.MIN;
						// Prüfen, wer aktueller ist: die DB oder das CSV
						if(dbChangeTime.compareTo(dmsChangeTime) > 0)
						{
							// Ein neuer Datensatz wurde in der DB gespeichert und lagt noch an zum Export in das DMS an
							LoggerUtils.warn(logger, "[importData] firma:{0}, Interessenten-Nr:{1}, ID:{2} - Der Datensatz in der Datenbank ist neuer als der Datensatz im DMS und steht noch zum Update in das DMS aus. Die eingehende Änderung vom DMS wird verworfen und das Update-Flag in der Datenbank bleibt bestehen", firma, mirrorEntity.getNr(), mirrorEntity.getId());
							// The database copy is strictly newer, so the DMS row is dropped and
							// the flag stays for the next export. When both times are equal, the
							// else branch lets the DMS win.
							continue;
						} else
						{
							LoggerUtils.warn(logger, "[importData] firma:{0}, Interessenten-Nr:{1}, ID:{2} - Der Datensatz in der Datenbank steht noch zum Update in das DMS aus. Er ist jedoch älter als der Datenbank aus dem DMS und wird daher durch die Änderung vom DMS überschrieben", firma, mirrorEntity.getNr(), mirrorEntity.getId());
							mirrorEntity.setStatus(null);
						}
					} else if(Utils.equals(aenderungDatumDate, mirrorEntity.getLetzteAenderungAm()))
					{
						// When the change time equals the stored one, the row was already imported
						// by an earlier, overlapping query and is skipped.
						logger.debug("Überlappende Abfrage. Datensatz " + mirrorEntity.getId() + " hat sich nicht geändert und wird übersprungen");
						continue;
					}
				}
				// Nr and the combined timestamps are set before copyEntity, which then copies the
				// remaining CSV fields onto the entity.
				mirrorEntity.setNr(csvEntity.getNr());
				mirrorEntity.setAnlageAm(anlageDatumDate);
				mirrorEntity.setLetzteAenderungAm(aenderungDatumDate);
				
				copyStation.copyEntity(csvEntity, mirrorEntity);
				// Übergebe die Daten in die DB
				s.saveOrUpdate(mirrorEntity);
				// count includes only saved rows. Rows skipped because of conflicts or unchanged
				// data are not counted.
				count++;
				// RevisionLog
				log(s, firma, "mirror_prospect", mirrorEntity.getId(), createNew ? LogType.INSERT : LogType.UPDATE, new Date(), fileId);
			}
			if(count > 0)
			{
				LoggerUtils.info(logger, "[importData] firma:{0} - {1} Datensätze importiert", firma, count);
			}
			// Flag für fertige Transaktion
			allFine = true;
		} catch(RuntimeException e)
		{
			// The reader's line number and raw record are logged to locate the CSV line that
			// failed.
			logger.error("Daten konnten nicht vollständig eingeladen werden. Die Quelldatei wird in die Datenbank gespeichert");
			if(reader != null)
			{
				logger.error("Fehler während der Verarbeitung. Aktuelle Zeilenposition der CSV-Datei: " + reader.getCurrentLineNumber());
				logger.error("RAW-Daten der aktuellen CSV-Zeile: " + reader.getRAWDataRecord());
			}
			throw new ImportException(e.getLocalizedMessage(), e);
		} catch(IOException | CSVProcessingException e)
		{
			logger.error("Daten konnten nicht vollständig eingeladen werden. Die Quelldatei wird in die Datenbank gespeichert");
			throw new ImportException(e);
		} finally
		{
			// The stream is closed directly only when the reader was never created. Errors while
			// closing are ignored so they cannot hide the original exception.
			if(reader != null)
			{
				try
				{
					reader.close();
				} catch(Exception e1)
				{
				}
			} else if(csvStreamReader != null)
			{
				try
				{
					csvStreamReader.close();
				} catch(IOException e1)
				{
				}
			}
			// The temporary CSV is deleted in every case. Its content survives only through the
			// database copy made when the first record was read.
			csvFile.delete();
			try
			{
				if(allFine)
				{
					transaction.commit();
				} else transaction.rollback();
			} catch(HibernateException e)
			{
				logger.error("Fehler während der Ausführung von commit/rollback!!", e);
				// Only a failed commit is rethrown. A failed rollback is just logged, so the
				// exception that caused the rollback keeps propagating.
				if(allFine)
					throw new ImportException(e);
			}
		}
		LoggerUtils.debug(logger, "[importData] firma:{0} - Importvorgang abgeschlossen", firma);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateData(short company, Date lastSync)
	throws ImportException
	{
		long start = System.currentTimeMillis();
		LoggerUtils.debug(logger, "[updateData] firma:{0} Starte Update der Interessenten", company);
		// Pending database changes are pushed first. Records that stay flagged, for example
		// because of a DMS lock, are then protected by the conflict check during the import that
		// follows.
		exportIntoDMS(company);
		// lastSync is passed to both the DMS fetch and the import. A null value makes the import
		// treat every row as new.
		File csvFile = exportFromDMS(company, lastSync);
		if(csvFile == null) LoggerUtils.debug(logger, "[updateData] firma:{0} Kein Export vom DMS nötig. Cobol-Dateien nicht neuer als das Datum der letzten Synchronisation", company);
		else importIntoDatabase(csvFile, company, lastSync);
		LoggerUtils.debug(logger, "[updateData] firma:{0} Update abgeschlossen. Laufzeit: {1}", company, Duration.ofMillis(System.currentTimeMillis() - start).toString());
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void exportOnly(short company, Date lastSync)
	throws ImportException
	{
		long start = System.currentTimeMillis();
		LoggerUtils.debug(logger, "[exportOnly] firma:{0} Starte reinen Export der Interessenten", company);
		File csvFile = exportFromDMS(company, lastSync);
		// A null file here has the same meaning as in updateData, and nothing further is done.
		if(csvFile == null) LoggerUtils.debug(logger, "[updateData] firma:{0} Kein Export vom DMS nötig. Cobol-Dateien nicht neuer als das Datum der letzten Synchronisation", company);
		else logger.info("Export der Interessenten abgeschlossen [Firma " + company + "]: " + csvFile.getAbsolutePath());
		// The fetched file is neither imported nor deleted here. Only its path is reported.
		LoggerUtils.debug(logger, "[exportOnly] firma:{0} Export abgeschlossen. Laufzeit: {1}", company, Duration.ofMillis(System.currentTimeMillis() - start).toString());
	}
}
