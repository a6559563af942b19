/*
 * Checks the spooler engine end to end through a started ServerContext. Entries enqueued under a
 * spooler name survive a context restart and are handed to a SpoolerProcessor in enqueue order. A
 * failing entry ends the run, stays first and waits for the next retry trigger instead of being
 * retried at once. An entry enqueued while finishProcess is still running starts a new run only
 * after it. The processors record each entity's data in seen and release finished once per run, so
 * each test waits on the semaphore before it checks the order.
 */
package de.pridanex.core.spool;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import de.pridanex.api.spool.ProcessingException;
import de.pridanex.api.spool.RetryTriggerIntervall;
import de.pridanex.api.spool.Spooler;
import de.pridanex.api.spool.SpoolerEntity;
import de.pridanex.api.spool.SpoolerProcessor;
import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;

class SpoolerEngineTest {

	final List<Object> seen = new CopyOnWriteArrayList<>();
	/**
	 * Starts with no permits and gains one per finishProcess, so tryAcquire succeeds only once a
	 * run has ended.
	 */
	final Semaphore finished = new Semaphore(0);
	/**
	 * Makes only the first hand-over of b fail; process clears it, so b is accepted when it is
	 * handed over after the restart.
	 */
	boolean failOnB = true;

	final SpoolerProcessor processor = new SpoolerProcessor() {
		public void startProcess() { }
		public void process(SpoolerEntity entity) throws ProcessingException {
			seen.add(entity.getData());
			if("b".equals(entity.getData()) && failOnB) {
				failOnB = false;
				// Throwing here ends the run at b, so c is not handed over in it: seen is a, b and
				// two entries stay queued.
				throw new ProcessingException("Ziel nicht erreichbar", null, true);
			}
		}
		public void finishProcess() {
			finished.release();
		}
	};

	@Test
	void entriesSurviveRestartRunInOrderAndFailedEntryWaitsForNextTrigger() throws Exception {
		
		File repository = TestRepository.create(Map.of());
		ServerContext context = ServerContext.start(repository);
		Spooler spooler = context.getSpoolerEngine().createSpooler("test");
		for(String data : new String[] { "a", "b", "c" }) {
			spooler.enqueue(data);
		}
		// A plain Object is refused, so the queue keeps only the three strings.
		assertThrows(IllegalArgumentException.class, () -> spooler.enqueue(new Object()));
		context.shutdown();
		
		// A new context on the same repository must rebuild the queue from disk, so size is 3
		// before any processor is set.
		context = ServerContext.start(repository);
		SpoolerImpl restored = (SpoolerImpl) context.getSpoolerEngine().createSpooler("test");
		assertEquals(3, restored.size());
		restored.setRetryTriggerIntervall(RetryTriggerIntervall.trigger_5);
		// Taken just before processing starts, so it is a lower bound for the failure time.
		long failedAt = System.currentTimeMillis();
		restored.setSpoolerProcessor(processor);
		assertTrue(finished.tryAcquire(5, TimeUnit.SECONDS));
		assertEquals(List.of("a", "b"), seen);
		assertEquals(2, restored.size());
		
		// no retry before the trigger: starting again leaves the failed entry waiting
		restored.start(true);
		assertFalse(finished.tryAcquire(300, TimeUnit.MILLISECONDS));
		Field field = SpoolerImpl.class.getDeclaredField("nextExecution");
		field.setAccessible(true);
		Calendar next = Calendar.getInstance();
		next.setTimeInMillis((long) field.get(restored));
		assertEquals(0, next.get(Calendar.MINUTE) % 5);
		assertEquals(0, next.get(Calendar.SECOND));
		// Example: 450000 ms is 7.5 minutes, so the retry must fall on a full five-minute mark
		// more than one and at most seven and a half minutes after the failure.
		assertTrue(next.getTimeInMillis() > failedAt + 60000 && next.getTimeInMillis() <= failedAt + 450000);
		context.shutdown();
		
		// the failed entry is still first and is handed over again, then the rest
		context = ServerContext.start(repository);
		Spooler again = context.getSpoolerEngine().createSpooler("test");
		again.setSpoolerProcessor(processor);
		assertTrue(finished.tryAcquire(5, TimeUnit.SECONDS));
		// b appears twice because its second hand-over succeeds, and c follows in the same run.
		assertEquals(List.of("a", "b", "b", "c"), seen);
		assertEquals(0, again.size());
		// Once every entry is processed, only the meta file stays in the spooler's directory.
		assertArrayEquals(new String[] { "spooler.meta" }, new File(repository, "spool/spooler/test").list());
		context.shutdown();
	}

	@Test
	void entryEnqueuedDuringFinishProcessStartsAfterIt() throws Exception {
		
		ServerContext context = ServerContext.start(TestRepository.create(Map.of()));
		CountDownLatch finishing = new CountDownLatch(1);
		CountDownLatch enqueued = new CountDownLatch(1);
		Spooler spooler = context.getSpoolerEngine().createSpooler("test");
		spooler.setSpoolerProcessor(new SpoolerProcessor() {
			public void startProcess() {
				seen.add("start");
			}
			public void process(SpoolerEntity entity) {
				seen.add(entity.getData());
			}
			public void finishProcess() {
				finishing.countDown();
				try {
					// Holds the first run in finishProcess until b is enqueued, plus 300 ms, so b
					// arrives while that run is still finishing.
					enqueued.await(5, TimeUnit.SECONDS);
					Thread.sleep(300);
				} catch(InterruptedException e) {}
				seen.add("finish");
				finished.release();
			}
		});
		spooler.enqueue("a");
		assertTrue(finishing.await(5, TimeUnit.SECONDS));
		spooler.enqueue("b");
		enqueued.countDown();
		// Two permits, one per run; the expected order shows that b's run starts only after the
		// first run's finish.
		assertTrue(finished.tryAcquire(2, 5, TimeUnit.SECONDS));
		assertEquals(List.of("start", "a", "finish", "start", "b", "finish"), seen);
		context.shutdown();
	}
}
