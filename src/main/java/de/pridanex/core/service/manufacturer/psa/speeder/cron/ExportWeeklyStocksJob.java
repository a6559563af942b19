package de.pridanex.core.service.manufacturer.psa.speeder.cron;

import de.pridanex.core.service.manufacturer.psa.speeder.SpeederContext;

/**
 * Quartz job of the PSA service: Speeder sends the weekly stock (STKVTEH, LIGFACTQ) of all configured companies and brands.
 */
public class ExportWeeklyStocksJob extends SpeederExportJob {

	public ExportWeeklyStocksJob() {
		
		super(SpeederContext.DMSEXEC_WEEKLYSTOCKS);
	}
}
