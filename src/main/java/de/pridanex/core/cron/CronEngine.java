/*
 * Wraps one in-memory Quartz scheduler. initEngine builds it, startEngine starts it and
 * shutdownEngine stops it; each step moves the engine state and sets FAILED when Quartz refuses to
 * build or start. Cron jobs are added by job class with a cron expression or a prepared
 * CronTrigger, and the returned CronJobData is used to remove them later. Static jobs are
 * StaticJob objects handed to StaticJobRunner through the job data and fired at a fixed interval.
 * Adding any job needs initEngine to have run first, because scheduler is null before that.
 */
package de.pridanex.core.cron;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.cron.StaticCronTaskIntervall;
import de.pridanex.api.cron.StaticJob;
import de.pridanex.api.cron.StaticJobExecutionContext;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;

/**
 * Runs Quartz jobs by cron expression and static job objects at fixed intervals.
 */
public class CronEngine extends AbstractServerEngine {

	private static final Logger logger = Logger.getLogger(CronEngine.class);
	private static final String STATIC_JOB = "staticJob";

	/**
	 * Null until initEngine succeeds.
	 */
	private Scheduler scheduler;

	@Override
	public String getEngineName() {
		
		return "CronEngine";
	}

	@Override
	public String getEngineDescription() {
		
		return "Zeitgesteuerte Aufgaben (Quartz)";
	}

	@Override
	public void initEngine() throws EngineException, StateException {
		
		setEngineState(EngineState.INITIALIZING);
		
		Properties properties = new Properties();
		// A random instance name keeps this scheduler apart from others, because
		// StdSchedulerFactory shares schedulers by instance name within the JVM.
		properties.setProperty(StdSchedulerFactory.PROP_SCHED_INSTANCE_NAME, "CronEngine-" + UUID.randomUUID());
		properties.setProperty("org.quartz.scheduler.skipUpdateCheck", "true");
		// Ten worker threads allow at most ten jobs to run at once. The RAM job store keeps
		// nothing across restarts, so jobs exist only once they have been added in this run.
		properties.setProperty("org.quartz.threadPool.threadCount", "10");
		properties.setProperty(StdSchedulerFactory.PROP_JOB_STORE_CLASS, "org.quartz.simpl.RAMJobStore");
		
		try {
			
			scheduler = new StdSchedulerFactory(properties).getScheduler();
			
		} catch(SchedulerException e) {
			
			setEngineState(EngineState.FAILED);
			throw new EngineException(e);
		}
		
		setEngineState(EngineState.INITIALIZED);
	}

	@Override
	public void startEngine() throws EngineException, StateException {
		
		setEngineState(EngineState.STARTING);
		
		try {
			
			// Jobs added before start are kept and fire once the scheduler runs.
			scheduler.start();
			
		} catch(SchedulerException e) {
			
			setEngineState(EngineState.FAILED);
			throw new EngineException(e);
		}
		
		setEngineState(EngineState.STARTED);
	}

	@Override
	public void shutdownEngine() throws StateException {
		
		setEngineState(EngineState.STOPPING);
		
		try {
			
			// Shutdown can follow a failed initEngine, when scheduler is still null.
			if(scheduler != null) {
				
				// false: running jobs are not waited for.
				scheduler.shutdown(false);
			}
		} catch(SchedulerException e) {
			
			// A failing shutdown is only logged, so the engine still reaches STOPPED.
			logger.error("Fehler beim Beenden des Schedulers", e);
		}
		
		setEngineState(EngineState.STOPPED);
	}

	/**
	 * @return the first fire time
	 */
	public Date addQuarzCronJob(Class<? extends Job> jobClass, String cronExpression) throws SchedulerException {
		
		// The fire time comes from the stored trigger; for example, "0 0 2 * * ?" added at 01:30
		// gives 02:00 the same day.
		return addQuarzCronJobFlex(jobClass, cronExpression).getCronTrigger().getNextFireTime();
	}

	public CronJobData addQuarzCronJobFlex(Class<? extends Job> jobClass, String cronExpression) throws SchedulerException {
		
		try {
			
			// Parsing first lets a bad expression surface as a SchedulerException that names it.
			// The trigger has no identity yet; the overload below gives it one.
			return addQuarzCronJobFlex(jobClass, TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule(new CronExpression(cronExpression))).build(), null);
			
		} catch(ParseException e) {
			
			throw new SchedulerException("Ungültiger Cron-Ausdruck " + cronExpression, e);
		}
	}

	public CronJobData addQuarzCronJobFlex(Class<? extends Job> jobClass, CronTrigger trigger, Map<String, Object> jobData) throws SchedulerException {
		
		// Class name plus a random UUID makes each key unique, so one class can be scheduled
		// several times. Null job data becomes an empty map.
		JobDetail job = JobBuilder.newJob(jobClass).withIdentity(jobClass.getName() + "-" + UUID.randomUUID())
				.usingJobData(new JobDataMap(jobData == null ? Map.of() : jobData)).build();
		// The trigger is rebuilt under the job's name and bound to the job, so a caller's trigger
		// needs neither identity nor job.
		CronTrigger scheduled = trigger.getTriggerBuilder().withIdentity(job.getKey().getName()).forJob(job).build();
		
		scheduler.scheduleJob(job, scheduled);
		
		// Reads the trigger back as the scheduler stored it, with its first fire time set.
		return new CronJobData(job.getKey(), (CronTrigger) scheduler.getTrigger(scheduled.getKey()));
	}

	public void removeCronJob(CronJobData cronJobData) throws SchedulerException {
		
		if(cronJobData != null) {
			
			// deleteJob also removes the job's triggers; null is ignored.
			scheduler.deleteJob(cronJobData.getJobKey());
		}
	}

	public void addStaticQuarzJob(StaticJob staticJob, StaticCronTaskIntervall intervall) {
		
		JobDataMap data = new JobDataMap();
		data.put(STATIC_JOB, staticJob);
		JobDetail job = JobBuilder.newJob(StaticJobRunner.class).withIdentity(staticJob.getClass().getName() + "-" + UUID.randomUUID()).usingJobData(data).build();
		
		try {
			
			// The first run comes one interval after adding, not at once: 60000 ms added at
			// 10:00:00 fires at 10:01:00, then 10:02:00 and so on.
			scheduler.scheduleJob(job, TriggerBuilder.newTrigger().startAt(new Date(System.currentTimeMillis() + intervall.getMillis()))
					.withSchedule(SimpleScheduleBuilder.simpleSchedule().withIntervalInMilliseconds(intervall.getMillis()).repeatForever()).build());
			
		} catch(SchedulerException e) {
			
			// The method declares no checked exception, so the failure becomes the unchecked
			// StateException carrying the Quartz message text.
			throw new StateException("Statischer Job " + staticJob.getClass().getName() + " nicht einplanbar: " + e.getMessage());
		}
	}

	/**
	 * Quartz creates this class itself for each run, so it needs to stay public and static with a
	 * no-argument constructor; the StaticJob comes from the merged job data.
	 */
	public static class StaticJobRunner implements Job {

		@Override
		public void execute(JobExecutionContext context) throws JobExecutionException {
			
			((StaticJob) context.getMergedJobDataMap().get(STATIC_JOB)).execute(new StaticJobExecutionContext(context));
		}
	}
}
