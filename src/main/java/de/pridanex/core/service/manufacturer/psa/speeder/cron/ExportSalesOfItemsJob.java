package de.pridanex.core.service.manufacturer.psa.speeder.cron;

import de.pridanex.core.service.manufacturer.psa.speeder.SpeederContext;

/**
 * Quartz job of the PSA service: Speeder sends the daily sales (VENTESQ, LIGFACTQ) of all configured companies and brands.
 */
public class ExportSalesOfItemsJob extends SpeederExportJob {

	public ExportSalesOfItemsJob() {
		
		super(SpeederContext.DMSEXEC_SALESOFITEMS);
	}
}
