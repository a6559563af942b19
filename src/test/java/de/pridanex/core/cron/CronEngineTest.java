/*
 * Checks the cron engine end to end. A Quartz job with a per-second expression runs and stops
 * running once removed. Removing null is accepted. An invalid expression throws
 * SchedulerException. A static minutely task fires within a minute. Shutdown leaves the engine not
 * running.
 */
package de.pridanex.core.cron;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.SchedulerException;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.cron.StaticCronTaskIntervall;
import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;

class CronEngineTest {

	/**
	 * Static because Quartz creates its own job instance for each run, so only a shared counter
	 * can see the runs.
	 */
	static final AtomicInteger runs = new AtomicInteger();

	/**
	 * Must be public and static with a no-argument constructor so Quartz can instantiate it by
	 * class.
	 */
	public static class CountingJob implements Job {

		@Override
		public void execute(JobExecutionContext context) {
			
			runs.incrementAndGet();
		}
	}

	@Test
	void quartzAndStaticJobsRunAndStop() throws Exception {
		
		ServerContext context = TestRepository.start(Map.of());
		CronEngine cron = context.getCronEngine();
		CountDownLatch staticRun = new CountDownLatch(1);
		
		CronJobData data = cron.addQuarzCronJobFlex(CountingJob.class, "* * * * * ?");
		cron.addStaticQuarzJob(c -> staticRun.countDown(), StaticCronTaskIntervall.MINUTELY);
		
		// The expression fires every second, so 2.5 s leaves room for at least one run.
		Thread.sleep(2500);
		assertTrue(runs.get() >= 1);
		
		cron.removeCronJob(data);
		cron.removeCronJob(null);
		assertThrows(SchedulerException.class, () -> cron.addQuarzCronJobFlex(CountingJob.class, "kein Ausdruck"));
		int afterRemove = runs.get();
		// After removal, 1.5 s would include at least one more firing if the job were still
		// scheduled, so an unchanged count shows it is gone.
		Thread.sleep(1500);
		assertEquals(afterRemove, runs.get());
		
		// A minutely task can wait up to a full minute for its first run, hence the 65 s limit.
		assertTrue(staticRun.await(65, TimeUnit.SECONDS));
		context.shutdown();
		assertFalse(cron.isRunning());
	}
}
