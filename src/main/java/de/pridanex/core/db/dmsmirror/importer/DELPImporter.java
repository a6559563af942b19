package de.pridanex.core.db.dmsmirror.importer;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.db.dmsmirror.csv.CSVDelp;
import de.pridanex.api.db.dmsmirror.entity.MirrorCustomer;
import de.pridanex.api.db.dmsmirror.entity.MirrorDelp;
import de.pridanex.api.db.dmsmirror.entity.MirrorProspect;
import de.pridanex.api.db.dmsmirror.entity.MirrorVehicle;
import de.pridanex.api.utils.LoggerUtils;
import de.pridanex.core.db.dmsmirror.DMSMirrorEngine;
import de.pridanex.core.db.dmsmirror.EntityCopystation;
import de.pridanex.core.dms.CompanyJointlyDataException;
import de.pridanex.core.dms.cobol.CobolProxy;
import de.pridanex.core.engine.EngineException;
import de.fernausoft.csv.jlcp.CSVProcessingException;
import de.fernausoft.csv.jlcp.EntityReader;
import de.fernausoft.csv.jlcp.JLCPContext;
import de.fernausoft.csv.jlcp.Unmarshaller;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

/**
 * Import der Löschdaten in das Schema des CRM-Servers
 */
public class DELPImporter extends AbstractDatabaseImporter {
	private static final Logger logger = Logger.getLogger(DELPImporter.class);

	/* Status in der DB für die verarbeiteten Daten */
	private static final short PROCESSED_STATUS_NOT_UNDERSTOOD = 1; // Der Datensatz ist mit einem Fehler aufgrund unbekannter Daten verarbeitet worden
	private static final short PROCESSED_STATUS_UNDERSTOOD_IGNORED = 2; // Der Datensatz ist absichtlich ignoriert worden
	@SuppressWarnings("unused")
	private static final short PROCESSED_STATUS_UNDERSTOOD_EXECUTED_WITH_ERROR = 3; // Der Datensatz ist mit einem Fehler verarbeitet worden
	private static final short PROCESSED_STATUS_UNDERSTOOD_EXECUTED_WITH_WARNING = 4; // Der Datensatz ist mit einer Warnung verarbeitet worden
	private static final short PROCESSED_STATUS_UNDERSTOOD_EXECUTED = 5; // Der Datensatz ist vollständig und ohne Probleme verarbeitet worden

	private Unmarshaller csvUnmarshaller;

	public DELPImporter(DMSMirrorEngine databaseContext) throws EngineException {
		super(databaseContext);
		try {
			// The unmarshaller is bound to CSVDelp and built once per importer instance. A setup
			// error prevents the importer from being created.
			JLCPContext context = JLCPContext.newInstance(CSVDelp.class);
			csvUnmarshaller = context.createUnmarshaller();
		} catch (CSVProcessingException e) {
			throw new EngineException(e);
		}
	}
	
    /**
     * Wrapper für den Zugriff auf die CobolProxy.
     * Erstellt die CSV-Datei mit den Löschdaten
     *
     * @param firma     Aktuell verarbeitete Firma
     * @param lastSync  Datum der letzten Synchronisation
     * @return  Referenz auf das Cobol-File
     * @throws  ImportException  ein Fehler ist aufgetreten der in einem COBOL-Fehler resultiert
     */
    private File exportFromDMS(final short firma, final Date lastSync) throws ImportException {
        try {
        	CobolProxy cobolProxy = dmsMirrorEngine.getCobolEngine().getCobolProxy();
        	CobolProxy.FileResult ret = cobolProxy.getDeletedRecords(firma, lastSync);
        	// A null result means no export was produced. Callers treat that as "nothing newer
        	// than lastSync".
        	if (ret == null) return null;
            return ret.getFile();
        } catch (IOException e) {
            throw new ImportException(e);
        } catch (CobolRuntimeException e) {
            throw new ImportException(e);
        }
    }
    
    /**
     * Einlesen und Verarbeiten einer Importdatei der COBOL-Prozedur
     *
     * Hier sind die Datensätze direkt aus der COBOL-Prozedur verfügber. Diese Daten
     * werden hier in das Schema des CRM-Servers für weitere Verarbeitungen eingelesen.
     * Das Schema (die JPA- und DB-Klassen) ist über das api-Projekt zu beziehen.
     *
     * @param csvFile           Die Importdatei
     * @param firma             Aktuell verarbeitete Firma
     * @throws ImportException  Fehler bei der Verarbeitung der Daten
     */
    @SuppressWarnings("resource")
	private void importIntoDatabase(final File csvFile, final short firma) throws ImportException {
    	LoggerUtils.debug(logger, "[importIntoDatabase] firma:{0} - Starte Importvorgang in die Datenbank. Quelle:{1}", firma, csvFile.getAbsolutePath());
    	
        Session s = dmsMirrorEngine.getDatabaseEngine().getHibernateSession();
        Transaction transaction = s.beginTransaction();
        EntityReader reader = null;
        FileInputStream csvStream = null;
        // Kept local because SimpleDateFormat holds parse state and must not be shared across
        // threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-ddHHmmssS");
        int fileId = 0;
        boolean savedIntoDB = false;

        try {
        	// The export is decoded as ISO-8859-1. Comment checks such as "gelöscht" and "geändert
        	// in" only match if the umlauts are decoded that way.
        	csvStream = new FileInputStream(csvFile);
        	reader = csvUnmarshaller.unmarshall(new InputStreamReader(csvStream, "ISO8859-1"));
            EntityCopystation copyStation = dmsMirrorEngine.createEntityCopystation(MirrorDelp.class, CSVDelp.class);
            MirrorDelp entity = null;
            CSVDelp csvEntity = null;
            int count = 0;
            while ((csvEntity = (CSVDelp) reader.read()) != null) {
            	count++;
            	// The source file is stored only once the first record has been read. An empty
            	// export therefore stores nothing, and fileId stays 0.
            	if (!savedIntoDB) {
                	// Daten aus dem CobolZugriff zunächst direkt in die Datenbank speichern
            		fileId = saveIntoDatabase(logger, csvFile, "GetDelp.csv", firma, "Export von Löschdaten (DMS -> DB)");
                	savedIntoDB = true;
            	}

                String entityDate = csvEntity.getDate();
                String entityTime = csvEntity.getTime();

                // Uhrzeit mit führenden Nullen auf 8 Stellen auffüllen und eine Null anhängen
                while (entityTime.length() < 8) entityTime = "0" + entityTime;
                // SimpleDateFormat gives the last field of a run of digits all the remaining
                // digits, so "S" takes everything after the seconds. The eight-digit time is
                // HHmmss plus hundredths, and the appended zero turns the hundredths into
                // milliseconds. For example, "9301512" pads to "09301512", becomes "093015120" and
                // parses as 09:30:15.120. Without the zero, the "12" would be read as 12 ms.
                entityTime = entityTime + "0";

                // Parsing needs the date as "yyyy-MM-dd" with dashes, directly followed by the
                // time string. A date that doesn't match throws a ParseException, which aborts the
                // whole file. A null time already fails at length() above with a
                // NullPointerException and also aborts the file.
                Date zeitstempel = simpleDateFormat.parse(entityDate+entityTime);
                
                Query<MirrorDelp> q = s.createQuery("from MirrorDelp WHERE firma = :firma AND datum = :date AND lfdnr = :lfdnr", MirrorDelp.class);
                q.setParameter("firma", firma);
                q.setParameter("date", zeitstempel);
                q.setParameter("lfdnr", csvEntity.getLdfnr());
                
                // Datensatz suchen, um doppelte Verarbeitung zu vermeiden
                entity = q.uniqueResult();
                if (entity == null) {
                	entity = new MirrorDelp();
                	entity.setFirma(firma);
                	entity.setDatum(zeitstempel);
                	entity.setLfdnr(csvEntity.getLdfnr());
                	entity.setReferenceId(csvEntity.getId());
                	logger.debug("Datensatz: "+count+" -> ("+firma+", "+zeitstempel+", "+csvEntity.getLdfnr()+")");
                	copyStation.copyEntity(csvEntity, entity);
                	
                	// Weitere Analyse und Bereinigung des gelöschten Records
                	handleDelp(s, entity, fileId);
            		// handleDelp runs before save, so the processed state and log are part of the
            		// stored row. Records it rejects as not understood are still saved. When
            		// handleDelp throws instead, the loop ends, nothing is committed, and the
            		// finally block rolls back every record of this file.
            		s.save(entity);
                } else {
                	logger.trace("Der DELP Eintrag wurde bereits verarbeitet");
                	// Skipped duplicates are not counted, so count numbers only the rows that are
                	// newly written.
                	count--;
                	logMirrorDelp(entity, Level.TRACE);
                }
            }

        	transaction.commit();
        } catch (RuntimeException e) {
            logger.error("Daten konnten nicht vollständig eingeladen werden. Die Quelldatei wird in die Datenbank gespeichert");
            if (reader != null) {
                logger.error("Fehler während der Verarbeitung. Aktuelle Zeilenposition der CSV-Datei: "+reader.getCurrentLineNumber());
                logger.error("RAW-Daten der aktuellen CSV-Zeile: "+reader.getRAWDataRecord());
            }
        	throw new ImportException(e.getLocalizedMessage(), e);
		} catch (IOException
				| CSVProcessingException
				| ParseException
				| CompanyJointlyDataException e) {
            logger.error("Daten konnten nicht vollständig eingeladen werden. Die Quelldatei wird in die Datenbank gespeichert");
            if (reader != null) {
                logger.error("Fehler während der Verarbeitung. Aktuelle Zeilenposition der CSV-Datei: "+reader.getCurrentLineNumber());
                logger.error("RAW-Daten der aktuellen CSV-Zeile: "+reader.getRAWDataRecord());
            }
        	throw new ImportException(e);
        } finally {
            if (reader != null) {
            	try {
            		reader.close();
            	} catch (Exception e) {
            		// Fehler beim Schließen werden ignoriert
            	}
            } else if (csvStream != null) {
            	try {
            		csvStream.close();
            	} catch (IOException e) {
            		// Fehler beim Schließen werden ignoriert
            	}
            }
            // The export file is deleted after both success and failure. A failed run leaves no
            // local file to retry from.
            csvFile.delete();

            // Bei einem Fehler Änderungen an der Datenbank rückgängig machen
            if (transaction.isActive()) {
            	try {
                	transaction.rollback();
            	} catch (HibernateException e) {
            		logger.error("Fehler während der Ausführung von commit/rollback!!", e);
            	}
            }
        }

        LoggerUtils.debug(logger, "[importIntoDatabase] firma:{0} - Importvorgang abgeschlossen", firma);
    }

    /**
     * Daten anpassen in dem dort angegebenen fremden Schema
     */
    private void handleDelp(final Session session, final MirrorDelp delp, final int fileId) throws CompanyJointlyDataException, ImportException {
    	// Wenn nichts übergeben wurde, sind wir schon fertig 
		if (delp == null) return;

		if (logger.isTraceEnabled()) {
			logger.trace("Verarbeite DELP Daten");
			logMirrorDelp(delp, Level.TRACE);
		}
		
		// Origin and comment are compared in lower case, so branch literals must be written in
		// lower case. Record is only checked for presence.
		final String origin = delp.getOrigin() != null ? delp.getOrigin().toLowerCase() : null;
		final String comment = delp.getComment() != null ? delp.getComment().toLowerCase() : null;
		final String record = delp.getRecord();
		final Integer referenceId = delp.getReferenceId();
		
		// Die wichtigen Felder dürfen nicht fehlen
		if (origin == null || "".equals(origin)) {
			logger.error("Der DELP-Record lässt sich nicht verarbeiten, da kein origin angegeben wurde");
			logMirrorDelp(delp, Level.ERROR);
			delp.setProcessedState(PROCESSED_STATUS_NOT_UNDERSTOOD);
			delp.setProcessedLog("origin ist leer");
			return;
		} else if (comment == null || "".equals(comment)) {
			logger.error("Der DELP-Record lässt sich nicht verarbeiten, da kein comment angegeben wurde");
			logMirrorDelp(delp, Level.ERROR);
			delp.setProcessedState(PROCESSED_STATUS_NOT_UNDERSTOOD);
			delp.setProcessedLog("comment ist leer");
			return;
		} else if (record == null || "".equals(record)) {
			logger.error("Der DELP-Record lässt sich nicht verarbeiten, da kein record angegeben wurde");
			logMirrorDelp(delp, Level.ERROR);
			delp.setProcessedState(PROCESSED_STATUS_NOT_UNDERSTOOD);
			delp.setProcessedLog("record ist leer");
			return;
		}
		
		// Copied before the branches because the log calls below need the company of the DELP row,
		// not of the referenced entity.
		final short ownCompany = delp.getFirma();
		try {
			/*
			 * 	1.1 Interessent wird zum Kunden, Interessent wird jetzt gelöscht
			 */
			if ("intr".equals(origin) && comment.startsWith("gewandelt in")) {
				// Wenn keine Referenz-ID angegeben wurde können wir nichts Sinnvolles machen
				if (referenceId == null) {
					logger.error("Der folgende DELP-Eintrag konnte nicht verarbeitet werden, da keine Referenz-ID angegeben wurde: "+delp.toString());
					throw new ImportException("Der DELP-Eintrag konnte nicht verarbeitet werden. Bitte Log prüfen");
				}

				final Query<MirrorProspect> q = session.createQuery("from MirrorProspect WHERE id = :id", MirrorProspect.class);
				q.setParameter("id", referenceId);
				final MirrorProspect entity = q.uniqueResult();
				
				// Wenn kein Datensatz gefunden wurde sind wir fertig
				if (entity == null) {
					logger.warn(MessageFormat.format("Interessent mit der ID {0} konnte nicht gefunden werden", referenceId));
					delp.setProcessedState(PROCESSED_STATUS_UNDERSTOOD_EXECUTED_WITH_WARNING);
					delp.setProcessedLog("1.2: Interessent wurde nicht gefunden");
					logMirrorDelp(delp, Level.WARN);
				} else {
					// Das Änderungsdatum des Datensatzes muss älter sein als das Datum der Löschung.
					// Trifft das nicht zu, wird der DELP-Datensatz nicht verarbeitet.
					final boolean isNewerDataRecord = isNewer(entity.getAnlageAm(), entity.getLetzteAenderungAm(), delp.getDatum());

					if (isNewerDataRecord) {
						logger.error("1.1: "
								+ "Die durch den DELP-Eintrag propagierte Löschung kann nicht durchgeführt werden, da der referenzierte Eintrag neuer ist als dieser DELP-Eintrag"
								+ "ID: "+delp.toString());
						throw new ImportException("Der DELP-Eintrag konnte nicht verarbeitet werden. Bitte Log prüfen");
					}
					
					logger.debug(MessageFormat.format("Interessent mit der ID {0} wurde in einen Kunden gewandelt. Physisches Löschen des MirrorProspect-Datensatzes", referenceId));
					// Der Interessent wird physisch gelöscht, nicht nur als gelöscht markiert
					session.delete(entity);
					log(session, ownCompany, "mirror_prospect", entity.getId(), LogType.MOVE, new Date(), fileId);
					delp.setProcessedState(PROCESSED_STATUS_UNDERSTOOD_EXECUTED);
					delp.setProcessedLog("1.1: Interessent in Kunden gewandelt");
				}
			} else if (("intr".equals(origin) || "kund".equals(origin) || "kfz".equals(origin) || "ngw".equals(origin)) && comment.startsWith("gelöscht")) {
				if ("kfz".equals(origin) || "ngw".equals(origin)) {
					/*
					 * 	2.1.1 Fahrzeug wird gelöscht
					 */
					
					// Wenn keine Referenz-ID angegeben wurde können wir nichts Sinnvolles machen
					if (referenceId == null) {
						logger.error("Der folgende DELP-Eintrag konnte nicht verarbeitet werden, da keine Referenz-ID angegeben wurde: "+delp.toString());
						throw new ImportException("Der DELP-Eintrag konnte nicht verarbeitet werden. Bitte Log prüfen");
					}
	
					final Query<MirrorVehicle> q = session.createQuery("from MirrorVehicle WHERE id = :id", MirrorVehicle.class);
					q.setParameter("id", referenceId);
					final MirrorVehicle entity = q.uniqueResult();
					
					// Wenn kein Datensatz gefunden wurde sind wir fertig
					if (entity == null) {
						logger.warn(MessageFormat.format("Fahrzeug mit der ID {0} konnte nicht gefunden werden", referenceId));
						delp.setProcessedState(PROCESSED_STATUS_UNDERSTOOD_EXECUTED_WITH_WARNING);
						delp.setProcessedLog("2.1.2: Fahrzeug wurde nicht gefunden");
						logMirrorDelp(delp, Level.WARN);
					} else {
						// Das Änderungsdatum des Datensatzes muss älter sein als das Datum der Löschung.
						// Trifft das nicht zu, wird der DELP-Datensatz nicht verarbeitet.
						final boolean isNewerDataRecord = isNewer(entity.getAnlageAm(), entity.getLetzteAenderungAm(), delp.getDatum());
	
						if (isNewerDataRecord) {
							logger.error("2.1.1: "
									+ "Die durch den DELP-Eintrag propagierte Löschung kann nicht durchgeführt werden, da der referenzierte Eintrag neuer ist als dieser DELP-Eintrag"
									+ "ID: "+delp.toString());
							throw new ImportException("Der DELP-Eintrag konnte nicht verarbeitet werden. Bitte Log prüfen");
						}
	
						logger.debug(MessageFormat.format("Fahrzeug mit der ID {0} wird als gelöscht markiert", entity.getId()));
						entity.setDeleted(true);
						// The DELP date and user become the last change, so a later DELP row for
						// the same entity compares against this deletion.
						entity.setLetzteAenderungAm(delp.getDatum());
						entity.setLetzteAenderungDurch(delp.getKuerzel());
						session.update(entity);
						log(session, ownCompany, "mirror_vehicle", entity.getId(), LogType.DELETE, new Date(), fileId);
						delp.setProcessedState(PROCESSED_STATUS_UNDERSTOOD_EXECUTED);
						delp.setProcessedLog("2.1.1: Fahrzeug gelöscht");
					}
				} else {
					/*
					 * 	2.2.1 Kunde wird als gelöscht markiert
					 */

					// Wenn keine Referenz-ID angegeben wurde können wir nichts Sinnvolles machen
					if (referenceId == null) {
						logger.error("Der folgende DELP-Eintrag konnte nicht verarbeitet werden, da keine Referenz-ID angegeben wurde: "+delp.toString());
						throw new ImportException("Der DELP-Eintrag konnte nicht verarbeitet werden. Bitte Log prüfen");
					}
	
					if ("kund".equals(origin)) {
						final Query<MirrorCustomer> q = session.createQuery("from MirrorCustomer WHERE id = :id", MirrorCustomer.class);
						q.setParameter("id", referenceId);
						final MirrorCustomer entity = q.uniqueResult();

						// Wenn kein Datensatz gefunden wurde sind wir fertig
						if (entity == null) {
							logger.warn(MessageFormat.format("Kunde mit der ID {0} konnte nicht gefunden werden", referenceId));
							delp.setProcessedState(PROCESSED_STATUS_UNDERSTOOD_EXECUTED_WITH_WARNING);
							delp.setProcessedLog("2.2.2: Kunde wurde nicht gefunden");
							logMirrorDelp(delp, Level.WARN);
						} else {
							// Das Änderungsdatum des Datensatzes muss älter sein als das Datum der Löschung.
							// Trifft das nicht zu, wird der DELP-Datensatz nicht verarbeitet.
							final boolean isNewerDataRecord = isNewer(entity.getAnlageAm(), entity.getLetzteAenderungAm(), delp.getDatum());

							if (isNewerDataRecord) {
								logger.error("2.2.1: "
										+ "Die durch den DELP-Eintrag propagierte Löschung kann nicht durchgeführt werden, da der referenzierte Eintrag neuer ist als dieser DELP-Eintrag"
										+ "ID: "+delp.toString());
								throw new ImportException("Der DELP-Eintrag konnte nicht verarbeitet werden. Bitte Log prüfen");
							}

							logger.debug(MessageFormat.format("Kunde mit der ID {0} wird als gelöscht markiert", entity.getId()));
							entity.setDeleted(true);
							entity.setLetzteAenderungAm(delp.getDatum());
							entity.setLetzteAenderungDurch(delp.getKuerzel());
							session.update(entity);
							log(session, ownCompany, "mirror_customer", entity.getId(), LogType.DELETE, new Date(), fileId);
							delp.setProcessedState(PROCESSED_STATUS_UNDERSTOOD_EXECUTED);
							delp.setProcessedLog("2.2.1: Kunde gelöscht");
						}
					} else {
						/*
						 * 	2.3.1 Interessent wird als gelöscht markiert
						 */

						final Query<MirrorProspect> q = session.createQuery("from MirrorProspect WHERE id = :id", MirrorProspect.class);
						q.setParameter("id", referenceId);
						final MirrorProspect entity = q.uniqueResult();

						// Wenn kein Datensatz gefunden wurde sind wir fertig
						if (entity == null) {
							logger.warn(MessageFormat.format("Interessent mit der ID {0} konnte nicht gefunden werden", referenceId));
							delp.setProcessedState(PROCESSED_STATUS_UNDERSTOOD_EXECUTED_WITH_WARNING);
							delp.setProcessedLog("2.3.2: Interessent wurde nicht gefunden");
							logMirrorDelp(delp, Level.WARN);
						} else {
							// Das Änderungsdatum des Datensatzes muss älter sein als das Datum der Löschung.
							// Trifft das nicht zu, wird der DELP-Datensatz nicht verarbeitet.
							final boolean isNewerDataRecord = isNewer(entity.getAnlageAm(), entity.getLetzteAenderungAm(), delp.getDatum());

							if (isNewerDataRecord) {
								logger.error("2.3.1: "
										+ "Die durch den DELP-Eintrag propagierte Löschung kann nicht durchgeführt werden, da der referenzierte Eintrag neuer ist als dieser DELP-Eintrag"
										+ "ID: "+delp.toString());
								throw new ImportException("Der DELP-Eintrag konnte nicht verarbeitet werden. Bitte Log prüfen");
							}
							logger.debug(MessageFormat.format("Interessent mit der ID {0} wird als gelöscht markiert", entity.getId()));
							entity.setDeleted(true);
							entity.setLetzteAenderungAm(delp.getDatum());
							entity.setLetzteAenderungDurch(delp.getKuerzel());
							session.update(entity);
							log(session, ownCompany, "mirror_prospect", entity.getId(), LogType.DELETE, new Date(), fileId);
							delp.setProcessedState(PROCESSED_STATUS_UNDERSTOOD_EXECUTED);
							delp.setProcessedLog("2.3.1: Interessent gelöscht");
						}
					}
				}
			} else if (("kfz".equals(origin) || "ngw".equals(origin)) && comment.startsWith("geändert in")) {	
				/*
				 * 	3. Fahrzeug wird geändert: ignorieren
				 */
				delp.setProcessedState(PROCESSED_STATUS_UNDERSTOOD_IGNORED);
				delp.setProcessedLog("3: Ignoriert");
			} else if ("kfz".equals(origin)) {
				// The comment is already lower case, so equalsIgnoreCase only matters for literals
				// with capitals, as in the "Kundenstamm" check below.
				if ("in ngw übernommen".equalsIgnoreCase(comment) || "angekauft".equalsIgnoreCase(comment)) {
					/*
					 * 	4.1.1 Ignoriert ("in ngw übernommen", "angekauft")
					 */
					delp.setProcessedState(PROCESSED_STATUS_UNDERSTOOD_IGNORED);
					delp.setProcessedLog("4.1.1: Ignoriert");
				} else {
					/*
					 * 	4.1.2 Unbekannte Aktion, keine Verarbeitung
					 */
					logger.error("Der DELP-Record lässt sich aufgrund unbekannter Angaben nicht verarbeiten");
					delp.setProcessedState(PROCESSED_STATUS_NOT_UNDERSTOOD);
					delp.setProcessedLog("4.1.2: Unbekannte Aktion für origin 'kfz' im comment Feld");
					logMirrorDelp(delp, Level.WARN);
				}
			} else if ("ngw".equals(origin) && ("ngw wird kundenfzg".equalsIgnoreCase(comment) || comment.startsWith("verkauft an") || comment.startsWith("verkauft mit fgst") || "ankaufsstorno".equalsIgnoreCase(comment))) {
				/*
				 * 	4.2.1 Ignoriert (“ngw wird kundenfzg”, “verkauft an %”, “verkauft mit fgst %”, “ankaufsstorno”)
				 */
				delp.setProcessedState(PROCESSED_STATUS_UNDERSTOOD_IGNORED);
				delp.setProcessedLog("4.2.1: Ignoriert");
			} else if ("ngw".equals(origin) && "verkauft und nicht in Kundenstamm".equalsIgnoreCase(comment)) {
				/*
				 * 	4.2.2 Fahrzeug als gelöscht markieren
				 */
				
				// Wenn keine Referenz-ID angegeben wurde können wir nichts Sinnvolles machen
				if (referenceId == null) {
					logger.error("Der folgende DELP-Eintrag konnte nicht verarbeitet werden, da keine Referenz-ID angegeben wurde: "+delp.toString());
					throw new ImportException("Der DELP-Eintrag konnte nicht verarbeitet werden. Bitte Log prüfen");
				}

				final Query<MirrorVehicle> q = session.createQuery("from MirrorVehicle WHERE id = :id", MirrorVehicle.class);
				q.setParameter("id", referenceId);
				final MirrorVehicle entity = q.uniqueResult();
				
				// Wenn kein Datensatz gefunden wurde sind wir fertig
				if (entity == null) {
					logger.warn(MessageFormat.format("Fahrzeug mit der ID {0} konnte nicht gefunden werden", referenceId));
					delp.setProcessedState(PROCESSED_STATUS_UNDERSTOOD_EXECUTED_WITH_WARNING);
					delp.setProcessedLog("4.2.3: Fahrzeug wurde nicht gefunden");
					logMirrorDelp(delp, Level.WARN);
				} else {
					// Das Änderungsdatum des Datensatzes muss älter sein als das Datum der Löschung.
					// Trifft das nicht zu, wird der DELP-Datensatz nicht verarbeitet.
					final boolean isNewerDataRecord = isNewer(entity.getAnlageAm(), entity.getLetzteAenderungAm(), delp.getDatum());

					if (isNewerDataRecord) {
						logger.error("4.2.2: "
								+ "Die durch den DELP-Eintrag propagierte Löschung kann nicht durchgeführt werden, da der referenzierte Eintrag neuer ist als dieser DELP-Eintrag"
								+ "ID: "+delp.toString());
						throw new ImportException("Der DELP-Eintrag konnte nicht verarbeitet werden. Bitte Log prüfen");
					}

					logger.debug(MessageFormat.format("Fahrzeug mit der ID {0} wird als gelöscht markiert", entity.getId()));
					entity.setDeleted(true);
					entity.setLetzteAenderungAm(delp.getDatum());
					entity.setLetzteAenderungDurch(delp.getKuerzel());
					session.update(entity);
					log(session, ownCompany, "mirror_vehicle", entity.getId(), LogType.DELETE, new Date(), fileId);
					delp.setProcessedState(PROCESSED_STATUS_UNDERSTOOD_EXECUTED);
					delp.setProcessedLog("4.2.2: Fahrzeug gelöscht");
				}
			} else if ("ngw".equals(origin)) {
				/*
				 * 	4.2.4 Unbekannte Aktion, keine Verarbeitung
				 */
				logger.error("Der DELP-Record lässt sich aufgrund unbekannter Angaben nicht verarbeiten");
				delp.setProcessedState(PROCESSED_STATUS_NOT_UNDERSTOOD);
				delp.setProcessedLog("4.2.4: Unbekannte Aktion für origin 'ngw' im comment Feld");
				logMirrorDelp(delp, Level.WARN);
			} else {
				logger.error("Der DELP-Record lässt sich aufgrund unbekannter Angaben nicht verarbeiten");
				delp.setProcessedState(PROCESSED_STATUS_NOT_UNDERSTOOD);
				delp.setProcessedLog("Unbekannte origin");
				logMirrorDelp(delp, Level.WARN);
			}
		} catch (RuntimeException e) {
			logger.error("Unbekannter Fehler während der Verarbeitung der Daten", e);
			throw new ImportException("Unbekannter Fehler während der Verarbeitung der Daten. Bitte Log prüfen", e);
		}
	}

	/**
	 * Prüft anhand der übergebenen Daten, ob die referenzierten Daten_records neuer sind als der DELP-Datensatz
	 */
	private boolean isNewer(Date anlageAm, Date aenderungAm, Date vergleich) {
		// Uses strict after(): a creation or change time equal to the deletion time does not count
		// as newer, so the deletion proceeds. Null dates are skipped, and both null gives false.
		// For example, a change at 10:00:00.120 against a deletion at 10:00:00.120 returns false.
		if (anlageAm != null && anlageAm.after(vergleich)) return true;
		if (aenderungAm != null && aenderungAm.after(vergleich)) return true;
		return false;
	}
	
	/**
	 * Erzeugt einen Eintrag im Mitschnitt der Verarbeitungsabfolge. Auf die Anzahl der zu protokollierenden Daten ist zu achten
	 */
	private void logMirrorDelp(MirrorDelp delp, Priority p, Throwable t) {
		// The message is formatted before log4j checks the level. Frequent callers should check
		// the level first, as handleDelp does with isTraceEnabled.
		if (delp == null) return;
		if (t == null)
			logger.log(p, MessageFormat.format("mirror_delp Datensatz: firma:{0},datum:{1},lfdnr:{2},origin:{3},record:{4},kuerzel:{5},program:{6},comment:{7},additional1:{8},additional2:{9}",
				delp.getFirma(), delp.getDatum(), delp.getLfdnr(), delp.getOrigin(), delp.getRecord(), delp.getKuerzel(), delp.getProgram(), delp.getComment(), delp.getAdditional1(), delp.getAdditional2()));
		else
			logger.log(p, MessageFormat.format("mirror_delp Datensatz: firma:{0},datum:{1},lfdnr:{2},origin:{3},record:{4},kuerzel:{5},program:{6},comment:{7},additional1:{8},additional2:{9}",
					delp.getFirma(), delp.getDatum(), delp.getLfdnr(), delp.getOrigin(), delp.getRecord(), delp.getKuerzel(), delp.getProgram(), delp.getComment(), delp.getAdditional1(), delp.getAdditional2()), t);
	}
	/**
	 * Siehe {@link #logMirrorDelp(MirrorDelp, Priority, Throwable)}
	 */
	private void logMirrorDelp(MirrorDelp delp, Priority p) {
		logMirrorDelp(delp, p, null);
	}
	
	@Override
	public void updateData(final short company, final Date lastSync) throws ImportException {
		// A null lastSync is treated as the first synchronisation, and deletions are not imported.
		// exportOnly has no such check and passes null on to the export.
		if (lastSync == null) {
			logger.warn("Eine Synchronisation von DELP-Daten mit dem Datum 'null' wird ignoriert. Es wird davon ausgegangen, dass dies eine Erstsynchronisation ist und an dieser Stelle die Verarbeitung von DELP vermieden werden muss. Es wird nur das aktuelle Datum als Datum für die nächste Synchronisation gespeichert");
			return;
		}
		
		long start = System.currentTimeMillis();
		LoggerUtils.debug(logger, "[updateData] firma:{0} Starte Update der DELP-Daten", company);
		
        File csvFile = exportFromDMS(company, lastSync);
        if (csvFile == null) 
           LoggerUtils.debug(logger, "[updateData] firma:{0} Kein Export vom DMS nötig. Cobol-Dateien nicht neuer als das Datum der letzten Synchronisation", company);
        else
        	importIntoDatabase(csvFile, company);
        
		LoggerUtils.debug(logger, "[updateData] firma:{0} Update abgeschlossen. Laufzeit: {1}", company, Duration.ofMillis(System.currentTimeMillis()-start).toString());
	}
	
	@Override
	public void exportOnly(final short company, final Date lastSync) throws ImportException {
		long start = System.currentTimeMillis();
		LoggerUtils.debug(logger, "[exportOnly] firma:{0} Starte reinen Export der DELP-Daten", company);
		
        File csvFile = exportFromDMS(company, lastSync);
        if (csvFile == null) 
           LoggerUtils.debug(logger, "[updateData] firma:{0} Kein Export vom DMS nötig. Cobol-Dateien nicht neuer als das Datum der letzten Synchronisation", company);
        else
        	logger.info("Export der DELP-Daten abgeschlossen [Firma "+company+"]: "+csvFile.getAbsolutePath());
        
		LoggerUtils.debug(logger, "[exportOnly] firma:{0} Export abgeschlossen. Laufzeit: {1}", company, Duration.ofMillis(System.currentTimeMillis()-start).toString());
	}
}
