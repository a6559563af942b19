package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import de.pridanex.core.service.AbstractDynamicServiceCronJob;
import de.pridanex.core.service.manufacturer.ford.FordService;

import org.quartz.JobExecutionContext;

/**
 * OWS cron job: sends the waiting repair orders and asks for the status of the open claims (minutes 5 and 35 of every hour).
 */
public class OWSRegularlyCronJob extends AbstractDynamicServiceCronJob<FordService> {

	@Override
	protected Class<FordService> getServiceClass() {
		return FordService.class;
	}

	@Override
	public void execute(JobExecutionContext context) {
		service.getOwsContext().executeRegularlyCron();
	}
}
