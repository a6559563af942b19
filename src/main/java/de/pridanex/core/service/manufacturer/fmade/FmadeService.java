package de.pridanex.core.service.manufacturer.fmade;

import de.kfz3000plus.shared.service.ServiceGlobals;
import de.kfz3000plus.shared.service.manufacturer.fmade.ConfigurationParameter;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.fmade.fsales.FsalesContext;

/**
 * The fmade service (M109): the fSales web service that fmade's FSALES uses to read and change the
 * DMS's customers, contact persons, vehicles and invoices.
 */
public class FmadeService extends AbstractDynamicService implements ConfigurationParameter {

	private FsalesContext fsalesContext;

	public FmadeService() {
		super("M109", "fmade");
	}

	@Override
	public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
		return ConfigurationParameter.class;
	}

	@Override
	public void start() throws ServiceException {
		FsalesContext context = new FsalesContext(this);
		context.start();
		fsalesContext = context;
	}

	@Override
	public void shutdown() {
		if (fsalesContext != null) {
			fsalesContext.shutdown();
			fsalesContext = null;
		}
	}

	/**
	 * Accepts every company's enabled flag; outside a test the web service takes the new set of
	 * companies.
	 */
	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		for (Firma firma : serverContext.getDmsEngine().getFirmen()) {
			event.getConfigurationChangeEntry(firma.getFirmenNr(), FsalesContext.COMPANY_ENABLED)
					.setTestResult(ConfigurationChangeEntry.Result.Ok);
		}
		if (fsalesContext != null) {
			fsalesContext.configChange(event, isTest);
		}
	}
}
