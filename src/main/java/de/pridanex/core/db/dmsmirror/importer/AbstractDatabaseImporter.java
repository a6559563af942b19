package de.pridanex.core.db.dmsmirror.importer;

import de.pridanex.api.db.dmsmirror.entity.MirrorLog;
import de.pridanex.core.db.dmsmirror.DMSMirrorEngine;
import de.kfz3000plus.shared.db.file.DatabaseFile;
import de.kfz3000plus.shared.db.file.DatabaseFileException;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.db.file.metadata.Metadata;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Base for importers that sync one company's data between the DMS and the mirror database.
 * Subclasses share the file-storage and change-log helpers defined here.
 */
public abstract class AbstractDatabaseImporter {

	protected DMSMirrorEngine dmsMirrorEngine;
	
	public AbstractDatabaseImporter(DMSMirrorEngine dmsMirrorEngine)
	{
		this.dmsMirrorEngine = dmsMirrorEngine;
	}
	
	/**
	 * Typen für Protokolleinträge als ENUM
	 */
	public enum LogType {INSERT, UPDATE, DELETE, MOVE};
	
	/**
	 * Führt ein komplettes Update der Daten durch
	 * 
	 * @param companyCode				<p>Firmennummer</p>
	 * @param lastSuccessfullSync		<p>Datum und Uhrzeit der letzten Datenaktualisierung. Andernfalls null bei einer komplett neuen Synchronisation</p>
	 * @throws ImportException			<p>Wird ausgelöst, wenn beim Import der Daten ein Fehler aufgetreten ist</p>
	 */
	public abstract void updateData(short companyCode, Date lastSuccessfullSync) throws ImportException;
	
	/**
	 * Führt einen reinen Export vom DMS durch
	 * 
	 * @param companyCode				<p>Firmennummer</p>
	 * @param lastSuccessfullSync		<p>Datum und Uhrzeit der letzten Datenaktualisierung. Andernfalls null bei einer komplett neuen Synchronisation</p>
	 * @throws ImportException			<p>Wird ausgelöst, wenn beim Import der Daten ein Fehler aufgetreten ist</p>
	 */
	public abstract void exportOnly(short companyCode, Date lastSuccessfullSync) throws ImportException;
	
	/**
	 * Shared static SimpleDateFormat instances are not thread-safe, so they must not be used from
	 * concurrent threads. The time pattern appends two literal zeros, so 14:05:09 becomes
	 * "14050900".
	 */
	public static final SimpleDateFormat CobolParamDateFormat = new SimpleDateFormat("yyyyMMdd");
	public static final SimpleDateFormat CobolParamTimeFormat = new SimpleDateFormat("HHmmss00");
	
	/**
	 * Speichert eine CSV-Datei in der Datenbank
	 * 
	 * @param logger
	 * @param csvFile
	 * @param fileName
	 * @param companyCode
	 * @param description
	 * @return								<p>ID der Datei in der Datenbank</p>
	 */
	protected int saveIntoDatabase(Logger logger, File csvFile, String fileName, short companyCode, String description)
	{
		return this.saveIntoDatabase(logger, csvFile.toPath(), fileName, companyCode, description, "text/csv");
	}
	
	/**
	 * Returns 0 when nothing was stored: the file is over the size limit, an I/O error occurred,
	 * or a database file error occurred. Failures are only logged, never thrown.
	 */
	protected int saveIntoDatabase(Logger logger, Path path, String fileName, short companyCode, String description, String mediaType)
	{	
		// Importfile in der Datenbank speichern und ID holen
		DatabaseFile dbFile = null;
		try 
		{
			// 104857600 bytes = 100 * 1024 * 1024, i.e. 100 MB. Larger files are skipped with a
			// warning and yield 0.
			if(Files.size(path) > 104857600)
			{
				logger.warn("Speicherung von Dateien größer als 100MB werden nicht durchgeführt");
			}
			else
			{
				DatabaseFileServer databaseFileServer = dmsMirrorEngine.getDatabaseEngine().getFileServer(null);		
				dbFile = databaseFileServer.createDatabaseFileBuilder()
					.from(path)
					.setName(fileName)
					.setCompanyCode(companyCode)
					.setMediaType(mediaType)
					.withMetadata(databaseFileServer.createMetadataBuilder()
						.setDirection(Metadata.Direction.Local)
						.withDescription(description)
						.addTag("MIRROR_DB")
						.isTraceFile()
						.build())
					.build();				
			}
		} 
		catch (IOException | DatabaseFileException e)
		{
			logger.warn("Fehler beim Speichern der Daten in der Datenbank", e);			
		}
		return	(dbFile != null) ? dbFile.getId() : 0;
	}
	
	/**
	 * Schreibt einen Eintrag in das Änderungsprotokoll
	 * 
	 * @param s
	 * @param firma
	 * @param table
	 * @param pk
	 * @param type
	 * @param logDate
	 * @param fileId
	 */
	void log(Session s, short firma, String table, int pk, LogType type, Date logDate, int fileId) 
	{
		MirrorLog log = new MirrorLog();
		log.setCompany(firma);
		log.setTableName(table);
		log.setTablePk(pk);
		log.setLogTime(logDate);
		// char wird in der Datenbank gespeichert daher switch/case
		switch(type) 
		{
		case INSERT:
			log.setType('I');
			break;
		case UPDATE:
			log.setType('U');
			break;
		case DELETE:
			log.setType('D');
			break;
		case MOVE:
			log.setType('M');
			break;
		default:
			// Reached only if a constant is added to LogType without a character mapped here.
			throw new IllegalArgumentException("Unbekannter LogType: "+type);
		}
		// Wenn eine Datei mit ins Protokoll geschrieben wird
		if(fileId != 0)
		{
			log.setFileId(fileId);
		}
		
		// Saved in the caller's session. Committing is left to the caller's transaction.
		s.save(log);
	}

}
