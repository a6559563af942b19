package de.pridanex.core.service.manufacturer.psa.speeder.cron;

import de.pridanex.core.service.manufacturer.psa.speeder.SpeederContext;

/**
 * Quartz job of the PSA service: Speeder sends the daily stock changes (STOCKMQ) of all configured companies and brands.
 */
public class ExportDailyMultistockJob extends SpeederExportJob {

	public ExportDailyMultistockJob() {
		
		super(SpeederContext.DMSEXEC_DAILYMULTISTOCK);
	}
}
