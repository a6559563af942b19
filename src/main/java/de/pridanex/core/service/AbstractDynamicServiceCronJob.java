package de.pridanex.core.service;

import org.quartz.Job;

import de.pridanex.core.ServerContext;

/**
 * A Quartz job of a service: on creation it takes the running instance of its service from the
 * running server.
 */
public abstract class AbstractDynamicServiceCronJob<T extends AbstractDynamicService> implements Job {

	protected T service;

	protected AbstractDynamicServiceCronJob() {
		
		service = ServerContext.getSingleInstance().getService(getServiceClass());
	}

	protected abstract Class<T> getServiceClass();
}
