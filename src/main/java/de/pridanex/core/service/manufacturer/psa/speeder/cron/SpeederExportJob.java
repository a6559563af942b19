package de.pridanex.core.service.manufacturer.psa.speeder.cron;

import org.apache.log4j.Logger;
import org.quartz.JobExecutionContext;

import de.pridanex.core.service.AbstractDynamicServiceCronJob;
import de.pridanex.core.service.manufacturer.psa.PSAService;
import de.pridanex.core.service.manufacturer.psa.speeder.ExecuteCommunicationTypeException;

/**
 * Quartz job of the PSA service: Speeder sends the data of its communication type for all configured companies
 * and brands; an error is logged.
 */
public abstract class SpeederExportJob extends AbstractDynamicServiceCronJob<PSAService> {

	private final Logger logger = Logger.getLogger(getClass());
	private final char communicationType;

	protected SpeederExportJob(char communicationType) {
		
		this.communicationType = communicationType;
	}

	@Override
	protected Class<PSAService> getServiceClass() {
		
		return PSAService.class;
	}

	@Override
	public void execute(JobExecutionContext context) {
		
		try {
			
			service.getSpeederContext().executeCommunicationType(communicationType);
		} catch(ExecuteCommunicationTypeException e) {
			
			logger.error("Speeder: Fehler " + e.getCode() + " beim Senden", e);
		}
	}
}
