/*
 * Runs the lifecycle of the fSales endpoint. start builds the FsalesService, hands it the set of
 * enabled companies and then publishes it. shutdown stops the endpoint before the service.
 * configChange applies the company set again, but only outside a test. The service must exist
 * before applyConfiguration runs, because that method writes straight into it.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales;

import java.util.HashSet;
import java.util.Set;

import javax.xml.ws.Endpoint;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.http.HTTPServerException;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.DynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.fmade.FmadeService;

/**
 * The fSales web service of the fmade service: publishes it on the HTTP server engine under
 * /ws/fsales and enables it for the companies whose setting company[{company}].fsales.enabled is
 * on.
 */
public class FsalesContext implements DynamicSubService {

	private static final String PATH = "/fsales";

	/**
	 * Key of the per-company boolean in the service configuration; FmadeService marks each
	 * company's entry under this key as Ok.
	 */
	public static final String COMPANY_ENABLED = "company[{company}].fsales.enabled";

	private final FmadeService service;
	private FsalesService fsalesService;
	private Endpoint endpoint;

	public FsalesContext(FmadeService service) {
		this.service = service;
	}

	public FmadeService getService() {
		return service;
	}

	@Override
	public void start() throws ServiceException {
		fsalesService = new FsalesService(this);
		applyConfiguration();
		try {
			// Published after applyConfiguration, so the company set is in place before the
			// endpoint is reachable; if publishing fails, the service just built is shut down and
			// endpoint stays null.
			endpoint = service.getServerContext().getHttpServerEngine().publishEndpoint(PATH, fsalesService);
		} catch (HTTPServerException e) {
			fsalesService.shutdown();
			throw new ServiceException(e);
		}
	}

	@Override
	public void shutdown() {
		// The null checks let shutdown run after a failed or never-called start.
		if (endpoint != null) {
			endpoint.stop();
		}
		if (fsalesService != null) {
			fsalesService.shutdown();
		}
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		if (!isTest) {
			applyConfiguration();
		}
	}

	/**
	 * Casts each enabled company number to short; e.g. companies 1 and 3 enabled and 2 off gives
	 * {1, 3}, and no enabled company gives an empty set.
	 */
	private void applyConfiguration() {
		Set<Short> firmen = new HashSet<>();
		for (Firma firma : service.getServerContext().getDmsEngine().getFirmen()) {
			if (service.getConfiguration().getBoolean(firma.getFirmenNr(), COMPANY_ENABLED)) {
				firmen.add((short) firma.getFirmenNr());
			}
		}
		fsalesService.setSmitFirmen(firmen);
	}
}
