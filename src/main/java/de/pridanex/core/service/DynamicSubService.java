package de.pridanex.core.service;

import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;

/**
 * A part of a service that its service starts, stops and hands configuration changes to.
 */
public interface DynamicSubService {

	void start() throws ServiceException;

	void shutdown();

	void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException;
}
