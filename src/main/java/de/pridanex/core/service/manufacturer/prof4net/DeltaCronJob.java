package de.pridanex.core.service.manufacturer.prof4net;

import org.apache.log4j.Logger;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job that runs the export of the records changed since the last export of the CatchService in its job data entry "context".
 */
public class DeltaCronJob implements Job {

	private static final Logger logger = Logger.getLogger(DeltaCronJob.class);

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		
		CatchService service = (CatchService) context.getMergedJobDataMap().get("context");
		
		try {
			
			service.doDeltaJob();
			
		} catch(CatchException e) {
			
			logger.error("Der Deltaexport für Catch ist fehlgeschlagen", e);
		}
	}
}
