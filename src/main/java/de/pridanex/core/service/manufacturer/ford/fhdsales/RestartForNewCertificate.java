package de.pridanex.core.service.manufacturer.ford.fhdsales;

import de.pridanex.core.ServerContext;

import org.quartz.Job;
import org.quartz.JobExecutionContext;

/**
 * Restarts the server on the day the FHD certificate changes, so FHDSalesContext loads the new one.
 */
public class RestartForNewCertificate implements Job {

	@Override
	public void execute(JobExecutionContext context) {
		ServerContext.getSingleInstance().reboot("Wechsel des FHDSales-Zertifikats");
	}
}
