/*
 * Manages the spoolers of the server core and of each plugin. It creates their directories, keeps
 * one list of core spoolers and one list per PluginInformation, and runs their processing on a
 * shared thread pool. startEngine registers a minutely cron job that calls recheckSpooler, which
 * asks every registered SpoolerImpl whether it should start work. Lookups match names ignoring
 * case, so createSpooler returns an existing spooler instead of adding a duplicate. createSpooler,
 * destroySpooler and recheckSpooler are synchronized on the engine, which guards both collections.
 */
package de.pridanex.core.spool;

import de.pridanex.api.cron.StaticCronTaskIntervall;
import de.pridanex.api.cron.StaticJob;
import de.pridanex.api.cron.StaticJobExecutionContext;
import de.pridanex.api.spool.Spooler;
import de.pridanex.api.spool.SpoolerException;
import de.pridanex.core.cron.CronEngine;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.plugin.PluginInformation;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.quartz.JobExecutionException;

public class SpoolerEngineImpl extends AbstractServerEngine implements ServerSpoolerEngine
{

	private Path spoolerBasePath;

	private ExecutorService threadPool;

	private List<Spooler> spooler;

	private Map<PluginInformation, List<Spooler>> pluginSpooler;

	private CronEngine cronEngine;

	public SpoolerEngineImpl(CronEngine cronEngine, Path spoolerBasePath) throws EngineException
	{
		this.cronEngine = cronEngine;
		this.spoolerBasePath = spoolerBasePath;

		// A cached pool never queues tasks: an idle thread is reused if there is one, otherwise a
		// new thread is created, so one spooler's long run never delays another's.
		this.threadPool = Executors.newCachedThreadPool();
		this.spooler = new ArrayList<Spooler>();
		this.pluginSpooler = new HashMap<PluginInformation, List<Spooler>>();

		// Verzeichnis für die Spooler erzeugen
		try
		{
			// Missing parent directories are created too, and an existing directory is not an
			// error. An IOException aborts construction with an EngineException, so no engine
			// exists without its base path.
			Files.createDirectories(spoolerBasePath);
		}
		catch (IOException e)
		{
			throw new EngineException("Fehler beim Erzeugen des Spooer-Pfads", e);
		}

		this.setEngineState(EngineState.CREATED);
	}

	@Override
	public String getEngineName()
	{
		return "SpoolerEngine";
	}

	@Override
	public String getEngineDescription()
	{
		return "Stellt einfache, über UUIDs adressierte, Spooler-Systeme für den Core und die Plugins bereit.";
	}

	@Override
	public void startEngine() throws EngineException, StateException
	{
		this.setEngineState(EngineState.STARTING);

		// This job is the only periodic trigger. Without it, a spooler whose retry delay or
		// processing window has passed would stay idle until the next enqueue or start call.
		cronEngine.addStaticQuarzJob(new StaticJob()
		{
			@Override
			public void execute(StaticJobExecutionContext context) throws JobExecutionException
			{
				recheckSpooler();
			}
		}, StaticCronTaskIntervall.MINUTELY);

		this.setEngineState(EngineState.STARTED);
	}

	/**
	 * Überprüft alle laufenden Spooler, ob die Bearbeitung gestartet werden muss.
	 */
	private synchronized void recheckSpooler()
	{
		// The cast relies on createSpooler having put only SpoolerImpl instances into these lists.
		// Because the method is synchronized, the loops cannot run while createSpooler or
		// destroySpooler changes the lists.
		for (int i = 0; i < this.spooler.size(); i++)
			((SpoolerImpl) this.spooler.get(i)).checkExecution();

		Collection<List<Spooler>> spoolerCollection = this.pluginSpooler.values();
		for (List<Spooler> spooler : spoolerCollection)
			for (int i = 0; i < spooler.size(); i++)
				((SpoolerImpl) spooler.get(i)).checkExecution();
	}

	/**
	 * Searches only the core list when pluginInformation is null, and only that plugin's list
	 * otherwise. It returns the first name match ignoring case, or null if nothing matches or the
	 * plugin has no list yet.
	 */
	private Spooler findSpooler(String spoolerName, PluginInformation pluginInformation)
	{
		// der Spooler des Servers
		if (pluginInformation == null)
		{
			for (int i = 0; i < spooler.size(); i++)
				if (spoolerName.equalsIgnoreCase(spooler.get(i).getMetaData().getSpoolerName()))
					return spooler.get(i);
		}
		else
		{
			List<Spooler> spooler = this.pluginSpooler.get(pluginInformation);
			if (spooler != null)
			{
				for (int i = 0; i < spooler.size(); i++)
					if (spoolerName.equalsIgnoreCase(spooler.get(i).getMetaData().getSpoolerName()))
						return spooler.get(i);
			}
		}

		return null;
	}

	@Override
	public Spooler createSpooler(String spoolerName) throws SpoolerException
	{
		// A null plugin selects the core list and the engine's base path.
		return createSpooler(spoolerName, null);
	}

	@Override
	public synchronized Spooler createSpooler(String spoolerName, PluginInformation pluginInformation) throws SpoolerException
	{
		try
		{
			Spooler spooler = null;

			// der Spooler des Servers
			if (pluginInformation == null)
			{
				spooler = findSpooler(spoolerName, null);
				// erzeuge den Spooler wenn er nicht existiert
				if (spooler == null)
				{
					// Core spoolers live directly under the base path, e.g. "mail" gives
					// spoolerBasePath/mail. The lookup ignores case, but the directory uses the
					// name exactly as given.
					Path spoolerPath = spoolerBasePath.resolve(spoolerName);
					Files.createDirectories(spoolerPath);
					spooler = new SpoolerImpl(this, spoolerPath, spoolerName);
					this.spooler.add(spooler);
				}
			}
			else
			{
				spooler = findSpooler(spoolerName, pluginInformation);
				// erzeuge den Spooler
				if (spooler == null)
				{
					// A plugin's list is created with its first spooler and stays in the map even
					// after destroySpooler empties it.
					List<Spooler> pluginSpooler = this.pluginSpooler.get(pluginInformation);
					if (pluginSpooler == null)
					{
						pluginSpooler = new ArrayList<Spooler>();
						this.pluginSpooler.put(pluginInformation, pluginSpooler);
					}

					// Plugin spoolers are stored outside the engine's base path, e.g.
					// <servicePath>/spooler/mail for the name "mail".
					Path spoolerPath = pluginInformation.getPluginEnvironment().getServicePath().toPath().resolve("spooler")
							.resolve(spoolerName);
					Files.createDirectories(spoolerPath);
					spooler = new SpoolerImpl(this, spoolerPath, spoolerName);
					pluginSpooler.add(spooler);
				}
			}

			return spooler;
		}
		catch (IOException e)
		{
			// Only the createDirectories calls throw IOException here; a SpoolerException from the
			// SpoolerImpl constructor passes through unchanged.
			throw new SpoolerException("Fehler bei der Erzeugung der benötigten Verzeichnisstruktur", e);
		}
	}

	@Override
	public synchronized void destroySpooler(Spooler spooler)
	{
		// Stopping first means no new worker starts, while a worker that is already running keeps
		// draining the queue. Nothing on disk is removed here.
		spooler.stop();

		// der Spooler des Servers
		if (!this.spooler.remove(spooler))
		{
			// andernfalls: Spooler eines Plugins
			for (PluginInformation pi : pluginSpooler.keySet())
			{
				// The core list is tried first. A spooler found in no list is ignored without
				// error, and the loop ends at the first successful removal.
				List<Spooler> pluginSpooler = this.pluginSpooler.get(pi);
				if (pluginSpooler.remove(spooler))
					return;
			}
		}
	}

	protected void executeTask(Runnable task)
	{
		// SpoolerImpl.checkExecution uses this to run execute off the caller's thread; the
		// returned Future is discarded.
		this.threadPool.submit(task);
	}

}
