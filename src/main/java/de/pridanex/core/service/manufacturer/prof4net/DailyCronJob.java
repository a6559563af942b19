package de.pridanex.core.service.manufacturer.prof4net;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job that runs the daily full export of the CatchService in its job data entry "context".
 */
public class DailyCronJob implements Job {

	private static final Logger logger = Logger.getLogger(DailyCronJob.class);

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		
		CatchService service = (CatchService) context.getMergedJobDataMap().get("context");
		
		try {
			
			service.doDailyJob();
			
		} catch(CatchException e) {
			
			logger.error("Der Tagesexport für Catch ist fehlgeschlagen", e);
		}
	}
}
