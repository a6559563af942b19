/*
 * Quartz job tied to FormondoService: getServiceClass hands FormondoService.class to the generic
 * base class, and each execution calls importData on the inherited service field.
 */
package de.pridanex.core.service.manufacturer.formondo;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

import de.pridanex.core.service.AbstractDynamicServiceCronJob;

/**
 * Quartz job that fetches the documents returned by Formondo (FormondoService.importData).
 */
public class ImportCronJob extends AbstractDynamicServiceCronJob<FormondoService> {

	@Override
	protected Class<FormondoService> getServiceClass() {
		
		return FormondoService.class;
	}

	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {
		
		// The JobExecutionContext is not consulted, so every trigger runs the same import.
		service.importData();
	}
}
