/*
 * Gathers status data from the registered appenders every hour, writes it as JSON request files
 * into a work directory, and later sends those files to the central server. Two Quartz jobs drive
 * it: CollectStatusJob calls doCollectData at minute 2 of every hour, and SendStatusJob calls
 * doSendData twice an hour. The files decouple collecting from sending. Data collected while the
 * server is unreachable stays on disk until it is sent, becomes older than seven days, or turns
 * out to be unreadable. Both passes do nothing while the license contract is not active.
 */
package de.pridanex.core.status;

import de.pridanex.api.license.LicenseException;
import de.pridanex.api.status.StatusAppender;
import de.pridanex.core.ServerContext;
import de.pridanex.core.central.CentralServerException;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.utils.DateUtils;
import de.pridanex.core.utils.Utils;
import de.fernausoft.commons.JSONUtils;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericFormatException;
import de.lanvotix.generic.GenericRequest;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.DisallowConcurrentExecution;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.SchedulerException;

public class StatusEngineImpl extends AbstractServerEngine implements ServerStatusEngine {

  private static Logger logger = Logger.getLogger(ServerStatusEngine.class);

  // Uhrzeit (Stunde), ab der es (frühestens!) möglich ist, die Daily-Metriken einzusammeln
  private static final int DailyStatusClockTime = 6;
  /**
   * Equals 604,800,000 ms; doSendData compares it with the timestamp in each file's name, not with
   * the file's modification time.
   */
  private static final long STATUS_FILE_MAX_AGE = 1000l * 60l * 60l * 24l * 7l; // 7 Tage

  private ServerContext context;

  /**
   * Quartz never runs two instances of this job at once. The job reaches the engine through the
   * server context singleton, so that singleton must hold this engine. RuntimeExceptions,
   * including a failed cast, are logged here instead of reaching the scheduler.
   */
  @DisallowConcurrentExecution
  public static class CollectStatusJob implements Job {

    @Override
    public void execute(final JobExecutionContext context) throws JobExecutionException {
      try {
        ((StatusEngineImpl) ServerContext.getSingleInstance().getStatusEngine())
                .doCollectData();
      } catch (RuntimeException e) {
        logger.error("Fehler beim Erstellen der Statusnachricht", e);
      }
    }

  }

  @DisallowConcurrentExecution
  public static class SendStatusJob implements Job {

    @Override
    public void execute(final JobExecutionContext context) throws JobExecutionException {
      try {
        ((StatusEngineImpl) ServerContext.getSingleInstance().getStatusEngine())
                .doSendData();
      } catch (RuntimeException e) {
        logger.error("Fehler beim Senden der Statusnachricht", e);
      }
    }

  }

  /**
   * Registered appenders, kept unique by name. Guarded by this object's lock, which both
   * addStatusAppender and doCollectData hold, so no appender is added while a collect pass
   * iterates the set.
   */
  private Set<StatusAppender> appenderMap;
  /**
   * Queue directory under the core work path. Each file name starts with a yyyyMMddHHmmss
   * timestamp, which doSendData both sorts by and parses.
   */
  private File workPath;
  /**
   * True while a send pass runs; it is read and written only under this object's lock.
   */
  private boolean sendactive;

  public StatusEngineImpl(final ServerContext context) {
    this.appenderMap = new HashSet<>();
    this.workPath = null;
    this.sendactive = false;
    this.context = context;
    this.workPath = new File(context.getServerProperties().getCoreWorkPath(), "status-updates");
    this.workPath.mkdirs();
  }

  @Override
  public String getEngineName() {
    return "StatusEngine";
  }

  @Override
  public String getEngineDescription() {
    return "Übertragung von Statusinformationen in einem festgelegten Intervall";
  }

  @Override
  public void startEngine() throws EngineException, StateException {
    setEngineState(EngineState.STARTING);
    try {
      // Quartz cron with a seconds field: second 0 of minute 2 of every hour.
      context.getCronEngine().addQuarzCronJob(CollectStatusJob.class, "0 2 * * * ?");
      // Jede halbe Stunde
      int minuteInHour = 5 + (int) (Math.random() * 24);
      context.getCronEngine().addQuarzCronJob(SendStatusJob.class, "0 " + minuteInHour + "/30 * * * ?");
    } catch (SchedulerException e) {
      logger.error("Fehler beim hinzufügend des Cronjobs für die Statusnachrichten", e);
      // A scheduler error leaves the engine FAILED and returns without reaching STARTED.
      setEngineState(EngineState.FAILED);
      return;
    }

    setEngineState(EngineState.STARTED);
  }

  @Override
  public synchronized void addStatusAppender(final StatusAppender statusAppender) {

    if (statusAppender.getName() == null || "".equals(statusAppender.getName())) {
      throw new IllegalArgumentException("Der StatusAppender hat keinen Namen");
    }

    for (StatusAppender appender : appenderMap) {
      if (appender.getName().equals(statusAppender.getName())) {
        throw new IllegalArgumentException("Der StatusAppender mit dem angegebenen Namen '" + statusAppender.getName() + "' wurde bereits hinzugefügt");
      }
    }

    appenderMap.add(statusAppender);
  }

  /**
   * One collect pass under this object's lock. Every run writes a Continuous file. The first run
   * of a day at or after hour 6 also writes an EarlyDaily file and records the date.
   */
  private synchronized void doCollectData() {

    if (!context.getLicenseEngine().isContractActive()) {
      return;
    }

    JSONObject params;
    JSONObject appenders;
    try {
      GenericRequest request;
      File updateFile;

      // Continuous
      logger.debug("Sammle Statusdaten (Continuous)");
      params = new JSONObject();
      appenders = new JSONObject();

      long executionStart = System.currentTimeMillis();

      params.put("appenders", appenders);
      // A RuntimeException from one appender is logged and only that appender is left out, so the
      // others still report; a null result is left out too.
      for (StatusAppender appender : appenderMap) {

        try {
          final JSONObject data = appender.pullStatus(StatusAppender.Interval.Continuous);
          if (data != null) {
            appenders.put(appender.getName(), data);
          }
        } catch (RuntimeException e) {
          logger.error("Beim Hinzufügen der Daten vom Appender '" + appender.getName() + "' kam es zu einem Fehler", e);
        }
      }

      // Letzte Abweichung zwischen NTP- und lokaler Zeit (oder null)
      JSONUtils.putValueOrNull(params, "ntpoffset", Utils.getLastNTPToLocalTimeDiff());

      // Ausführungsdauer der Appender
      params.put("executiontime", System.currentTimeMillis() - executionStart);

      request = GenericRequest.build("PridaNexService", "sendUpdate", params);
      // In Datei schreiben; versendet wird sie später vom SendStatusJob und
      // erst nach erfolgreichem Versand gelöscht
      updateFile = new File(workPath, DateUtils.createDateFormat_yyyyMMddHHmmss().format(new Date()) + "_update.json");
      Utils.writeStringToFile(updateFile, request.toString(), "UTF-8");
      logger.debug("Statusdaten zusammengetragen (Continuous)");

      // Daily
      // Wenn die Daten am heutigen Tag bereits eingesammelt wurden ODER wir zu
      // früh sind, abbrechen
      if (!isLastDailyCollectedDateToday() && Calendar.getInstance().get(Calendar.HOUR_OF_DAY) >= DailyStatusClockTime) {

        // Example: a run at 05:02 skips this block, the 06:02 run collects and stores the date,
        // and later runs that day skip. If the server was down until 14:00, the 14:02 run
        // collects.
        logger.debug("Sammle Statusdaten (EarlyDaily)");
        params = new JSONObject();
        appenders = new JSONObject();
        executionStart = System.currentTimeMillis();

        params.put("appenders", appenders);
        // Unlike the Continuous loop, a RuntimeException from an appender here leaves the method.
        // No daily file is written, the date is not stored, and the next hourly run tries again.
        for (StatusAppender appender : appenderMap) {
          final JSONObject data = appender.pullStatus(StatusAppender.Interval.EarlyDaily);
          if (data != null) {
            appenders.put(appender.getName(), data);
          }
        }

        // Ausführungsdauer der Appender
        params.put("executiontime", System.currentTimeMillis() - executionStart);

        request = GenericRequest.build("PridaNexService", "sendDailyUpdate", params);
        // In Datei schreiben; versendet wird sie später vom SendStatusJob und
        // erst nach erfolgreichem Versand gelöscht
        updateFile = new File(workPath, DateUtils.createDateFormat_yyyyMMddHHmmss().format(new Date()) + "_update_daily.json");
        Utils.writeStringToFile(updateFile, request.toString(), "UTF-8");
        // Stored only after the file is written, so an IOException while writing leaves the date
        // unchanged and the next run retries.
        context.getServerProperties().setDate("status.last-daily-collected-date", new Date());

        logger.debug("Statusdaten zusammengetragen (EarlyDaily)");
      }

    } catch (IOException e) {
      logger.error("Fehler beim Erstellen der Statusnachricht", e);
    }
  }

  /**
   * Only the flag check runs under the lock. The file work runs outside it, so a collect pass can
   * write new files in the meantime, while the flag still keeps a second send pass from starting.
   */
  private void doSendData() {
    synchronized (this) {
      // Abbruch, wenn keine gültige Lizenz vorhanden ist
      if (!context.getLicenseEngine().isContractActive()) {
        return;
      }

      // Beim Einsammeln und Senden der StatusFiles nur 1x gleichzeitig
      if (sendactive) {
        return;
      }
      sendactive = true;
    }
    try {
      // Jetzt senden wir mal. Ein Einlesefehler der Datei führt zum Löschen
      // der Datei. Bei Transportfehlern bleibt die Datei für einen späteren
      // Versuch erhalten.
      File[] files = workPath.listFiles(new FileFilter() {
        @Override
        public boolean accept(final File pathname) {
          return pathname.getName().endsWith(".json") && pathname.isFile();
        }
      });
      // Nach Dateiname (= Timestamp der Datei) sortieren
      Arrays.sort(files);

      // Statusnachrichten abarbeiten
      for (File file : files) {
        // Statusfile lesen (im Fehlerfall Datei löschen)
        GenericRequest request = null;
        try {
          // The first 14 characters are the yyyyMMddHHmmss timestamp written by doCollectData; a
          // name that does not parse as one ends in the ParseException branch.
          final Date ts = DateUtils.createDateFormat_yyyyMMddHHmmss()
                  .parse(file.getName().substring(0, 14));
          // A file stamped eight days ago fails this test and is deleted without being sent.
          if (ts.getTime() > System.currentTimeMillis() - (STATUS_FILE_MAX_AGE)) {
            logger.debug("Versende Statusdaten aus Datei " + file.getName());
            final String content = Utils.getStringContent(new FileInputStream(file), "UTF-8");
            request = GenericRequest.parseFrom(content);
          } else {
            logger.warn("Datei " + file.getAbsolutePath() + " ist zu alt und wird verworfen");
            file.delete();
          }
        } catch (ParseException e) {
          logger.error("Datei " + file.getAbsolutePath() + " entspricht nicht dem erwarteten Dateiformat und wird gelöscht", e);
          file.delete();
        } catch (JSONException e) {
          logger.error("Datei " + file.getAbsolutePath() + " entspricht nicht dem erwarteten Dateiformat und wird gelöscht", e);
          file.delete();
        } catch (GenericFormatException e) {
          logger.error("Datei " + file.getAbsolutePath() + " entspricht nicht dem erwarteten Dateiformat und wird gelöscht", e);
          file.delete();
        } catch (FileNotFoundException e) {
          logger.error("Datei " + file.getAbsolutePath() + " konnte nicht eingeladen werden und wird gelöscht", e);
          file.delete();
        } catch (IOException e) {
          logger.error("Datei " + file.getAbsolutePath() + " konnte nicht eingeladen werden und wird gelöscht", e);
          file.delete();
        }

        // Wenn kein Request bezogen werden konnte, weitermachen. (Die verwendete
        // Datei wurde bereits gelöscht, wenn das der Fall ist)
        if (request == null) {
          continue;
        }

        // Request am Server absetzen und bei Erfolg Datei löschen
        boolean deleteFile = false;
        // Only success and LicenseException remove the file. An IOException or a server-side
        // GenericException keeps it, so the next pass sends it again.
        try {
          context.getCentralServerEngine().genericRequest(request.getTarget(), request.getMethod(), request.getDocumentTime(), request.getParams());
          logger.debug("Daten wurden erfolgreich übertragen");
          deleteFile = true;
        } catch (IOException e) {
          logger.debug("Übertragungsfehler - Neuversuch zu einem späteren Zeitpunkt", e);
        } catch (GenericException e) {
          logger.error("Der Server meldete einen Fehler: " + e.getLocalizedMessage());
        } catch (LicenseException e) {
          logger.debug("Lizenz abgelaufen. Daten werden verworfen", e);
          deleteFile = true;
        } finally {
          if (deleteFile) {
            file.delete();
          }
        }

      } // for Statusfiles

    } finally {
      // Auf jeden Fall beim Abbruch/nach durchlaufen boolean auf false
      // setzen, sodass auf jeden Fall beim nächsten Mal das Verarbeiten
      // der Nachrichten weitergehen kann
      synchronized (this) {
        sendactive = false;
      }
    }
  }

  @Override
  public void sendPowerstate(final int state) {
    JSONObject params;
    try {
      logger.debug("Sende Powerstate " + state + " an die Zentrale");
      params = new JSONObject();
      params.put("state", state);
      context.getCentralServerEngine().genericRequest("PridaNexService", "sendPowerState", params);
    } catch (CentralServerException | GenericException e) {
      logger.error("Fehler bei der Übermittlung des Powerstate an den Central-Server", e);
    } catch (IOException e) {
      logger.debug("Transportfehler bei der Übermittlung des Powerstate", e);
    }
  }

  /**
   * Compares calendar year and day of year in the default time zone. With no stored date the
   * default is the epoch, which never matches today.
   */
  private boolean isLastDailyCollectedDateToday() {
    final Date lastCollectedDate = context.getServerProperties().getDate(
            "status.last-daily-collected-date", new Date(0));
    Calendar lastCal = Calendar.getInstance();
    lastCal.setTime(lastCollectedDate);
    Calendar todayCal = Calendar.getInstance();

    return (lastCal.get(Calendar.DAY_OF_YEAR) == todayCal.get(Calendar.DAY_OF_YEAR) && lastCal.get(Calendar.YEAR) == todayCal.get(Calendar.YEAR));
  }

}
