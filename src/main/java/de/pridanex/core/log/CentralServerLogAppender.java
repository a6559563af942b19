/*
 * Buffers formatted log4j events in an in-memory queue and ships them in batches to the central
 * server through a spooler. append adds lines, and checkTaskCondition schedules a CollectingTask
 * that moves the whole queue into one spooler entry. process turns that entry into a JSON request,
 * and finishProcess schedules the next collection once the spooler has drained. The logs queue is
 * also the lock for trashLogs, collectingTask and spooler. Lines still queued at close are
 * serialized to a file in the repository path, and the next constructor reloads and deletes that
 * file.
 */
package de.pridanex.core.log;

import de.pridanex.api.license.LicenseException;
import de.pridanex.api.spool.ProcessingException;
import de.pridanex.api.spool.RetryTriggerIntervall;
import de.pridanex.api.spool.Spooler;
import de.pridanex.api.spool.SpoolerEntity;
import de.pridanex.api.spool.SpoolerException;
import de.pridanex.api.spool.SpoolerProcessor;
import de.pridanex.core.ServerContext;
import de.pridanex.core.ServerContextListener;
import de.pridanex.core.engine.ServerEngine;
import de.pridanex.core.utils.Utils;
import de.fernausoft.commons.ConnectionProblemType;
import de.fernausoft.commons.DateUtils;
import de.lanvotix.generic.GenericException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.ZonedDateTime;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.TimerTask;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dieser Appender werden alle Logs an die Zentrale Ubergeben.
 */
public class CentralServerLogAppender extends AppenderSkeleton implements ServerContextListener, SpoolerProcessor {

    private static final Logger logger = Logger.getLogger(CentralServerLogAppender.class);

    private static final String REBOOT_LOGS_FILENAME = "saved_logs.tmp";

    /**
     * Delay in milliseconds before a scheduled collection runs, so every line appended in that
     * window joins the same batch; events at 0 s, 1 s and 3 s are enqueued together at 5 s.
     */
    private static int SCHEDULE_TIMEOUT_DEFAULT = 5000;

    /**
     * Serves as the monitor for all shared state, so it must be assigned only in the constructor
     * and never replaced.
     */
    private Queue<String> logs;

    private ServerContext serverContext;

    private Path rebootSavedLogs;

    private CollectingTask collectingTask;

    private Spooler spooler;

    /**
     * Once set, append drops every new event; it is read and written only while holding the logs
     * lock.
     */
    private boolean trashLogs = false;

    @SuppressWarnings("unchecked")
    public CentralServerLogAppender(ServerContext serverContext) {
        super();
        this.serverContext = serverContext;
        serverContext.addServerContextListener(this);

        // A file left by save is read back as the pending queue; if it cannot be read, an empty
        // queue is used and the saved lines are lost.
        rebootSavedLogs = serverContext.getServerProperties().getRepositoryPath().toPath().resolve(REBOOT_LOGS_FILENAME);
        if (Files.exists(rebootSavedLogs)) {
            try (ObjectInputStream oIn = new ObjectInputStream(Files.newInputStream(rebootSavedLogs, StandardOpenOption.READ))) {
                logs = (LinkedList<String>) oIn.readObject();
            } catch (IOException | ClassNotFoundException e) {
                e.printStackTrace();
                logs = new LinkedList<>();
            }
            // Datei loeschen
            try {
                // Deleting after reading keeps the same lines from being restored twice; restored
                // lines are scheduled only once a spooler exists, by the next append or
                // finishProcess.
                Files.delete(rebootSavedLogs);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            logs = new LinkedList<>();
        }
    }

    //
    // *************************************************************
    // ServerContextListener implementation
    // ************************************************************
    //

    @Override
    public void engineCreated(ServerEngine engine) {}

    @Override
    public void serverStarted() {
        // Without an active contract nothing is sent: queued lines are cleared and later events
        // are discarded.
        if (serverContext.getLicenseEngine().isContractActive()) {
            try {
                spooler = serverContext.getSpoolerEngine().createSpooler("centralServerLogAppender");
                spooler.setProcessor(this);
                spooler.setRetryTriggerIntervall(RetryTriggerIntervall.trigger_10);
                spooler.start(true);
            } catch (SpoolerException e) {
                // New events are discarded from now on, but lines already queued are kept and end
                // up in the save file on close.
                logger.error("Konnte den Spooler nicht anlegen", e);
                synchronized (logs) {
                    trashLogs = true;
                }
            }
        } else {
            logger.debug("Kein aktiver Vertrag mehr. Die Logs werden nicht an die Zentrale \u00fcbermittelt");
            synchronized (logs) {
                logs.clear();
                trashLogs = true;
            }
        }
    }

    //
    // *************************************************************
    // SpoolerProcessor implementation
    // ************************************************************
    //

    @Override
    public void startProcess() throws ProcessingException {}

    @Override
    @SuppressWarnings("unchecked")
    public void process(SpoolerEntity entity) throws ProcessingException {
        // The local list is the batch snapshot that CollectingTask enqueued, not the live queue
        // field; each entry must parse as a JSON object, so the layout has to produce JSON.
        List<String> logs = (List<String>) entity.getData();
        try {
            JSONArray logsArray = new JSONArray();
            for (String log : logs) {
                logsArray.put(new JSONObject(log));
            }

            JSONObject params = new JSONObject();
            params.put("logs", logsArray);

            ZonedDateTime documentTime = DateUtils.asZonedDateTime(entity.getEnqueueDate());
            // The entry's enqueue time, not the send time, is passed as the document time, so a
            // retried batch keeps its original timestamp.
            serverContext.getCentralServerEngine().genericRequest("CustomerLogs", "pushLogs", documentTime, params);
        } catch (JSONException e) {
            // JSON and license errors return normally, so the batch counts as processed and is
            // dropped rather than retried.
            logger.error("Fehler bei der Datenaufbereitung in ein JSON-Objekt. Die Daten werden verworfen", e);
        } catch (GenericException e) {
            throw new ProcessingException("Fehler im Ziel-System w\u00f6hren der \u00dcbermittlung der Daten", e);
        } catch (LicenseException e) {
            logger.debug("Abgelaufene Lizenz. Daten werden verworfen", e);
        } catch (IOException e) {
            // A foreign exception is rethrown as a plain ProcessingException; every other kind
            // becomes the temporary-connection variant with the extra flag set to true.
            ConnectionProblemType exceptionType = Utils.checkForConnectionProblemSource(e);
            if (exceptionType == ConnectionProblemType.FOREIGN_EXCEPTION) {
                throw new ProcessingException("Transportfehler w\u00e4hrend der \u00dcbermittlung der Daten an den Server", e);
            } else {
                throw new ProcessingException("Tempor\u00e4res Verbindungsproblem w\u00e4hrend der \u00dcbermittlung der Daten an den Server", e,
                        true);
            }

        }
    }

    @Override
    public void finishProcess() {
        // Lines gathered while earlier batches were pending get collected here once the spooler is
        // empty.
        checkTaskCondition();
    }


    //
    // *************************************************************
    // Log4j implementation
    // ************************************************************
    //

    @Override
    public void serverShutdownInitiating() {
        // Cancelling the task and nulling the spooler under the lock keeps a pending
        // CollectingTask from enqueuing into a stopped spooler; later events stay queued for save.
        synchronized (logs) {
            if (collectingTask != null) collectingTask.cancel();
            if (spooler != null) {
                spooler.stop();
                spooler = null;
            }
        }
    }

    public void close() {
        save();
    }

    public boolean requiresLayout() {
        return true;
    }

    @Override
    protected void append(LoggingEvent event) {
        synchronized (logs) {
            if (trashLogs) return;
            logs.add(this.layout.format(event));
            checkTaskCondition();
        }
    }



    public void save() {
        synchronized (logs) {
            if (logs.isEmpty()) return;
            try (ObjectOutputStream oout = new ObjectOutputStream(Files.newOutputStream(rebootSavedLogs))) {
                oout.writeObject(logs);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Schedules at most one collection at a time, and only when lines are waiting, a spooler
     * exists and all its entries are processed, so lines arriving in between pile up for the next
     * batch.
     */
    private void checkTaskCondition() {
        synchronized (logs) {
            // Collector Task einplannen
            if (collectingTask == null && logs.size() > 0 && spooler != null && spooler.size() == 0) {
                collectingTask = new CollectingTask();
                Utils.getGlobalTimer().schedule(collectingTask, SCHEDULE_TIMEOUT_DEFAULT);
            }
        }
    }


    /**
     * Timer job that moves the entire queue into one spooler entry; it clears collectingTask first
     * so checkTaskCondition can schedule the next one.
     */
    class CollectingTask extends TimerTask {

        boolean cancelled = false;

        @Override
        public void run() {
            try {
                synchronized (logs) {
                    collectingTask = null;
                    if (cancelled) return;
                    List<String> data = new LinkedList<>();
                    data.addAll(logs);
                    // The copy is enqueued before the queue is cleared, so if enqueue throws, the
                    // lines stay queued for a later attempt.
                    spooler.enqueue(data);
                    logs.clear();
                }

            } catch (SpoolerException e) {
                logger.error("Fehler beim \u00dcbergeben der Daten an den Spooler", e);
            }
        }

        @Override
        public boolean cancel() {
            synchronized (logs) {
                // Setting the flag under the lock makes a run already waiting for the lock return
                // without enqueuing, which TimerTask.cancel alone cannot prevent.
                cancelled = true;
            }
            return super.cancel();
        }

    }

}
