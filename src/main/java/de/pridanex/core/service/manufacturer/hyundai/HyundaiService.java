package de.pridanex.core.service.manufacturer.hyundai;

import de.kfz3000plus.shared.service.ServiceGlobals;
import de.kfz3000plus.shared.service.manufacturer.hyundai.ConfigurationParameter;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.hyundai.wa.WorkshopAutomation;

/**
 * Service of the Hyundai interfaces: it serves the SOAP endpoints of the Workshop Automation (WA), which
 * ask the DMS for OP codes, parts and repair orders and create or change repair orders. WA logs in with
 * wa.username/wa.password; its dealer id selects the company whose company[{company}].wa.dealer-id it is,
 * if company[{company}].wa.enabled.
 */
public class HyundaiService extends AbstractDynamicService implements ConfigurationParameter {

	private WorkshopAutomation workshopAutomation;

	public HyundaiService() {
		
		super("HYUNDAI", "Schnittstellenpaket Hyundai");
	}

	@Override
	public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
		
		return ConfigurationParameter.class;
	}

	@Override
	public void start() throws ServiceException {
		
		workshopAutomation = new WorkshopAutomation(this);
		workshopAutomation.start();
	}

	@Override
	public void shutdown() {
		
		if(workshopAutomation != null) {
			
			workshopAutomation.shutdown();
		}
	}

	/**
	 * An enabled company needs a dealer id and a manufacturer code; the values are read on each request.
	 */
	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		
		event.setOkTestResults("wa.username", "wa.password");
		
		for(Firma firma : serverContext.getDmsEngine().getFirmen()) {
			
			int company = firma.getFirmenNr();
			boolean enabled = event.getConfigurationChangeEntry(company, "company[{company}].wa.enabled").getNewValue().getBoolean();
			event.getConfigurationChangeEntry(company, "company[{company}].wa.enabled").setTestResult(ConfigurationChangeEntry.Result.Ok);
			event.getConfigurationChangeEntry(company, "company[{company}].wa.bereich-stundensatz").setTestResult(ConfigurationChangeEntry.Result.Ok);
			
			for(String key : new String[] { "company[{company}].wa.dealer-id", "company[{company}].wa.hersteller-code" }) {
				
				ConfigurationChangeEntry entry = event.getConfigurationChangeEntry(company, key);
				
				if(enabled && !entry.getNewValue().isNotEmpty()) {
					
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Der Wert muss gesetzt sein");
				} else {
					
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				}
			}
		}
	}
}
