package de.pridanex.core.service.manufacturer.psa.speeder.cron;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;

import de.pridanex.core.service.AbstractDynamicServiceCronJob;
import de.pridanex.core.service.manufacturer.psa.PSAService;
import de.pridanex.core.service.manufacturer.psa.speeder.ExecuteCommunicationTypeException;
import de.pridanex.core.service.manufacturer.psa.speeder.SpeederContext;

/**
 * Quartz job of the PSA service: Speeder sends the daily stock changes (STOCKMQ) of all configured companies and brands.
 */
public class ExportDailyMultistockJob extends AbstractDynamicServiceCronJob<PSAService> {

	private static final Logger logger = Logger.getLogger(ExportDailyMultistockJob.class);

	@Override
	protected Class<PSAService> getServiceClass() {
		
		return PSAService.class;
	}

	@Override
	public void execute(JobExecutionContext context) {
		
		try {
			
			service.getSpeederContext().executeCommunicationType(SpeederContext.DMSEXEC_DAILYMULTISTOCK);
		} catch(ExecuteCommunicationTypeException e) {
			
			logger.error("Speeder: Fehler " + e.getCode() + " beim Senden", e);
		}
	}
}
