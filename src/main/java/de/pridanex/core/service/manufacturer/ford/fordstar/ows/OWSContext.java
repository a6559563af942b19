/*
 * Runs the Ford OWS interface as a sub-service that can be started and stopped. The constructor
 * prepares three JAXB context loaders and three workers: repair-order processing, claim-status
 * requests and standard-code retrieval. start registers a generic message receiver, schedules
 * three Quartz cron jobs and starts the workers, but only on a PostgreSQL database. The cron hooks
 * and pushRepairOrder are gated by the shared started flag. They are synchronized like start and
 * shutdown, so no run overlaps a lifecycle change or another run.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.ObjectFactory;

import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.db.DatabaseDialect;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.DynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.statics.Environment;
import de.pridanex.shared.JAXBContextLoader;
import de.fernausoft.commons.FUTUREDELETE;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;
import org.quartz.SchedulerException;

public class OWSContext implements DynamicSubService {

	private static Logger logger = Logger.getLogger(OWSContext.class);
	
	protected static final String COBOL_PROGRAM = "001OWSR6.cob";
	
	/**
	 * Entfernt bei jeder Auftragsnummer eine führende 0.
	 * @param orderNumbers Auftragsnummern
	 * @return Liste der Auftragsnummern mit entfernter führender 0
	 */
	@FUTUREDELETE(description = "Das Entfernen der führenden 0 kann später wieder entfallen")
	protected static List<String> stripDocumentId(Collection<String> orderNumbers) {
		List<String> stripped = new ArrayList<>();
		for (String orderNumber : orderNumbers) {
			// Only one leading zero is removed per entry, so "007" becomes "07" and "0" becomes an
			// empty string. Entries without a leading zero, including empty strings, are kept as
			// they are, and the result follows the input's iteration order.
			if (orderNumber.startsWith("0")) {
				orderNumber = orderNumber.substring(1);
			}
			stripped.add(orderNumber);
		}
		return stripped;
	}
	
	/**
	 * The three loaders are built once in the constructor and reach the workers through the
	 * package-private getters below.
	 */
	private JAXBContextLoader spaTransportJAXBContextLoader;
	private JAXBContextLoader gscTransportJAXBContextLoader;
	private JAXBContextLoader dmsJAXBContextLoader;
	
	private FordService fordService;
	/**
	 * The workers are created in the constructor, set to null by shutdown and rebuilt by the next
	 * start.
	 */
	private ProcessRepairOrder processRepairOrder;
	private RequestClaimStatus requestClaimStatus;
	private GetStandardCodes getStandardCodes;
	
	/**
	 * These are the handles returned by the cron engine. shutdown needs them to remove the jobs,
	 * and getRegularlyCronNextFireTime reads the regular job's trigger.
	 */
	private CronJobData regularlyCronJobData;
	private CronJobData standardCodesCronJobData;
	private CronJobData dailyCronJobData;
	
	/**
	 * Set only after all cron jobs are registered and all workers have started. While it is false,
	 * the execute hooks return at once and pushRepairOrder throws.
	 */
	private boolean started = false;
	
	/**
	 * Dispatcher Receiver
	 */
	private GenericOWSMessageReceiver genericMessageReceiver;
	 
	/**
	 * Workers receive this context so they can use its JAXB loaders.
	 */
	public OWSContext(FordService fordService) {
		spaTransportJAXBContextLoader = JAXBContextLoader.newInstance(new Class<?>[] { ObjectFactory.class });
		gscTransportJAXBContextLoader = JAXBContextLoader.newInstance(new Class<?>[] { _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.ObjectFactory.class });
		dmsJAXBContextLoader = JAXBContextLoader.newInstance(new Class<?>[] { _generated.service.manufacturer.ford.ows.pro.ford.warrantyclaim.extended.repairorder.v1_0.ObjectFactory.class });
		this.fordService = fordService;
		this.processRepairOrder = new ProcessRepairOrder(fordService, this);
		this.requestClaimStatus = new RequestClaimStatus(fordService, this);
		this.getStandardCodes = new GetStandardCodes(fordService, this);
	}

	@Override
	public synchronized void start() throws ServiceException {
		// Generic Dispatcher Webservice Receiver
		genericMessageReceiver = new GenericOWSMessageReceiver(fordService);
		// The receiver is registered before the database check, so it stays registered even when
		// start returns early below.
		fordService.getServerContext().getGenericMessageReceiverContext().setGenericServerMessageReceiver("Ford::OWS", genericMessageReceiver);
		
		// On any other dialect, start logs and returns with started still false. No cron jobs are
		// scheduled and the hooks stay inert.
		if (fordService.getServerContext().getDatabaseEngine().getDatabaseDialect() != DatabaseDialect.POSTGRESQL) {
			logger.warn("Die Schnittstelle OWS kann nicht gestartet werden, da keine externe Postgresql-Datenbank eingestellt wurde");
		    return;
		}
		
		// Nach shutdown() werden die Worker neu angelegt
		if (this.processRepairOrder == null) {
			// Only the first worker is tested because shutdown nulls all three together.
			this.processRepairOrder = new ProcessRepairOrder(fordService, this);
			this.requestClaimStatus = new RequestClaimStatus(fordService, this);
			this.getStandardCodes = new GetStandardCodes(fordService, this);
		}
		
		try {
			// Quartz fields are second, minute, hour, day-of-month, month and day-of-week. This
			// job fires at second 0 of minutes 5 and 35 of every hour, which is twice hourly.
			regularlyCronJobData = fordService.getServerContext().getCronEngine().addQuarzCronJobFlex(OWSRegularlyCronJob.class, "0 5,35 * * * ?");
			// Fires once a day at 07:10:00.
			dailyCronJobData = fordService.getServerContext().getCronEngine().addQuarzCronJobFlex(OWSDailyCronJob.class, "0 10 7 * * ?");	
			// Fires at 01:20:00 Monday through Saturday. Day-of-month is "?" because day-of-week
			// is given.
			standardCodesCronJobData = fordService.getServerContext().getCronEngine().addQuarzCronJobFlex(OWSStandardCodesCronJob.class, "0 20 1 ? * MON-SAT");
			
			this.processRepairOrder.start();
			this.requestClaimStatus.start();
			this.getStandardCodes.start();
			
			// Set last, so an exception from scheduling or a worker start leaves the flag false.
			started = true;
		} catch (JAXBException e) {
			throw new ServiceException(e);
		} catch (SchedulerException e) {
			throw new ServiceException("Fehler bei der Einstellung des Cronjobs", e);
		}
	}

	@Override
	public synchronized void shutdown() {
		fordService.getServerContext().getGenericMessageReceiverContext().removeGenericServerMessageReceiver("Ford::OWS");
		
		try {
			// A removal failure is only logged, so the workers below are still shut down.
			fordService.getServerContext().getCronEngine().removeCronJob(regularlyCronJobData);
			fordService.getServerContext().getCronEngine().removeCronJob(dailyCronJobData);
			fordService.getServerContext().getCronEngine().removeCronJob(standardCodesCronJobData);
		} catch (SchedulerException e) {
			logger.error("Fehler beim Entfernen des CronJobs", e);
		}
		
		this.processRepairOrder.shutdown();
		this.requestClaimStatus.shutdown();
		this.getStandardCodes.shutdown();
		
		// Dropping the workers makes the next start build fresh instances.
		this.processRepairOrder = null;
		this.requestClaimStatus = null;
		this.getStandardCodes = null;
		started = false;
	}

	JAXBContextLoader getSpaTransportJAXBContextLoader() {
		return spaTransportJAXBContextLoader;
	}

	JAXBContextLoader getGscTransportJAXBContextLoader() {
		return gscTransportJAXBContextLoader;
	}

	JAXBContextLoader getDmsJAXBContextLoader() {
		return dmsJAXBContextLoader;
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// Prüfe, ob alle Vorgaben für OWS erfüllt sind
		List<Firma> firmen = fordService.getServerContext().getDmsEngine().getFirmen();
		ConfigurationChangeEntry entry = null;
		// Each company known to the DMS gets its result written onto its own ows.enable entry. If
		// OWS is enabled, both that company's dealer number and the certificate dealer number must
		// be non-empty. Example: company 3 has OWS enabled and a dealer number, but the
		// certificate dealer number is empty, so company 3 gets Error. Disabled companies always
		// get Ok.
		for (Firma f : firmen) {
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].ows.enable");
			if (entry.getNewValue().getBoolean()) {
				ConfigurationChangeEntry checkCompanyDealerNumber = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].dealer-number");
				ConfigurationChangeEntry checkGlobalDealerNumber = event.getConfigurationChangeEntry("certificate.dealer-number");
				
				if (checkCompanyDealerNumber.getNewValue().isNotEmpty() && checkGlobalDealerNumber.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				} else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "OWS in Firma "+f.getFirmenNr() + " benötigt die Händlernummer beim Mandanten und die Zertifikats-Händlernummer");
				}
			} else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
		}
	}

	/**
	 * Sends a Reconciliation claim-status request. Like the other execute hooks, it first checks
	 * started and then skips all work in the test environment.
	 */
	protected synchronized void executeDailyCron() {
		if (!started) {
			return;
		}
		
		if (Environment.IS_TEST_ENVIRONMENT) {
			logger.debug("Testumgebung: Cronjobs werden nicht ausgeführt");
			return;
		}
		
		requestClaimStatus.executeClaimStatusRequest(RequestClaimStatus.ClaimType.Reconciliation);
	}
	
	/**
	 * Fetches standard codes through the worker, guarded the same way as the other hooks.
	 */
	protected synchronized void executeGetStandardCodes() {
		if (!started) {
			return;
		}
		
		if (Environment.IS_TEST_ENVIRONMENT) {
			logger.debug("Testumgebung: Cronjobs werden nicht ausgeführt");
			return;
		}
		
		this.getStandardCodes.executeGetStandardCodes();
	}
	
	/**
	 * Processes repair orders first, then requests the ClaimStatus type. Both steps run under the
	 * same lock.
	 */
	protected synchronized void executeRegularlyCron() {
		if (!started) {
			return;
		}
		
		if (Environment.IS_TEST_ENVIRONMENT) {
			logger.debug("Testumgebung: Cronjobs werden nicht ausgeführt");
			return;
		}
		
        processRepairOrder.execute();
        requestClaimStatus.executeClaimStatusRequest(RequestClaimStatus.ClaimType.ClaimStatus);
	}
	
	/**
	 * Reads the next fire time from the regular job's trigger. regularlyCronJobData is only set by
	 * a start that passed the database check.
	 */
	protected Date getRegularlyCronNextFireTime() {
		return regularlyCronJobData.getCronTrigger().getFireTimeAfter(null);
	}
	
	/**
	 * fileName is resolved relative to the DMS temporary directory. A missing file raises
	 * OWSException naming the absolute path, and an inactive interface raises OWSException before
	 * any lookup.
	 */
	public synchronized void pushRepairOrder(int companyCode, int employeeId, String fileName) throws OWSException {
		if (!started) {
			throw new OWSException("Schnittstelle nicht aktiv");
		}
		
		CompanyConfiguration companyConfiguration = this.fordService.findCompanyConfiguration(companyCode);
		File file = new File(fordService.getServerContext().getDmsEngine().getDmsTmpPath(), fileName);
		if (file.exists()) {
			processRepairOrder.pushRepairOrder(companyConfiguration, employeeId, file);
		} else {
			throw new OWSException("Datei "+file.getAbsolutePath()+" wurde nicht gefunden");
		}
	}
}
