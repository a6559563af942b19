package de.pridanex.api.cron;

import org.quartz.JobExecutionException;

/**
 * A job object that the cron engine runs at a fixed interval.
 */
public interface StaticJob {

	void execute(StaticJobExecutionContext context) throws JobExecutionException;
}
