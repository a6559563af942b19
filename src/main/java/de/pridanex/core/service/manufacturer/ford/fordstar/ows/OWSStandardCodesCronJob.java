package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import de.pridanex.core.service.AbstractDynamicServiceCronJob;
import de.pridanex.core.service.manufacturer.ford.FordService;

import org.quartz.JobExecutionContext;

/**
 * OWS cron job: fetches the standard codes for the DMS (Monday to Saturday at 01:20).
 */
public class OWSStandardCodesCronJob extends AbstractDynamicServiceCronJob<FordService> {

	@Override
	protected Class<FordService> getServiceClass() {
		return FordService.class;
	}

	@Override
	public void execute(JobExecutionContext context) {
		service.getOwsContext().executeGetStandardCodes();
	}
}
