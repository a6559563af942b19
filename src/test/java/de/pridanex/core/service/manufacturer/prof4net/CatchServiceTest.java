package de.pridanex.core.service.manufacturer.prof4net;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.matchers.GroupMatcher;

import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;

class CatchServiceTest {

	static long scheduled(Class<?> jobClass) throws Exception {

		long count = 0;
		for (Scheduler scheduler : SchedulerRepository.getInstance().lookupAll()) {
			count += scheduler.getJobKeys(GroupMatcher.anyGroup()).stream().filter(k -> k.getName().startsWith(jobClass.getName() + "-")).count();
		}
		return count;
	}

	@Test
	void startsWithServerAndSchedulesJobsOfEnabledCompany() throws Exception {

		ServerContext context = TestRepository.start(Map.of("dms.path", TestRepository.copyDmsTree().getPath()));
		try {
			CatchService service = context.getService(CatchService.class);
			assertNotNull(service);
			assertEquals(0, scheduled(DailyCronJob.class));

			context.changeConfiguration("M107", Map.of("catch.export-time", "5", "company[1].catch.enabled", "true"), false);
			assertTrue(service.getConfiguration().getBoolean(1, "company[{company}].catch.enabled"));
			assertEquals(1, scheduled(DailyCronJob.class));
			assertEquals(1, scheduled(DeltaCronJob.class));
		} finally {
			context.shutdown();
		}
		assertTrue(context.getServices().isEmpty());
		assertEquals(0, scheduled(DeltaCronJob.class));
	}
}
