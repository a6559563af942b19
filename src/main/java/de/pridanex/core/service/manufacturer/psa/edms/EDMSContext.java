package de.pridanex.core.service.manufacturer.psa.edms;

import de.kfz3000plus.shared.service.manufacturer.psa.ConfigurationParameter;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.DynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.psa.PSAService;

/**
 * The EDMS part of the PSA service. The PSA service creates, starts, stops it and hands it its
 * configuration changes; the EDMS exchange itself is not part of this program, so it does nothing.
 */
public class EDMSContext implements DynamicSubService, ConfigurationParameter {

	public EDMSContext(PSAService psaService) {
		
		// the EDMS exchange needs nothing of the service
	}

	@Override
	public void start() throws ServiceException {
		
		// no EDMS exchange to start
	}

	@Override
	public void shutdown() {
		
		// no EDMS exchange to stop
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		
		// no EDMS settings to check
	}
}
