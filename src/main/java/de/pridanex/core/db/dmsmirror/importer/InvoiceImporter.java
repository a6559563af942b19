/*
 * Pulls invoice data for one company from the DMS through the COBOL proxy as two CSV files, one
 * for headers and one for positions, and loads them into the mirror tables through Hibernate.
 * updateData exports first, then imports headers, then imports positions. The header import
 * returns the keys of the headers it skipped, and the position import uses that set to drop the
 * positions that belong to them. Each import picks insert-only or lookup-and-update by whether its
 * table already has rows, and commits every 10,000 stored rows on a fresh session. In its finally
 * block each import archives the CSV into the database when needed, deletes the file, and commits
 * or rolls back.
 */
package de.pridanex.core.db.dmsmirror.importer;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.db.dmsmirror.csv.CSVInvoiceHeader;
import de.pridanex.api.db.dmsmirror.csv.CSVInvoicePosition;
import de.pridanex.api.db.dmsmirror.entity.MirrorInvoiceHeader;
import de.pridanex.api.db.dmsmirror.entity.MirrorInvoiceHeaderId;
import de.pridanex.api.db.dmsmirror.entity.MirrorInvoicePosition;
import de.pridanex.api.db.dmsmirror.entity.MirrorInvoicePositionId;
import de.pridanex.api.utils.LoggerUtils;
import de.pridanex.core.db.dmsmirror.DMSMirrorEngine;
import de.pridanex.core.db.dmsmirror.EntityCopystation;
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
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

/** Importer der Rechnungsstammdaten */
public class InvoiceImporter extends AbstractDatabaseImporter {

  private static final Logger logger = Logger.getLogger(InvoiceImporter.class);

  /**
   * Reader factories for header and position rows, built once in the constructor and reused by
   * every import call on this instance.
   */
  private Unmarshaller csvUnmarshallerHeader;
  private Unmarshaller csvUnmarshallerPosition;

  /**
   * Both unmarshallers are created here, so a mapping problem in either CSV class fails
   * construction as an EngineException instead of failing later at import time.
   */
  public InvoiceImporter(DMSMirrorEngine databaseContext) throws EngineException {
    super(databaseContext);
    try {
      csvUnmarshallerHeader =
              JLCPContext.newInstance(CSVInvoiceHeader.class).createUnmarshaller();
      csvUnmarshallerPosition =
              JLCPContext.newInstance(CSVInvoicePosition.class).createUnmarshaller();
    } catch (CSVProcessingException e) {
      throw new EngineException(e);
    }
  }

  /**
   * Asks the COBOL proxy for the invoices of the company changed since lastSync. A null proxy
   * result becomes null here. Otherwise file1 is used as the header CSV and file2 as the position
   * CSV. COBOL and I/O failures are both wrapped in ImportException.
   */
  private DualFiles exportFromDMS(short firma, Date lastSync) throws ImportException {
    try {
      CobolProxy cobolProxy = dmsMirrorEngine.getCobolEngine().getCobolProxy();
      CobolProxy.DoubleFileResult ret = cobolProxy.getInvoices(firma, lastSync);
      return ret == null ? null : new DualFiles(ret.getFile1(), ret.getFile2());
    } catch (CobolRuntimeException e) {
      throw new ImportException(e);
    } catch (IOException e) {
      throw new ImportException(e);
    }
  }

  /**
   * Returns the keys of header rows skipped for missing dates, so that importPositionData can skip
   * their positions.
   */
  private Set<String> importHeaderData(File csvFile, short firma) throws ImportException {
    LoggerUtils.debug(logger, "[importHeaderData] firma:{0} - Starte Importvorgang in die Datenbank. Quelle:{1}", firma, csvFile.getAbsolutePath()); //$NON-NLS-1$

    Session s = dmsMirrorEngine.getDatabaseEngine().getHibernateSession();
    Transaction transaction = s.beginTransaction();

    EntityReader reader = null;
    FileInputStream csvStream = null;
    boolean allFine = false;
    boolean saveFile = false;
    // Stays true when the count query returns no row or zero. That selects plain save below
    // instead of saveOrUpdate.
    boolean isDatabaseEmpty = true;
    // Keys are built with MessageFormat pattern "{0}{1}{2}" from firma, nummer and datum, with no
    // separator. importPositionData builds its keys with the same pattern, and the two must match
    // exactly as strings.
    Set<String> ignoredDatasets = new HashSet<>();

    int count = 0;
    try {

      Connection c = null;
      Statement stmt = null;
      ResultSet rs = null;
      try {
        // The emptiness check runs on its own JDBC connection, which is closed before the CSV is
        // opened.
        c = dmsMirrorEngine.getDatabaseEngine().getConnection();
        stmt = c.createStatement();
        rs = stmt.executeQuery("select count(*) from mirror_invoice_header"); //$NON-NLS-1$
        if (rs.next()) {
          if (rs.getInt(1) > 0) {
            isDatabaseEmpty = false;
          }
        }
      } finally {
        dmsMirrorEngine.getDatabaseEngine().closeResources(rs, stmt, c);
      }

      // The raw stream is held separately because, if unmarshall throws, reader stays null and the
      // finally block must close the stream itself.
      csvStream = new FileInputStream(csvFile);
      reader = csvUnmarshallerHeader.unmarshall(
              new InputStreamReader(csvStream, "ISO8859-1")); //$NON-NLS-1$
      EntityCopystation copyStation =
              dmsMirrorEngine.createEntityCopystation(MirrorInvoiceHeader.class,
                      CSVInvoiceHeader.class);

      MirrorInvoiceHeader mirrorEntity = null;
      CSVInvoiceHeader csvEntity = null;
      while ((csvEntity = (CSVInvoiceHeader) reader.read()) != null) {
        // Set once the first row is read. A non-empty file is therefore archived even on success,
        // while an empty file is only archived when an error occurs.
        saveFile = true;

        MirrorInvoiceHeaderId id = new MirrorInvoiceHeaderId(firma, csvEntity.getNummer(),
                csvEntity.getDatum());
        mirrorEntity = new MirrorInvoiceHeader(id);


        // The invoice-date check comes first, so a row missing both dates is logged with this
        // message. Its key is recorded either way.
        if (csvEntity.getRechnungsDatum() == null) {
          LoggerUtils.warn(logger, "Überspringe Datensatz {0} vom {1} aus Firma {2} -> Kein Rechnungsdatum gesetzt", csvEntity.getNummer(), csvEntity.getDatum(), firma); //$NON-NLS-1$
          ignoredDatasets
                  .add(MessageFormat.format("{0}{1}{2}", firma, csvEntity.getNummer(), csvEntity.getDatum())); //$NON-NLS-1$
          continue;
        }
        // With a null datum the key ends in MessageFormat's "null" text, and a position with a
        // null datum formats the same way.
        if (csvEntity.getDatum() == null) {
          LoggerUtils.warn(logger, "Überspringe Datensatz {0} aus Firma {1} -> Kein Auftragsdatum gesetzt", csvEntity.getNummer(), firma); //$NON-NLS-1$
          ignoredDatasets
                  .add(MessageFormat.format("{0}{1}{2}", firma, csvEntity.getNummer(), csvEntity.getDatum())); //$NON-NLS-1$
          continue;
        }
        copyStation.copyEntity(csvEntity, mirrorEntity);

        // save only inserts, so it is used only when the table had no rows. Otherwise saveOrUpdate
        // lets a header with an existing id be updated.
        if (isDatabaseEmpty) {
          s.save(mirrorEntity);
        } else {
          s.saveOrUpdate(mirrorEntity);
        }
        count++;

        // Only stored rows are counted, not skipped ones. For example, at count 20000, _count is 2
        // and the log says "20k". Committed batches stay in the database if a later row fails, and
        // the final rollback then covers only the current batch.
        if (count % 10000 == 0) {
          int _count = count / 10000;
          logger.warn(
                  (10 * _count) + "k Rechnungsköpfe eingeladen. Speicherfreigabe durch Datenbankupload (alle 10k) ..."); //$NON-NLS-1$
          transaction.commit();
          s.close();

          // s is reassigned, so the finally block closes whichever session is current.
          s = dmsMirrorEngine.getDatabaseEngine().getHibernateSession();

          transaction = s.beginTransaction();
        }
      }
      if (count > 0)
        LoggerUtils.info(logger, "[importHeaderData] firma:{0} - {1} Datensätze importiert", firma, count); //$NON-NLS-1$
      // Reached only when the loop ends without an exception. This is the only path on which the
      // finally block commits.
      allFine = true;

    } catch (RuntimeException e) {
      saveFile = true;
      logger.error(
              "Daten konnten nicht vollständig eingeladen werden. Die Quelldatei wird in die Datenbank gespeichert"); //$NON-NLS-1$
      // reader is null when the failure happened before or during unmarshall, so there is no line
      // position to report.
      if (reader != null) {
        logger.error("Fehler während der Verarbeitung. Aktuelle Zeilenposition der CSV-Datei: " //$NON-NLS-1$
                + reader.getCurrentLineNumber());
        logger.error("RAW-Daten der aktuellen CSV-Zeile: " + reader.getRAWDataRecord()); //$NON-NLS-1$
      }
      throw new ImportException(e.getLocalizedMessage(), e);
    } catch (IOException | CSVProcessingException | SQLException e) {
      saveFile = true;
      logger.error(
              "Daten konnten nicht vollständig eingeladen werden. Die Quelldatei wird in die Datenbank gespeichert"); //$NON-NLS-1$
      throw new ImportException(e);
    } finally {
      if (saveFile) {
        saveIntoDatabase(logger, csvFile, "GetInvoices-Headers.csv", firma, "Export von Rechnungskopfdaten (DMS -> DB)"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e) {
        }
      } else if (csvStream != null) {
        try {
          csvStream.close();
        } catch (IOException e) {
        }
      }
      // The CSV is deleted on every outcome, after it has been archived and its stream closed.
      csvFile.delete();
      try {
        // A commit failure after a clean run is rethrown. A rollback failure is only logged, so
        // the exception already propagating is not replaced.
        if (allFine)
          transaction.commit();
        else
          transaction.rollback();
      } catch (HibernateException e) {
        logger.error("Fehler während der Ausführung von commit/rollback!!", e); //$NON-NLS-1$
        if (allFine)
          throw new ImportException(e);
      } finally {
        s.close();
      }
    }
    LoggerUtils.debug(logger, "[importHeaderData] firma:{0} - Importvorgang abgeschlossen", firma); //$NON-NLS-1$

    return ignoredDatasets;
  }

  /**
   * Uses a stateless session, so each insert or update goes to the database immediately and no
   * entities accumulate in a first-level cache.
   */
  private void importPositionData(File csvFile, short firma, Set<String> ignoredDatasets)
          throws ImportException {

    LoggerUtils.debug(logger, "[importPositionData] firma:{0} - Starte Importvorgang in die Datenbank. Quelle:{1}", firma, csvFile.getAbsolutePath()); //$NON-NLS-1$

    StatelessSession s = dmsMirrorEngine.getDatabaseEngine().getHibernateStatelessSession();
    Transaction transaction = s.beginTransaction();

    EntityReader reader = null;
    FileInputStream csvStream = null;
    boolean allFine = false;
    boolean saveFile = false;
    boolean isDatabaseEmpty = true;
    boolean isNew = false;

    int count = 0;
    try {

      Connection c = null;
      Statement stmt = null;
      ResultSet rs = null;
      try {
        c = dmsMirrorEngine.getDatabaseEngine().getConnection();
        stmt = c.createStatement();
        rs = stmt.executeQuery("select count(*) from mirror_invoice_position"); //$NON-NLS-1$
        if (rs.next()) {
          if (rs.getInt(1) > 0) {
            isDatabaseEmpty = false;
          }
        }
      } finally {
        dmsMirrorEngine.getDatabaseEngine().closeResources(rs, stmt, c);
      }

      csvStream = new FileInputStream(csvFile);
      reader = csvUnmarshallerPosition.unmarshall(
              new InputStreamReader(csvStream, "ISO8859-1")); //$NON-NLS-1$
      reader.setRowIntrospector(new MyRowIntrospector());

      EntityCopystation copyStation =
              dmsMirrorEngine.createEntityCopystation(MirrorInvoicePosition.class,
                      CSVInvoicePosition.class);

      MirrorInvoicePosition mirrorEntity = null;
      CSVInvoicePosition csvEntity = null;
      while ((csvEntity = (CSVInvoicePosition) reader.read()) != null) {
        saveFile = true;

        int nummer = csvEntity.getNummer();
        Date datum = csvEntity.getDatum();
        // A missing position type becomes a blank so the key has no null part. The same value
        // feeds both the lookup query and the new id.
        char positionsart1;
        if (csvEntity.getPositionsart1() != null)
          positionsart1 = csvEntity.getPositionsart1();
        else
          positionsart1 = ' ';
        int positionsnummer = csvEntity.getPositionsnummer();
        MirrorInvoicePositionId id = null;
        mirrorEntity = null;

        // The key is rebuilt with the header's pattern from firma, nummer and datum. A match means
        // the header row was skipped, so its positions are not stored.
        if (ignoredDatasets
                .contains(MessageFormat.format("{0}{1}{2}", firma, nummer, datum))) { //$NON-NLS-1$
          logger.warn("Rechnugnsposition wird übersprungen, da zugehöriger Rechnungskopf übersprungen wurde."); //$NON-NLS-1$
          continue;
        }

        // The lookup runs only when the table already had rows, which spares one query per row on
        // a first full load. uniqueResult throws if more than one row matches, and that lands in
        // the RuntimeException handler.
        if (!isDatabaseEmpty) {
          // Es existieren bereits Positionen in der DB: vorhandenen Datensatz suchen, um ihn ggf.
          // zu aktualisieren
          Query<MirrorInvoicePosition> q = s.createQuery(
                  "from MirrorInvoicePosition WHERE firma = :firma AND nummer = :nummer AND datum = :datum AND positionsart1 = :positionsart1 AND positionsnummer = :positionsnummer", //$NON-NLS-1$
                  MirrorInvoicePosition.class);

          q.setParameter("firma", firma); //$NON-NLS-1$
          q.setParameter("nummer", nummer); //$NON-NLS-1$
          q.setParameter("datum", datum); //$NON-NLS-1$
          q.setParameter("positionsart1", positionsart1); //$NON-NLS-1$
          q.setParameter("positionsnummer", positionsnummer); //$NON-NLS-1$

          mirrorEntity = q.uniqueResult();
        }

        // A position not found, or any position when the table was empty, gets a new five-part id
        // and is marked for insert.
        if (mirrorEntity == null) {
          // Datensatz neu anlegen
          id = new MirrorInvoicePositionId(firma, nummer, datum, positionsart1, positionsnummer);
          mirrorEntity = new MirrorInvoicePosition();
          mirrorEntity.setId(id);
          isNew = true;
        } else {
          // Existierenden Datensatz editieren
          id = mirrorEntity.getId();
          isNew = false;
        }

        copyStation.copyEntity(csvEntity, mirrorEntity);

        // On an empty table every row is inserted without a lookup. Otherwise isNew, set by the
        // lookup above, chooses between insert and update.
        if (isDatabaseEmpty) {
          s.insert(mirrorEntity);
        } else {
          if (isNew)
            s.insert(mirrorEntity);
          else
            s.update(mirrorEntity);
        }

        count++;

        // Same 10,000-row batching as the header import. Each batch is committed, and a new
        // stateless session replaces the old one.
        if (count % 10000 == 0) {
          int _count = count / 10000;
          logger.warn(
                  (10 * _count) + "k Rechnungsdatensätze eingeladen. Speicherfreigabe durch Datenbankupload (alle 10k) ..."); //$NON-NLS-1$
          transaction.commit();
          s.close();

          s = dmsMirrorEngine.getDatabaseEngine().getHibernateStatelessSession();
          transaction = s.beginTransaction();
        }
      }
      if (count > 0)
        LoggerUtils.info(logger, "[importPositionData] firma:{0} - {1} Datensätze importiert", firma, count); //$NON-NLS-1$
      allFine = true;

    } catch (RuntimeException e) {
      saveFile = true;
      logger.error(
              "Daten konnten nicht vollständig eingeladen werden. Die Quelldatei wird in die Datenbank gespeichert"); //$NON-NLS-1$
      if (reader != null) {
        logger.error("Fehler während der Verarbeitung. Aktuelle Zeilenposition der CSV-Datei: " //$NON-NLS-1$
                + reader.getCurrentLineNumber());
        logger.error("RAW-Daten der aktuellen CSV-Zeile: " + reader.getRAWDataRecord()); //$NON-NLS-1$
      }
      throw new ImportException(e.getLocalizedMessage(), e);
    } catch (IOException | CSVProcessingException | SQLException e) {
      saveFile = true;
      logger.error(
              "Daten konnten nicht vollständig eingeladen werden. Die Quelldatei wird in die Datenbank gespeichert"); //$NON-NLS-1$
      throw new ImportException(e);
    } finally {
      if (saveFile) {
        saveIntoDatabase(logger, csvFile, "GetInvoices-Positions.csv", firma, "Export von Rechnungspositionen (DMS -> DB)"); //$NON-NLS-1$ //$NON-NLS-2$
      }
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception e) {
        }
      } else if (csvStream != null) {
        try {
          csvStream.close();
        } catch (IOException e) {
        }
      }
      // As in the header import, the file is deleted regardless of outcome.
      csvFile.delete();
      try {
        if (allFine)
          transaction.commit();
        else
          transaction.rollback();
      } catch (HibernateException e) {
        logger.error("Fehler während der Ausführung von commit/rollback!!", e); //$NON-NLS-1$
        if (allFine)
          throw new ImportException(e);
      } finally {
        s.close();
      }
    }
    LoggerUtils.debug(logger, "[importPositionData] firma:{0} - Importvorgang abgeschlossen", firma); //$NON-NLS-1$
  }

  /**
   * Headers are imported before positions because the position import needs the set of skipped
   * header keys. If the position import fails, the headers stay committed.
   */
  @Override
  public void updateData(short company, Date lastSync) throws ImportException {
    long start;
    start = System.currentTimeMillis();
    LoggerUtils.debug(logger, "[updateData] firma:{0} Starte Update der Rechnungsdaten", company); //$NON-NLS-1$

    // A null result returns before any file or database work starts.
    DualFiles exportFiles = exportFromDMS(company, lastSync);
    // NULL bedeutet, dass vom DMS keine Daten exportiert worden sind
    if (exportFiles == null)
      return;

    Set<String> ignoredDatasets;
    try {
      ignoredDatasets = importHeaderData(exportFiles.getFile1(), company);
    } catch (ImportException e) {
      // importPositionData, which would normally delete the position file, is never reached on
      // this path. The file is deleted here before the header failure is rethrown.
      exportFiles.getFile2().delete();
      throw e;
    }
    importPositionData(exportFiles.getFile2(), company, ignoredDatasets);
    LoggerUtils.debug(logger, "[updateData] firma:{0} Update abgeschlossen. Laufzeit: {1}", //$NON-NLS-1$
            company, Duration.ofMillis(System.currentTimeMillis() - start).toString());
  }

  /**
   * Runs the DMS export and only logs where the two CSV files were written. This method neither
   * imports nor deletes them.
   */
  @Override
  public void exportOnly(short company, Date lastSync) throws ImportException {
    long start;
    start = System.currentTimeMillis();
    LoggerUtils.debug(logger, "[exportOnly] firma:{0} Starte reinen Export der Rechnungsdaten", company); //$NON-NLS-1$

    DualFiles exportFiles = exportFromDMS(company, lastSync);
    // No files means nothing was exported, so no paths are logged.
    if (exportFiles == null)
      return;
    logger.info("Export der Rechnungsköpfe abgeschlossen [Firma " + company + "]: " //$NON-NLS-1$ //$NON-NLS-2$
            + exportFiles.getFile1().getAbsolutePath());
    logger.info("Export der Rechnungspositionen abgeschlossen [Firma " + company + "]: " //$NON-NLS-1$ //$NON-NLS-2$
            + exportFiles.getFile2().getAbsolutePath());

    LoggerUtils.debug(logger, "[exportOnly] firma:{0} Export abgeschlossen. Laufzeit: {1}", //$NON-NLS-1$
            company, Duration.ofMillis(System.currentTimeMillis() - start).toString());

  }
}
