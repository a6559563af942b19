package de.pridanex.api.cron;

import org.quartz.CronTrigger;
import org.quartz.JobKey;

/**
 * Handle of a job scheduled by a cron expression; removeCronJob takes it.
 */
public class CronJobData {

	private final JobKey jobKey;
	private final CronTrigger cronTrigger;

	public CronJobData(JobKey jobKey, CronTrigger cronTrigger) {
		
		this.jobKey = jobKey;
		this.cronTrigger = cronTrigger;
	}

	public JobKey getJobKey() {
		
		return jobKey;
	}

	public CronTrigger getCronTrigger() {
		
		return cronTrigger;
	}
}
