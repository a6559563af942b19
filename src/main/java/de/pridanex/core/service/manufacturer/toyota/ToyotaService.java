/*
 * Runs the Toyota interfaces of module M044 as a dynamic service that hands all its work to one
 * EFAContext. start creates and starts a new context, shutdown stops it if one exists, and
 * configuration changes are passed on to it. configChange relies on start having run first, since
 * the context only exists from then on.
 */
package de.pridanex.core.service.manufacturer.toyota;

import de.kfz3000plus.shared.service.ServiceGlobals;
import de.kfz3000plus.shared.service.manufacturer.toyota.ConfigurationParameter;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.toyota.efa.EFAContext;

/**
 * Service of the Toyota interfaces (module M044): it runs the E-FA export and upload.
 */
public class ToyotaService extends AbstractDynamicService implements ConfigurationParameter {

	/**
	 * Set only in start, so it stays null until the service has started.
	 */
	private EFAContext efaContext;

	public ToyotaService() {
		
		super("M044", "Schnittstellenpaket Toyota");
	}

	@Override
	public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
		
		return ConfigurationParameter.class;
	}

	@Override
	public void start() throws ServiceException {
		
		efaContext = new EFAContext(this);
		efaContext.start();
	}

	@Override
	public void shutdown() {
		
		// Covers shutdown without a prior start, when no context has been created.
		if(efaContext != null) {
			
			efaContext.shutdown();
		}
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		
		efaContext.configChange(event, isTest);
	}
}
