package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import de.pridanex.core.service.AbstractDynamicServiceCronJob;
import de.pridanex.core.service.manufacturer.ford.FordService;

import org.quartz.JobExecutionContext;

/**
 * OWS cron job: reconciles all claims of the dealers with Fordstar (daily at 07:10).
 */
public class OWSDailyCronJob extends AbstractDynamicServiceCronJob<FordService> {

	@Override
	protected Class<FordService> getServiceClass() {
		return FordService.class;
	}

	@Override
	public void execute(JobExecutionContext context) {
		service.getOwsContext().executeDailyCron();
	}
}
