package de.pridanex.core.db.dmsmirror.cronjobs;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import de.pridanex.core.ServerContext;
import de.pridanex.core.engine.EngineException;

/**
 * Scheduled refresh of the whole mirror (all data types of all companies) by the running mirror engine.
 */
public class RefreshCronJob implements Job {

	private static final Logger logger = Logger.getLogger(RefreshCronJob.class);

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		try {
			ServerContext.getSingleInstance().getDatabaseEngine().getDmsMirrorEngine().updateAll();
		} catch (EngineException e) {
			logger.error("Aktualisierung der Mirror-Daten fehlgeschlagen", e);
			throw new JobExecutionException(e);
		}
	}
}
