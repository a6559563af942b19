/*
 * A persistent FIFO queue: each enqueued object is written under the spooler's directory and
 * handed, in order, to a SpoolerProcessor on the engine's thread pool. The constructor loads or
 * creates the metadata, checks that it belongs to this name and restores stored entries into
 * memory. Work starts only through checkExecution, which is called by enqueue,
 * setSpoolerProcessor, start(true), the engine's minutely recheck and the end of each run. It
 * starts a worker only when the spooler is running, has entries, is not already working, is past
 * any retry delay and is inside the optional processing window. A failed run sets a retry time
 * aligned to the configured interval.
 */
package de.pridanex.core.spool;

import de.pridanex.api.spool.MetaData;
import de.pridanex.api.spool.ProcessingException;
import de.pridanex.api.spool.RetryTriggerIntervall;
import de.pridanex.api.spool.Spooler;
import de.pridanex.api.spool.SpoolerException;
import de.pridanex.api.spool.SpoolerProcessor;
import de.pridanex.api.utils.Time;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

import org.apache.log4j.Logger;

public class SpoolerImpl implements Spooler
{

	private static final Logger logger = Logger.getLogger(SpoolerImpl.class);

	private SpoolerEngineImpl spoolerEngine;

	private Path spoolerPath;

	private String spoolerName;

	private MetaDataImpl metaData;

	/**
	 * Sets the retry step in minutes: 5, 10, 15 or 30, with any other value treated as 60.
	 */
	private RetryTriggerIntervall retryTriggerIntervall = RetryTriggerIntervall.trigger_60;

	/**
	 * Optional daily processing window; processingTime always sets both bounds, and checkExecution
	 * only applies them when fromTime is set.
	 */
	private Time fromTime;

	private Time toTime;

	/**
	 * Epoch millis before which no run starts after a failure; 0 means no delay.
	 */
	private long nextExecution = 0;

	private SpoolerProcessor processor;

	// folgt einem FIFO-Prinzip
	private Queue<PersistentSpoolerEntity> entities;

	/**
	 * Guards entities, processor, running, working and nextExecution.
	 */
	private Object entitiesLock = new Object();

	/**
	 * True from the moment a worker is submitted until its run ends, so checkExecution never
	 * starts a second worker for the same queue.
	 */
	private boolean working = false;

	/**
	 * Starts as false; setSpoolerProcessor or a start method sets it, and stop clears it.
	 */
	private boolean running = false;

	public SpoolerImpl(SpoolerEngineImpl spoolerEngine, Path spoolerPath, String spoolerName) throws SpoolerException
	{
		this.spoolerEngine = spoolerEngine;
		this.spoolerName = spoolerName;
		this.spoolerPath = spoolerPath;

		// The directory must already exist; the engine creates it before calling this constructor.
		if (!Files.exists(spoolerPath))
		{
			throw new SpoolerException("Das angegebene Verzeichnis existiert nicht: " + spoolerPath);
		}
		else
		{
			try
			{
				// A null result is treated as a new spooler, and fresh metadata is created in the
				// same directory.
				metaData = MetaDataImpl.loadMetaData(spoolerPath);
				if (metaData == null)
				{
					logger.debug("Es werden neue MetaDaten für den Spooler " + spoolerName + " erzeugt");
					metaData = MetaDataImpl.createNewMetaData(spoolerPath, spoolerName);
				}

				// Rejects a directory that holds another spooler's metadata, comparing names
				// ignoring case as the engine's lookup does.
				if (!metaData.getSpoolerName().equalsIgnoreCase(spoolerName))
				{
					logger.error("Der Spooler " + spoolerName + " hat eine Meta-Information die nicht zu ihm passt!");
					throw new SpoolerException("Falsche Meta-Information! Die geladene ID passt nicht zu diesem Spooler.");
				}

				// The order of the restored entries becomes their processing order.
				entities = new LinkedList<>(PersistentSpoolerEntity.RestoreEntities(spoolerPath.toFile()));
			}
			catch (ClassNotFoundException e)
			{
				throw new SpoolerException(e);
			}
			catch (IOException e)
			{
				throw new SpoolerException(e);
			}
		}

		setRetryTriggerIntervall(RetryTriggerIntervall.trigger_60);
	}

	@Override
	public void setRetryTriggerIntervall(RetryTriggerIntervall intervall)
	{
		// A null interval is ignored and the previous one is kept.
		if (intervall == null)
			return;

		retryTriggerIntervall = intervall;
	}

	public void processingTime(Time from, Time to)
	{
		// Both bounds are compared with the current time of day in checkExecution: from is
		// inclusive and to is exclusive.
		if (from == null)
			throw new IllegalArgumentException("Anfangszeitpunkt wurde nicht angegeben");
		if (to == null)
			throw new IllegalArgumentException("Endzeitpunkt wurde nicht angegeben");

		this.fromTime = from;
		this.toTime = to;
	}

	@Override
	public void enqueue(Object o) throws SpoolerException
	{
		try
		{
			synchronized (entitiesLock)
			{
				// The entity is written to disk before it is queued. Because checkExecution runs
				// under the same lock, a new entry can start a worker at once.
				entities.offer(createEntity(o));
				checkExecution();
			}
		}
		catch (IOException e)
		{
			throw new SpoolerException(e);
		}
	}

	@Override
	public int size()
	{
		synchronized (entitiesLock)
		{
			return entities.size();
		}
	}

	private PersistentSpoolerEntity createEntity(Object o) throws IOException
	{
		// Non-Serializable objects fail with IllegalArgumentException rather than
		// SpoolerException, and no ID is used up.
		if (!(o instanceof Serializable))
		{
			throw new IllegalArgumentException("Derzeit werden nur Serialisierbare Objekte zugelassen");
		}

		// Each entity takes the next ID from the metadata before it is written under the spooler
		// directory.
		long nextId = metaData.requestNextId();
		return PersistentSpoolerEntity.CreateEntity(spoolerPath.toFile(), nextId, o);
	}

	/**
	 * Unlike setProcessor, this also marks the spooler as running and checks for queued work.
	 */
	@Override
	public void setSpoolerProcessor(SpoolerProcessor processor)
	{
		synchronized (entitiesLock)
		{
			this.processor = processor;
			this.running = true;
			checkExecution();
		}
	}

	@Override
	public void setProcessor(SpoolerProcessor processor)
	{
		synchronized (entitiesLock)
		{
			// Only swaps the processor: running stays as it is and no check is made.
			this.processor = processor;
		}
	}

	@Override
	public void stop()
	{
		synchronized (entitiesLock)
		{
			// This only blocks new workers; a worker that is already running keeps draining the
			// queue.
			this.running = false;
		}

	}

	@Override
	public void start()
	{
		synchronized (entitiesLock)
		{
			// No check for queued work is made here, so entries wait for the next enqueue or the
			// engine's minutely recheck.
			if (processor == null)
				throw new RuntimeException("Kann den Spooler ohne einen Processor nicht starten");

			this.running = true;
		}

	}

	@Override
	public void start(boolean executeQueuedItems)
	{
		synchronized (entitiesLock)
		{
			if (processor == null)
				throw new RuntimeException("Kann den Spooler ohne einen Processor nicht starten");

			this.running = true;
			if (executeQueuedItems)
				checkExecution();
		}

	}

	/**
	 * Zeigt an, ob der Spooler aktuell läuft.
	 * 
	 * @return True, wenn der Spooler läuft, sonst false.
	 */
	public boolean isRunning()
	{
		synchronized (entitiesLock)
		{
			return this.running;
		}
	}

	protected void checkExecution()
	{
		// Abbruch, wenn nicht alle Voraussetzungen zum Starten der Verarbeitung erfüllt sind

		synchronized (entitiesLock)
		{
			if (!this.running)
				return;

			if (entities.size() == 0)
				return;

			if (working)
				return;

			// After a failure, runs are blocked until nextExecution. Once that time has passed,
			// the field is reset to 0 so the delay does not apply again.
			if (nextExecution != 0)
			{
				if (System.currentTimeMillis() < nextExecution)
					return;
				else
					nextExecution = 0;
			}

			// Example window 08:00 to 18:00: at 07:59 or 18:00 nothing starts, at 12:00 processing
			// proceeds.
			if (fromTime != null)
			{
				Time now = Time.parseTime(new Date());
				if (now.compareTo(fromTime) < 0)
					return;
				// wenn toTime sich auf den nächsten Tag bezieht, dann ist toTime
				// immer kleiner als now => ausführung nimmer korrekt
				if (now.compareTo(this.toTime) >= 0)
					return;
			}

			// working is set inside the lock before the task is submitted, so concurrent callers
			// cannot submit a second worker.
			working = true;
			spoolerEngine.executeTask(new Runnable()
			{
				@Override
				public void run()
				{
					execute();
				}
			});
		}
	}

	/**
	 * The head entry is removed only after it is processed successfully, so a failed entry stays
	 * first and is retried first. Processing runs outside the lock, so enqueue is not blocked.
	 * working is cleared only after finishProcess, and the queue is then checked again, so no
	 * queued item is left without a worker.
	 */
	private void execute()
	{
		PersistentSpoolerEntity entity = null;
		try
		{
			processor.startProcess();
			synchronized (entitiesLock)
			{
				// The queue is non-empty here because checkExecution required entries and only
				// this worker removes them.
				entity = entities.peek();
			}
			do
			{
				// führt den Processor aus
				processor.process(entity);

				// entfernt die Daten aus der Queue
				synchronized (entitiesLock)
				{
					// The stored entity is deleted and the head removed under one lock, so size
					// and the head stay consistent for other threads.
					PersistentSpoolerEntity.DeleteEntity(entity);
					entities.poll();
					entity = entities.peek();
				}
			}
			while (entity != null);
		}
		catch (ProcessingException | RuntimeException e)
		{
			// entity still refers to the entry that failed, because it was not polled.
			boolean warnWithoutTrace = false;
			if (e instanceof ProcessingException)
			{
				ProcessingException pe = (ProcessingException) e;
				warnWithoutTrace = pe.isWarnWithoutStack();
			}

			if (warnWithoutTrace)
			{
				logger.warn("Fehler während der Verarbeitung: " + e.getLocalizedMessage());
				if (logger.isDebugEnabled())
					logger.debug("Stacktrace zur vorherigen Warnung", e);
			}
			else
			{
				logger.error("Fehler während der Verarbeitung: " + e.getLocalizedMessage(), e);
			}

			// Neuversuch starten

			Calendar cal = Calendar.getInstance();

			synchronized (entitiesLock)
			{
				// die nächste Ausführung wird durch nextExecution verzögert

				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);

				int time = 0;
				switch (retryTriggerIntervall)
				{
				case trigger_5:
					time = 5;
					break;
				case trigger_10:
					time = 10;
					break;
				case trigger_15:
					time = 15;
					break;
				case trigger_30:
					time = 30;
					break;
				default:
					time = 60;
					break;
				}

				// The interval is halved and added, then the minute is rounded up to the next
				// multiple of the interval. With 15 and a failure at 10:07:40, zeroing gives
				// 10:07, adding 7 gives 10:14, and 14 + (15 - 14) = 15, so the retry is 10:15.
				// With 60, 10:20 becomes 10:50 and then minute 60, which Calendar rolls over to
				// 11:00.
				cal.add(Calendar.MINUTE, time / 2);
				int mins = cal.get(Calendar.MINUTE);

				cal.set(Calendar.MINUTE, mins + (time - (mins % time)));

				nextExecution = cal.getTimeInMillis();

				// entity is null when startProcess itself failed; otherwise the failure is stored
				// on the entity, with a RuntimeException wrapped in ProcessingException first.
				if (entity != null)
				{
					try
					{
						if (e instanceof ProcessingException)
							entity.updateLastTry((ProcessingException) e);
						else
							entity.updateLastTry(new ProcessingException(e));
					}
					catch (IOException e1)
					{
						logger.error("Konnte die Fehlerinformationen in der Entität nicht aktualisieren: "
								+ e1.getLocalizedMessage(), e1);
					}
				}

			}

			logger.info("Setze Neuversuch auf: " + cal.getTime());
		}
		finally
		{
			try
			{
				processor.finishProcess();
			}
			finally
			{
				synchronized (entitiesLock)
				{
					// After a failure this check returns early because nextExecution lies in the
					// future, so the minutely engine job resumes processing later.
					working = false;
					checkExecution();
				}
			}
		}

	}

	@Override
	public MetaData getMetaData()
	{
		return metaData;
	}

}
