package de.pridanex.core.service.manufacturer.toyota.efa;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job that runs the E-FA delta export of the EFAContext in its job data entry "context".
 */
public class EFACronJob implements Job {

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		
		((EFAContext) context.getMergedJobDataMap().get("context")).doEFAProcess();
	}
}
