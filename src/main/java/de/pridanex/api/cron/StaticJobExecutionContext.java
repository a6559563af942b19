/*
 * Wraps the Quartz JobExecutionContext that a StaticJob's execute receives; the job reaches the
 * Quartz run data through getJobExecutionContext.
 */
package de.pridanex.api.cron;

import org.quartz.JobExecutionContext;

public class StaticJobExecutionContext {

	private final JobExecutionContext jobExecutionContext;

	public StaticJobExecutionContext(JobExecutionContext jobExecutionContext) {
		
		this.jobExecutionContext = jobExecutionContext;
	}

	public JobExecutionContext getJobExecutionContext() {
		
		return jobExecutionContext;
	}
}
