/*
 * Keeps SQL mirror tables of DMS data up to date for each company, and offers write operations
 * that go through the CobolProxy and then re-import the data they touched. initEngine checks or
 * builds the schema, registers the entity classes with Hibernate and creates one importer per data
 * type. startEngine then adds the servlet, the generic message receiver, a Quartz cron job timed
 * by db.mirrorengine.refreshintervall, and a listener for data-sharing changes. Every import path
 * checks availability and the halt flag, refuses to run inside an active Hibernate transaction,
 * hands the importer a shifted last-sync date and stores the import's start time afterwards. When
 * companies share data, imports are redirected to the source company, and mirror rows and
 * timestamps are reset when the sharing changes.
 */
package de.pridanex.core.db.dmsmirror;

import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.cron.CronJobData;
import de.pridanex.api.db.dmsmirror.CustomerType;
import de.pridanex.api.db.dmsmirror.DMSMirrorServer;
import de.pridanex.api.db.dmsmirror.MirrorData;
import de.pridanex.api.db.dmsmirror.entity.MirrorAppointment;
import de.pridanex.api.db.dmsmirror.entity.MirrorContact;
import de.pridanex.api.db.dmsmirror.entity.MirrorContactId;
import de.pridanex.api.db.dmsmirror.entity.MirrorCustomer;
import de.pridanex.api.db.dmsmirror.entity.MirrorDelp;
import de.pridanex.api.db.dmsmirror.entity.MirrorInvoiceHeader;
import de.pridanex.api.db.dmsmirror.entity.MirrorInvoiceHeaderId;
import de.pridanex.api.db.dmsmirror.entity.MirrorInvoicePosition;
import de.pridanex.api.db.dmsmirror.entity.MirrorInvoicePositionId;
import de.pridanex.api.db.dmsmirror.entity.MirrorLog;
import de.pridanex.api.db.dmsmirror.entity.MirrorProspect;
import de.pridanex.api.db.dmsmirror.entity.MirrorSalutationAddress;
import de.pridanex.api.db.dmsmirror.entity.MirrorSalutationAddressId;
import de.pridanex.api.db.dmsmirror.entity.MirrorSalutationLetter;
import de.pridanex.api.db.dmsmirror.entity.MirrorSalutationLetterId;
import de.pridanex.api.db.dmsmirror.entity.MirrorVehicle;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.http.HTTPServerException;
import de.pridanex.api.mail.MailServer;
import de.pridanex.api.mail.SpecialRecipient;
import de.pridanex.api.utils.LoggerUtils;
import de.pridanex.core.LockContext;
import de.pridanex.core.ServerContext;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.config.ConfigurationListener;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.db.dmsmirror.cronjobs.RefreshCronJob;
import de.pridanex.core.db.dmsmirror.importer.AbstractDatabaseImporter;
import de.pridanex.core.db.dmsmirror.importer.AppointmentImporter;
import de.pridanex.core.db.dmsmirror.importer.ContactImporter;
import de.pridanex.core.db.dmsmirror.importer.CustomerImporter;
import de.pridanex.core.db.dmsmirror.importer.DELPImporter;
import de.pridanex.core.db.dmsmirror.importer.ImportException;
import de.pridanex.core.db.dmsmirror.importer.InvoiceImporter;
import de.pridanex.core.db.dmsmirror.importer.ProspectImporter;
import de.pridanex.core.db.dmsmirror.importer.SalutationImporter;
import de.pridanex.core.db.dmsmirror.importer.VehicleImporter;
import de.pridanex.core.dms.CompanyJointlyData;
import de.pridanex.core.dms.CompanyJointlyDataException;
import de.pridanex.core.dms.DMSEngine;
import de.pridanex.core.dms.cobol.CobolEngine;
import de.pridanex.core.dms.cobol.CobolProxy;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.utils.Utils;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.lanvotix.globals.Country;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.locks.Lock;

import javax.persistence.NoResultException;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;
import org.quartz.SchedulerException;

/**
 * One object serves as the engine, the listener for the refresh-interval setting, the listener for
 * data-sharing changes and the generic-message receiver. The same instance is handed to the
 * servlet, the mirror server facade and every importer, which reach shared services back through
 * its getters.
 */
public class DMSMirrorEngine extends AbstractServerEngine implements ConfigurationListener, DMSEngine.CompanyJointlyDataConfigurationListener, GenericServlet {

	/**
	 * Schema version that checkDB_POSTGRESQL brings the mirror tables to. A stored version below
	 * it triggers setup or stepwise upgrades; a stored version equal to or above it leaves the
	 * tables untouched.
	 */
	private static final int DATABASE_VERSION = 21;
	
	/**
	 * Shared by every method here; several methods log in German, matching the existing messages.
	 */
	private static final Logger logger = Logger.getLogger(DMSMirrorEngine.class);

	/**
	 * Configuration keys for the time of the last successful sync, one key per importer. Each key
	 * is read, written and deleted together with a company number, so every company keeps its own
	 * timestamp per data type.
	 */
	private static final String PARAM_LAST_CUSTOMER_SYNC_COMPANY = "mirror.last-sync.customer[{company}]";
	private static final String PARAM_LAST_CONTACT_SYNC_COMPANY = "mirror.last-sync.contact[{company}]";

	/**
	 * DELP timestamp key; updataData refreshes DELP on every call, whatever types were requested.
	 */
	private static final String PARAM_LAST_DELP_SYNC_COMPANY = "mirror.last-sync.delp[{company}]";
	
	private static final String PARAM_LAST_VEHICLE_SYNC_COMPANY = "mirror.last-sync.vehicle[{company}]";
	
	private static final String PARAM_LAST_APPOINTMENT_SYNC_COMPANY = "mirror.last-sync.appointment[{company}]";
	
	private static final String PARAM_LAST_INVOICE_SYNC_COMPANY = "mirror.last-sync.invoice[{company}]";
	
	private static final String PARAM_LAST_PROSPECT_SYNC_COMPANY = "mirror.last-sync.prospect[{company}]";
	
	private static final String PARAM_LAST_SALUTATION_SYNC_COMPANY = "mirror.last-sync.salutation[{company}]";

	/**
	 * Source of the DMS, cron, HTTP, mail and message-receiver services used here; it is looked up
	 * on each call rather than copied into fields.
	 */
	private ServerContext serverContext;
	private DatabaseEngine databaseEngine;
	
	/**
	 * Created in initEngine, set back to null in shutdownEngine; updataData picks one of them per
	 * requested MirrorData value.
	 */
	private SalutationImporter salutationImporter;
	private CustomerImporter customerImporter;
	private ProspectImporter prospectImporter;
	private DELPImporter delpImporter;
	private VehicleImporter vehicleImporter;
	private AppointmentImporter appointmentImporter;
	private ContactImporter contactImporter;
	private InvoiceImporter invoiceImporter;
	
	/**
	 * Configured in the constructor to at least ten integer digits with no grouping, so the value
	 * 42 would format as 0000000042.
	 */
	private NumberFormat debugfilesNumberFormat = NumberFormat.getNumberInstance();
	/**
	 * Pattern used by getFilenameForSequence: fourteen digits of date and time down to seconds, a
	 * dot, then three millisecond digits. That gives 18 characters of fixed width, so names sort
	 * as strings in time order.
	 */
	private SimpleDateFormat debugfilesDateFormat = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
	
	/**
	 * Created in the constructor with this engine, so it exists before initEngine has run;
	 * getDMSMirrorServer returns this same instance every time.
	 */
	private DMSMirrorServerImpl dmsMirrorServer;
	/**
	 * Created and registered in startEngine, removed again in shutdownEngine.
	 */
	private DMSMirrorEngineServlet mirrorServlet;
	
	/**
	 * Kept from startEngine so that shutdownEngine can remove exactly this job from the cron
	 * engine.
	 */
	private CronJobData cronJobData;

	/**
	 * Set by catchImportException after a failed import. While it is true, checkAvailability
	 * throws, so every import path stops until the generic method clearErrorState resets it.
	 */
	private boolean haltOnError = false;
	
	public DMSMirrorEngine(ServerContext serverContext, DatabaseEngine databaseEngine) {

		this.serverContext = serverContext;
		this.databaseEngine = databaseEngine;
		// Passing this before the remaining fields are set up means the facade must not call into
		// the engine from its constructor.
		this.dmsMirrorServer = new DMSMirrorServerImpl(this);

		// Ten digits with no grouping separators, as shown at the field.
		debugfilesNumberFormat.setMinimumIntegerDigits(10);
		debugfilesNumberFormat.setGroupingUsed(false);
		
		// Registering in the constructor means configChange can run before the engine is
		// initialised or started.
		serverContext.addConfigListener(this);
	}
	
	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		
		// Only db.mirrorengine.refreshintervall is validated. A changed value is marked
		// RestartRequired because startEngine reads it only once, when it builds the cron job.
		ConfigurationChangeEntry entry = event.getConfigurationChangeEntry("db.mirrorengine.refreshintervall");
		if( entry.hasChanged() ) {
			
			// Set before the switch so that 1, 2, 4 and 8 keep RestartRequired. The default branch
			// overwrites it with Error; for example, 3 yields an error message naming 3.
			entry.setTestResult(ConfigurationChangeEntry.Result.RestartRequired);
			switch(entry.getNewValue().getInteger()) {
				case 1:
				case 2:
				case 4:
				case 8:
					break;
				default:
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "Ungültige Einstellung: " + entry.getNewValue().getInteger());
			}
			
		} else {
			// An unchanged interval needs nothing and is reported Ok.
			entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
		}
	}
	
	@Override
	public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {

		// Only clearErrorState is known. Any other method name leaves the switch and ends in
		// NO_SUCH_METHOD.
		switch( method ) {
		case "clearErrorState":
			// Clearing a flag that is not set only logs a warning and still returns VOID.
			if( haltOnError ) {
				logger.info("Fehlermerker wurde zurück gesetzt");
				haltOnError = false;
			} else {
				logger.warn("Fehlermerker war nicht gesetzt");
			}
			
			return GenericServletResponse.VOID;
		}
		
		throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);
	}

	/**
	 * Registers each mirror entity and its composite id class, so HQL here and in the importers
	 * can name them. initEngine calls it only after checkTables has succeeded.
	 */
	private void addAnnotatedClassToHibernate() {
		
		databaseEngine.addHibernateAnnotatedClass(MirrorContact.class);
		databaseEngine.addHibernateAnnotatedClass(MirrorContactId.class);
		databaseEngine.addHibernateAnnotatedClass(MirrorCustomer.class);
		databaseEngine.addHibernateAnnotatedClass(MirrorVehicle.class);
		databaseEngine.addHibernateAnnotatedClass(MirrorInvoiceHeader.class);
		databaseEngine.addHibernateAnnotatedClass(MirrorInvoiceHeaderId.class);
		databaseEngine.addHibernateAnnotatedClass(MirrorInvoicePosition.class);
		databaseEngine.addHibernateAnnotatedClass(MirrorInvoicePositionId.class);
		databaseEngine.addHibernateAnnotatedClass(MirrorProspect.class);
		databaseEngine.addHibernateAnnotatedClass(MirrorSalutationAddress.class);
		databaseEngine.addHibernateAnnotatedClass(MirrorSalutationAddressId.class);
		databaseEngine.addHibernateAnnotatedClass(MirrorSalutationLetter.class);
		databaseEngine.addHibernateAnnotatedClass(MirrorSalutationLetterId.class);
		databaseEngine.addHibernateAnnotatedClass(MirrorAppointment.class);
		databaseEngine.addHibernateAnnotatedClass(MirrorDelp.class);
		databaseEngine.addHibernateAnnotatedClass(MirrorLog.class);
	}
	
	/**
	 * Only PostgreSQL is handled; any other dialect fails initialisation with an EngineException.
	 * SQL and IO errors from the schema check are wrapped the same way.
	 */
	private void checkTables() throws EngineException {
		
		try {
			switch( databaseEngine.getDatabaseDialect() ) {
				case POSTGRESQL:
					checkDB_POSTGRESQL();
					break;
				
				default:
					throw new EngineException("Nicht unterstützter Datenbankdialect: " + databaseEngine.getDatabaseDialect());
			}
		} catch (SQLException e) {
			throw new EngineException(e);
		} catch (IOException e) {
			throw new EngineException(e);
		}
	}
	
	private void checkDB_POSTGRESQL() throws SQLException, IOException {

		// The connection is closed by try-with-resources even when setup or an upgrade throws.
		try (Connection c = databaseEngine.getConnection()) {

			// A missing key reads as 0, which is taken to mean no mirror tables exist yet.
			int version = databaseEngine.getDatabaseConfig().getInteger("mirror.db_version", 0);
			logger.debug("MirrorDB-Systemtabellen-Version: " + version);

			// Example: a stored 19 runs the upgrades 19 to 20 and 20 to 21. A stored 21 or higher
			// changes nothing and only commits.
			if (version < DATABASE_VERSION) {

				// Version 0 runs setup.sql instead of any upgrade script.
				if (version == 0) {
					createTables(c);
				} else {
					upgradeTables(version, c);
				}
			}

			// One commit covers the setup or all upgrade steps run on this connection. If any step
			// throws, this line is not reached.
			c.commit();
		}
	}

	/**
	 * Loads setup.sql from tables/dmsmirror/ and runs it through a single executeUpdate. A missing
	 * template surfaces as an SQLException whose cause is the FileNotFoundException.
	 */
	private void createTables(Connection c) throws SQLException, IOException {

		logger.debug("Erzeuge die leeren Systemtabellen in der Datenbank");

		String sql = "";
		String sqlPath = "tables/";
		try {
			// The dialect is checked again here, so a non-PostgreSQL dialect also fails when this
			// is called directly.
			switch (databaseEngine.getDatabaseDialect()) {
			case POSTGRESQL:
				sqlPath += "dmsmirror/";
				String sqlFile = sqlPath + "setup.sql";
				sql = databaseEngine.loadSQLStatement(sqlFile);
				
				try (Statement stm = c.createStatement()) {
					stm.executeUpdate(sql);
				}
				
				break;
				
			default:
				throw new SQLException("Unsupported Database Dialect: " + databaseEngine.getDatabaseDialect());
			}

		} catch (FileNotFoundException e) {
			throw new SQLException("Konnte das Template für die Datenbankerzeugung nicht einladen", e);
		}
	}

	/**
	 * The caller only passes versions from 1 up to DATABASE_VERSION - 1; each pass of the loop
	 * raises the schema by one version.
	 */
	private void upgradeTables(int version, Connection c) throws SQLException {

		logger.info("Starte Upgrade der Mirror-Tabellen von Version '" + version + "' auf Version '" + DATABASE_VERSION + "'");
		
		String sql = "";
		String sqlPath = "tables/";
		try {
			switch (databaseEngine.getDatabaseDialect()) {
			case POSTGRESQL:
				
				sqlPath += "dmsmirror/";

				while(version != DATABASE_VERSION) {

					// Script names come from the current and next version, each padded to three
					// digits. Starting at 7, the first file is tables/dmsmirror/upgrade_007_008,
					// then upgrade_008_009.
					String sqlFile = sqlPath + String.format("upgrade_%1$03d_%2$03d", version, version + 1);
					sql = databaseEngine.loadSQLStatement(sqlFile);

					// Each script gets its own Statement, closed before the next script loads. A
					// failing script throws out of the loop, so later scripts are not run.
					try (Statement stm = c.createStatement()) {
						stm.executeUpdate(sql);
					}
					
					// Logged only after the statement has run without an exception.
					logger.info("Upgrade Version '" + version + "' -> '" + (version + 1) + "' erfolgreich durchgeführt");
					
					// Incrementing after the run keeps the log line and the next file name in
					// step.
					version++;
				}
				
				break;
				
			default:
				throw new SQLException("Unsupported Database Dialect: " + databaseEngine.getDatabaseDialect());
			}

		} catch (FileNotFoundException e) {
			throw new SQLException("Konnte das Template für die Datenbankerzeugung nicht einladen", e);
		}
	}


	/**
	 * Used by the importers and the servlet for connections and configuration.
	 */
	public DatabaseEngine getDatabaseEngine() {
		return databaseEngine;
	}
	
	/**
	 * Resolved through the server context on each call; the conversion and create methods below
	 * use its CobolProxy.
	 */
	public CobolEngine getCobolEngine() {
		return serverContext.getCobolEngine();
	}
	
	public DMSMirrorServer getDMSMirrorServer() {
		return dmsMirrorServer;
	}
	
	public ServerContext getServerContext() {
		return serverContext;
	}
	
	/**
	 * The engine must be INITIALIZED or STARTED and must not be halted. The two cases throw
	 * different messages, so the log shows which condition blocked the import.
	 */
	private void checkAvailability() throws EngineException {

		if( !isMirrorAvailable() ) {
			throw new EngineException("Die Engine läuft nicht und ist nicht verwendbar");
		}

		if( haltOnError ) {
			throw new EngineException("Die Engine wurde wegen eines Fehlers angehalten");
		}
	}

	/**
	 * Syncs every MirrorData value for every company the DMS DAO lists.
	 */
	public synchronized void updateAll() throws EngineException {
		this.updataData(MirrorData.values());
	}
	
	/**
	 * Runs the per-company overload for each company the DMS DAO returns. The first exception
	 * stops the loop, so later companies are not synced in that call.
	 */
	public synchronized void updataData(MirrorData...syncData) throws EngineException {

		for( Firma firma : serverContext.getDmsEngine().getDmsDAO().getFirmen() ) {
			updataData(firma.getFirmenNr(), syncData);
		}
	}

	/**
	 * Short company numbers widen to int for the per-company overload; the first failure ends the
	 * loop here as well.
	 */
	public synchronized void updataData(short[] companies, MirrorData...syncData) throws EngineException {
		
		for( short firma : companies) {
			updataData(firma, syncData);
		}
	}
	
	/**
	 * The order of the companies follows the set's iteration order; each short unboxes and widens
	 * to int.
	 */
	public synchronized void updataData(Set<Short> companies, MirrorData...syncData) throws EngineException {
		
		for( short firma : companies) {
			updataData(firma, syncData);
		}
	}
	
	/**
	 * Core per-company sync, reached by all the overloads and by the create, delete and convert
	 * methods. Being synchronized, it re-enters safely when those synchronized callers invoke it.
	 * It runs every importer under one shared lock, always starting with DELP.
	 */
	public synchronized void updataData(int company, MirrorData...syncData) throws EngineException {
		
		// With nothing requested, there is no availability check, no lock and no DELP import.
		if( syncData == null || syncData.length == 0 ) {
			return;
		}

		LoggerUtils.debug(logger, "[updataData] firma:{0} - Synchronisiere folgende Daten: {1}", company, Utils.join(", ", syncData));
		
		checkAvailability();

		
		// Refuses to start while the session returned by the database engine already has an active
		// transaction.
		if( databaseEngine.getHibernateSession().getTransaction().isActive() ) {
			throw new EngineException("Es ist bereits eine Hibernate-Transaction aktiv");
		}

		// Held across every import of this call, released in finally even when an importer throws.
		Lock lock = LockContext.getSharedLock();
		try {
			lock.lock();
			
			// DELP comes first for this company, independent of the requested types, and uses its
			// own timestamp.
			DMSMirrorEngine.this.updateDataLocked(company, delpImporter, PARAM_LAST_DELP_SYNC_COMPANY);
			
			// Firmen, die Daten dieser Firma benutzen, erhalten ebenfalls ein Update der DELP
			Set<Integer> joinDataCompanies = serverContext.getDmsEngine().getCompaniesUsingDataFromCompany(company);
			// Each company that uses this company's data also gets its DELP refreshed, each under
			// its own DELP timestamp.
			for( int joinCompany : joinDataCompanies ) {
				
				LoggerUtils.debug(logger, "[updataData] firma:{0} - Firma {1} verwendet Daten dieser Firma. Aktualisierung deren DELP-Daten", company, joinCompany);
				DMSMirrorEngine.this.updateDataLocked(joinCompany, delpImporter, PARAM_LAST_DELP_SYNC_COMPANY);
			}
			
			// Decides, for each data type, whether this company reads that data from a master
			// company.
			CompanyJointlyData jointlyData = getCompanyJointlyData(company);
			
			for( MirrorData mirrorData : syncData) {
				switch( mirrorData ) {
				// Contacts follow the sharing setting for CUSTOMER. This matches
				// companyJointlyDataConfigurationChanged, which resets contacts when customer
				// sharing changes.
				case CONTACT:
					if( jointlyData.isSlaveData(DMSEngine.DataType.CUSTOMER) ) {
						LoggerUtils.debug(logger, "[updataData] firma:{0}, type:{1} - Diese Firma verwendet Daten aus Firma {2}. Aktualisiere daher die Daten aus der verwendeten Firma", company, mirrorData, jointlyData.getMasterDataCompanyNumber());
						// Imports the master company's data under the master's timestamp key. For
						// example, company 2 taking its customers from company 1 causes company 1
						// to be updated.
						DMSMirrorEngine.this.updateDataLocked(jointlyData.getMasterDataCompanyNumber(), contactImporter, PARAM_LAST_CONTACT_SYNC_COMPANY);
						
					} else {
						DMSMirrorEngine.this.updateDataLocked(company, contactImporter, PARAM_LAST_CONTACT_SYNC_COMPANY);
					}
					
					break;
	
				case CUSTOMER:
					if( jointlyData.isSlaveData(DMSEngine.DataType.CUSTOMER) ) {
						LoggerUtils.debug(logger, "[updataData] firma:{0}, type:{1} - Diese Firma verwendet Daten aus Firma {2}. Aktualisiere daher die Daten aus der verwendeten Firma", company, mirrorData, jointlyData.getMasterDataCompanyNumber());
						DMSMirrorEngine.this.updateDataLocked(jointlyData.getMasterDataCompanyNumber(), customerImporter, PARAM_LAST_CUSTOMER_SYNC_COMPANY);
						
					} else {
						DMSMirrorEngine.this.updateDataLocked(company, customerImporter, PARAM_LAST_CUSTOMER_SYNC_COMPANY);
					}
					
					break;
					
				// Vehicles are redirected only by the VEHICLE sharing setting, independent of
				// customer sharing.
				case VEHICLE:
					if( jointlyData.isSlaveData(DMSEngine.DataType.VEHICLE) ) {
						LoggerUtils.debug(logger, "[updataData] firma:{0}, type:{1} - Diese Firma verwendet Daten aus Firma {2}. Aktualisiere daher die Daten aus der verwendeten Firma", company, mirrorData, jointlyData.getMasterDataCompanyNumber());
						DMSMirrorEngine.this.updateDataLocked(jointlyData.getMasterDataCompanyNumber(), vehicleImporter, PARAM_LAST_VEHICLE_SYNC_COMPANY);
						
					} else {
						DMSMirrorEngine.this.updateDataLocked(company, vehicleImporter, PARAM_LAST_VEHICLE_SYNC_COMPANY);
					}
					
					break;
					
				// Appointments, invoices and salutations are never redirected; they are always
				// imported for the requested company itself.
				case APPOINTMENT:
					DMSMirrorEngine.this.updateDataLocked(company, appointmentImporter, PARAM_LAST_APPOINTMENT_SYNC_COMPANY);
					break;
					
				case INVOICE:
					DMSMirrorEngine.this.updateDataLocked(company, invoiceImporter, PARAM_LAST_INVOICE_SYNC_COMPANY);
					break;

				// Prospects are redirected by the PROSPECT sharing setting, as used by
				// createCustomer and convertProspectToCustomer.
				case PROSPECT:
					if( jointlyData.isSlaveData(DMSEngine.DataType.PROSPECT) ) {
						LoggerUtils.debug(logger, "[updataData] firma:{0}, type:{1} - Diese Firma verwendet Daten aus Firma {2}. Aktualisiere daher die Daten aus der verwendeten Firma", company, mirrorData, jointlyData.getMasterDataCompanyNumber());
						DMSMirrorEngine.this.updateDataLocked(jointlyData.getMasterDataCompanyNumber(), prospectImporter, PARAM_LAST_PROSPECT_SYNC_COMPANY);
						
					} else {
						DMSMirrorEngine.this.updateDataLocked(company, prospectImporter, PARAM_LAST_PROSPECT_SYNC_COMPANY);
					}
					
					break;

				case SALUTATION:
					DMSMirrorEngine.this.updateDataLocked(company, salutationImporter, PARAM_LAST_SALUTATION_SYNC_COMPANY);
					break;

				default:
					throw new EngineException("Unbekannte MirrorData " + mirrorData);
				}
			}
			
		} catch (CompanyJointlyDataException e) {
			throw new EngineException("Fehler bei der Abfrage der Datenverwendung", e);
		
		} catch (ImportException e) {
			// An importer failure halts the engine through catchImportException, which always
			// rethrows. The remaining requested types are therefore skipped, and the lock is still
			// released.
			catchImportException("Fehler während der Aktualisierung der Mirror-Daten", e);
			
		} finally {
			lock.unlock();
		}		
	}

	/**
	 * Sets the halt flag, mails an error notification to the vendor recipient with the message and
	 * the exception, then always throws an EngineException, so no caller continues past it.
	 */
	private void catchImportException(String message, ImportException exception) throws EngineException {
		
		logger.warn("Die Engine wird wegen eines Fehlers angehalten. Ein Neustart setzt diesen Zustand zurück");

		haltOnError = true;
		
		serverContext.getMailEngine().sendNotification(MailServer.NotificationType.Error, SpecialRecipient.VENDOR, "MirrorEngine", "Die Engine wurde wegen eines Fehlers angehalten", "Die Engine wurde wegen eines Fehlers angehalten und kann nur durch einen Neustart des DMSServers wieder reaktiviert werden.\n\nWeitere Meldung:\n" + message, exception);
		
		throw new EngineException(message, exception);
	}
	
	/**
	 * Converts CompanyJointlyDataException into EngineException, so callers only handle one
	 * exception type.
	 */
	private CompanyJointlyData getCompanyJointlyData(int company) throws EngineException {
		
		try {
			return serverContext.getDmsEngine().getCompanyJointlyDataForCompany(company);
			
		} catch (CompanyJointlyDataException e) {
			throw new EngineException("Fehler bei der Abfrage der Datenverwendung", e);
		}
	}

	/**
	 * Runs the customer import through deprecatedUpdateData for each company that does not read
	 * customers from another one. Such companies are skipped because the master company's own run
	 * already covers them.
	 */
	synchronized void updateCustomers(boolean exportOnly, boolean fullExport) throws EngineException {

		try {
			for( Firma firma : serverContext.getDmsEngine().getDmsDAO().getFirmen() ) {

				// Eine Firma die Kundendaten aus einer anderen Firma übernimmt, muss nicht geupdatet werden
				CompanyJointlyData companyJointlyData = getCompanyJointlyData(firma.getFirmenNr());
				if( companyJointlyData.isSlaveData(DMSEngine.DataType.CUSTOMER) ) {
					LoggerUtils.debug(logger, "[updateContacts] firma:{0} - Diese Firma verwendet die Daten aus Firma {1}. Es wird daher kein Update in dieser Firma durchgefürt", companyJointlyData.getCompanyNumber(), companyJointlyData.getMasterDataCompanyNumber());
					continue;
				}

				deprecatedUpdateData(firma.getFirmenNr(), customerImporter, PARAM_LAST_CUSTOMER_SYNC_COMPANY, exportOnly, fullExport);
			}
		} catch (ImportException e) {
			catchImportException("Fehler während der Aktualisierung der Daten", e);
		}
	}

	/**
	 * Same pattern for prospects, skipping companies whose prospect data comes from another
	 * company.
	 */
	synchronized void updateProspects(boolean exportOnly, boolean fullExport) throws EngineException {
		
		try {
			for( Firma firma : serverContext.getDmsEngine().getDmsDAO().getFirmen() ) {

				// Eine Firma die Interessentendaten aus einer anderen Firma übernimmt, muss nicht geupdatet werden
				CompanyJointlyData companyJointlyData = getCompanyJointlyData(firma.getFirmenNr());
				if( companyJointlyData.isSlaveData(DMSEngine.DataType.PROSPECT) ) {
					LoggerUtils.debug(logger, "[updateContacts] firma:{0} - Diese Firma verwendet die Daten aus Firma {1}. Es wird daher kein Update in dieser Firma durchgefürt", companyJointlyData.getCompanyNumber(), companyJointlyData.getMasterDataCompanyNumber());
					continue;
				}
				
				deprecatedUpdateData(firma.getFirmenNr(), prospectImporter, PARAM_LAST_PROSPECT_SYNC_COMPANY, exportOnly, fullExport);
			}
		} catch (ImportException e) {
			catchImportException("Fehler während der Aktualisierung der Daten", e);
		}
	}
	
	/**
	 * Führt ein update der Kontakte durch
	 * 
	 * @param exportOnly Gibt an ob die Daten einfach nur exportiert werden sollen, ohne Änderungen in der Datenbank
	 * @param fullExport wird derzeit nicht ausgewertet
	 * @throws EngineException
	 */
	@Deprecated
	synchronized void updateContacts(boolean exportOnly, boolean fullExport) throws EngineException {
		
		// Companies reading customer data elsewhere are skipped, the same CUSTOMER rule that
		// updataData applies to contacts.
		try {
			for( Firma firma : serverContext.getDmsEngine().getDmsDAO().getFirmen() ) {
	
				// Eine Firma die Kundendaten aus einer anderen Firma übernimmt, muss nicht geupdatet werden
				CompanyJointlyData companyJointlyData = getCompanyJointlyData(firma.getFirmenNr());
				if( companyJointlyData.isSlaveData(DMSEngine.DataType.CUSTOMER) ) {
					LoggerUtils.debug(logger, "[updateContacts] firma:{0} - Diese Firma verwendet die Daten aus Firma {1}. Es wird daher kein Update in dieser Firma durchgefürt", companyJointlyData.getCompanyNumber(), companyJointlyData.getMasterDataCompanyNumber());
					continue;
				}
				
				deprecatedUpdateData(firma.getFirmenNr(), contactImporter, PARAM_LAST_CONTACT_SYNC_COMPANY, exportOnly, fullExport);
			}
		} catch (ImportException e) {
			catchImportException("Fehler während der Aktualisierung der Daten", e);
		}
	}
	
	/**
	 * Führt ein update der Fahrzeuge durch
	 * 
	 * @param exportOnly Gibt an ob die Daten einfach nur exportiert werden sollen, ohne Änderungen in der Datenbank
	 * @param fullExport wird derzeit nicht ausgewertet
	 * @throws EngineException
	 */
	@Deprecated
	synchronized void updateVehicles(boolean exportOnly, boolean fullExport) throws EngineException {
		
		// Only companies with their own vehicle data are imported; the VEHICLE sharing setting
		// decides.
		try {
			for( Firma firma : serverContext.getDmsEngine().getDmsDAO().getFirmen() ) {
	
				// Eine Firma die Fahrzeugdaten aus einer anderen Firma übernimmt, muss nicht geupdatet werden
				CompanyJointlyData companyJointlyData = getCompanyJointlyData(firma.getFirmenNr());
				if( companyJointlyData.isSlaveData(DMSEngine.DataType.VEHICLE) ) {
					LoggerUtils.debug(logger, "[updateContacts] firma:{0} - Diese Firma verwendet die Daten aus Firma {1}. Es wird daher kein Update in dieser Firma durchgefürt", companyJointlyData.getCompanyNumber(), companyJointlyData.getMasterDataCompanyNumber());
					continue;
				}
				
				deprecatedUpdateData(firma.getFirmenNr(), vehicleImporter, PARAM_LAST_VEHICLE_SYNC_COMPANY, exportOnly, fullExport);
			}
		} catch (ImportException e) {
			catchImportException("Fehler während der Aktualisierung der Daten", e);
		}
	}

	/**
	 * Führt ein update der Anredenbrief und Adressen-Texte durch
	 * 
	 * @param exportOnly Gibt an ob die Daten einfach nur exportiert werden sollen, ohne Änderungen in der Datenbank
	 * @param fullExport wird derzeit nicht ausgewertet
	 * @throws EngineException
	 */
	@Deprecated
	synchronized void updateSalutations(boolean exportOnly, boolean fullExport) throws EngineException {
		
		// No sharing check: every company listed by the DMS DAO gets its own salutation import.
		try {
			for( Firma firma : serverContext.getDmsEngine().getDmsDAO().getFirmen() ) {
				deprecatedUpdateData(firma.getFirmenNr(), salutationImporter, PARAM_LAST_SALUTATION_SYNC_COMPANY, exportOnly, fullExport);
			}
		} catch (ImportException e) {
			catchImportException("Fehler während der Aktualisierung der Daten", e);
		}
	}
	
	/**
	 * Führt ein update der Rechnungen durch
	 * 
	 * @param exportOnly Gibt an ob die Daten einfach nur exportiert werden sollen, ohne Änderungen in der Datenbank
	 * @param fullExport wird derzeit nicht ausgewertet
	 * @throws EngineException
	 */
	@Deprecated
	synchronized void updateInvoices(boolean exportOnly, boolean fullExport) throws EngineException {
		
		// Invoices are imported for every company; sharing plays no part, as in updataData.
		try {
			for( Firma firma : serverContext.getDmsEngine().getDmsDAO().getFirmen() ) {
				deprecatedUpdateData(firma.getFirmenNr(), invoiceImporter, PARAM_LAST_INVOICE_SYNC_COMPANY, exportOnly, fullExport);
			}
		} catch (ImportException e) {
			catchImportException("Fehler während der Aktualisierung der Daten", e);
		}
	}

	/**
	 * Führt ein update der DELP durch
	 * 
	 * @param exportOnly Gibt an ob die Daten einfach nur exportiert werden sollen, ohne Änderungen in der Datenbank
	 * @param fullExport wird derzeit nicht ausgewertet
	 * @throws EngineException
	 */
	@Deprecated
	synchronized void updateDELP(boolean exportOnly, boolean fullExport) throws EngineException {
		
		// DELP is imported for every company here, without the extra pass over dependent companies
		// that updataData performs.
		try {
			for( Firma firma : serverContext.getDmsEngine().getDmsDAO().getFirmen() ) {
				deprecatedUpdateData(firma.getFirmenNr(), delpImporter, PARAM_LAST_DELP_SYNC_COMPANY, exportOnly, fullExport);
			}
		} catch (ImportException e) {
			catchImportException("Fehler während der Aktualisierung der Daten", e);
		}
	}
	
	/**
	 * @param company Firmennummer
	 * @param importer der Importer mit dem die Daten aktualisiert werden sollen
	 * @param param Der Parametername für den Zeitstempel
	 * @param exportOnly Gibt an ob die Daten einfach nur exportiert werden sollen, ohne Änderungen in der Datenbank
	 * @param fullExport wird derzeit nicht ausgewertet
	 * @throws EngineException
	 */
	@Deprecated
	private synchronized void deprecatedUpdateData(int company, AbstractDatabaseImporter importer, String param, boolean exportOnly, boolean fullExport) throws EngineException, ImportException {
		
		// Unlike updataData, this takes the shared lock once per company and importer, so other
		// holders of the lock can run between companies.
		checkAvailability();

		if( databaseEngine.getHibernateSession().getTransaction().isActive() ) {
			throw new EngineException("Es ist bereits eine Hibernate-Transaction aktiv");
		}

		Lock lock = LockContext.getSharedLock();
		try {
			lock.lock();
			
			// Uses the same shifted window as the regular path.
			Date lastSync = getLastSyncDate(company, param);
			// Export-only passes the shifted lastSync but leaves the stored timestamp unchanged,
			// so a later real update still covers the same window.
			if(exportOnly) {
				importer.exportOnly((short)company, lastSync);
				
			} else {
				// The start time is taken before the import and stored only if updateData returns
				// normally.
				Date startSync = new Date();
				importer.updateData((short)company, lastSync);
				
				databaseEngine.getDatabaseConfig().setDate(company, param, startSync);
			}
			
		} finally {
			// Released even when the importer throws, before the caller turns an ImportException
			// into a halt.
			lock.unlock();
		}
	}

	/**
	 * The caller must already hold the shared lock. The availability and transaction checks repeat
	 * before every single importer, so a halt set in the meantime stops the next importer.
	 */
	private synchronized void updateDataLocked(int company, AbstractDatabaseImporter importer, String param) throws ImportException, EngineException {

		checkAvailability();
		
		if( databaseEngine.getHibernateSession().getTransaction().isActive() ) {
			throw new EngineException("Es ist bereits eine Hibernate-Transaction aktiv");
		}

		Date lastSync = getLastSyncDate(company, param);
		// Taking the time before the import means records changed while it runs fall after the
		// stored value and are fetched again next time. If updateData throws, the old timestamp
		// stays.
		Date startSync = new Date();
		importer.updateData((short)company, lastSync);
		databaseEngine.getDatabaseConfig().setDate(company, param, startSync);
	}
	
	private Date getLastSyncDate(int company, String param) {

		// Returns the stored timestamp moved 310 seconds earlier, so consecutive windows overlap.
		// A stored 12:00:00 gives 11:54:50. With no stored value, null is handed on to the
		// importer.
		Date lastSync = databaseEngine.getDatabaseConfig().getDate(company, param);
		if( lastSync != null ) {
			
			// lastSync um 310 Sekunden vorverschieben
			lastSync = new Date(lastSync.getTime() - (310 * 1000));
		}

		return lastSync;
	}

	/**
	 * Combines two mirror imports with a conversion through the CobolProxy; the id is resolved to
	 * the prospect number through the mirror table.
	 */
	public synchronized int convertProspectToCustomer(int firma, int id, String kuerzel) throws EngineException, NoResultException {

		// 1. Importieren der aktuellen Interessenten-Daten
		if( databaseEngine.getHibernateSession().getTransaction().isActive() ) {
			throw new EngineException("Es ist bereits eine Hibernate-Transaction aktiv");
		}
		// Prospects are imported first, so the mirror row for this id reflects the DMS before its
		// number is read.
		updataData(firma, MirrorData.PROSPECT);
		
		// 2. IID zu IDNR auflösen (über die Mirror-DB)
		int interessentenNummer = 0;
		
		// Uses its own transaction. getSingleResult throws NoResultException when no undeleted
		// prospect has this id, and the method passes that on to its caller; the finally block
		// still commits and closes the session.
		Session s = databaseEngine.getHibernateSession();
		Transaction t = s.beginTransaction();
		
		try {
			// Interessent finden
			Query<MirrorProspect> q = s.createQuery("from MirrorProspect WHERE deleted = FALSE AND id = :id", MirrorProspect.class);
			q.setParameter("id", id);
			MirrorProspect prospect = q.getSingleResult();
			interessentenNummer = prospect.getNr();
		} finally {
			t.commit();
			s.close();
		}
		
		// The CobolProxy receives the prospect number read from the mirror, not the id. Afterwards
		// customers are re-imported, so the new customer is in the mirror before its number is
		// returned. CobolRuntimeException and IOException both become EngineException.
		try {
			// 3. Interessent zu Kunde konvertieren
			CobolProxy.NumberResult result = getCobolEngine().getCobolProxy().convertProspectToCustomer(firma, interessentenNummer, kuerzel);
	
			// 4. Kundendaten importieren
			updataData(firma, MirrorData.CUSTOMER);
			
			// X. Kundennummer zurückliefern
			return result.getNummer();
		
		} catch(CobolRuntimeException e) {
			throw new EngineException(e);
		} catch (IOException e) {
			throw new EngineException(e);
		}
	}
	
	/**
	 * Not synchronized itself; the contact re-import goes through the synchronized updataData. The
	 * DMS deletion runs first, so if it throws the mirror is left untouched. If the re-import
	 * fails, the deletion in the DMS is not undone.
	 */
	public void deleteContactPerson(CustomerType customerType, int firma, int nr, int lfdnr) throws EngineException {
		
		CobolProxy cobolProxy = getCobolEngine().getCobolProxy();
		try {

			if( databaseEngine.getHibernateSession().getTransaction().isActive() ) {
				throw new EngineException("Es ist bereits eine Hibernate-Transaction aktiv");
			}
			
			// 1. Call cobol function
			cobolProxy.deleteContactPerson(customerType, firma, nr, lfdnr);
			
			// 2. Update the mirrored contacts
			updataData(firma, MirrorData.CONTACT);
			
		} catch(CobolRuntimeException e) {
			throw new EngineException(e);
			
		} catch (IOException e) {
			throw new EngineException(e);
		}
	}
	
	/**
	 * Erstellt einen neuen Ansprechpartner
	 * 
	 * @param customerType Kunde oder Interessent
	 * @param firma Firma
	 * @param kdnr KundenNr
	 * @param bereich Bereich
	 * @param name Name
	 * @param telefonPrivat Telefon privat
	 * @param telefonGeschaeft Telefon geschäftlich
	 * @param telefonMobil Handy
	 * @param geburtstag Geburtstag
	 * @param bemerkungen Bemerkungen
	 * @param mailAdresse EMail
	 * @param gender Geschlecht
	 * @return Liefert die Ansprechpartner NR
	 * @throws EngineException
	 */
	public synchronized int createContactPerson(CustomerType customerType, int firma, int kdnr, String bereich, String name, String telefonPrivat, String telefonGeschaeft, String telefonMobil, Date geburtstag, String bemerkungen, String mailAdresse, Character gender) throws EngineException {
		
		// Only CobolRuntimeException is caught here; an EngineException from the contact import
		// passes through unchanged. The returned number comes from the CobolProxy result and is
		// returned after the import.
		try {
			if( databaseEngine.getHibernateSession().getTransaction().isActive() ) {
				throw new EngineException("Es ist bereits eine Hibernate-Transaction aktiv");
			}

			// 1. Call cobol function
			CobolProxy.NumberResult result = getCobolEngine().getCobolProxy().createContactPerson(customerType, firma, kdnr, bereich, name, telefonPrivat, telefonGeschaeft, telefonMobil, geburtstag, bemerkungen, mailAdresse, gender);
			
			// 2. Update the mirrored contacts
			updataData(firma, MirrorData.CONTACT);

			return result.getNummer();
			
		} catch(CobolRuntimeException e) {
			throw new EngineException(e);
		}
	}
	
	public synchronized CobolProxy.CreateCustomerResult createCustomer(CustomerType customerType, int firma, String suchbegriff, String name1, String name2, String strasse, String plz, String ort, Country land, String anlegerKuerzel) throws EngineException {
		
		// A customerType other than CUSTOMER triggers a prospect import. The whole CobolProxy
		// result is returned, not just a number.
		try {
			if( databaseEngine.getHibernateSession().getTransaction().isActive() ) {
				throw new EngineException("Es ist bereits eine Hibernate-Transaction aktiv");
			}

			// 1. Call cobol function
			CobolProxy.CreateCustomerResult result = getCobolEngine().getCobolProxy().createCustomer(customerType, firma, suchbegriff, name1, name2, strasse, plz, ort, land, anlegerKuerzel);

			// 2. Update the mirrored customers or prospects
			if( customerType == CustomerType.CUSTOMER ) {
				updataData(firma, MirrorData.CUSTOMER);
				
			} else {
				updataData(firma, MirrorData.PROSPECT);
			}
			
			return result;
			
		} catch(CobolRuntimeException e) {
			throw new EngineException(e);
		}		
	}
	
	/**
	 * Builds a fresh EntityCopystationImpl for the given entity class and CSV class pair; nothing
	 * is kept in this engine.
	 */
	public EntityCopystation createEntityCopystation(Class<?> hibernateClass, Class<?> CSVClass) {
		return new EntityCopystationImpl(hibernateClass, CSVClass);
	}
	
	/**
	 * Formats with the debugfilesDateFormat pattern described at its field.
	 */
	public String getFilenameForSequence(Date date) {
		return debugfilesDateFormat.format(date);
	}
	
	@Override
	public String getEngineName() {
		return "DMS TableMirror Engine";
	}

	@Override
	public String getEngineDescription() {
		return "Erstellt von manchen Tabellen des DMS eine Spiegelung in einer SQL-Datenbank";
	}

	@Override
	public void shutdownEngine() throws StateException {

		// Für den Fall, dass der Status geladen wurde, aber nicht gestartet
		if( getEngineState() != EngineState.STARTED ) {
			return;
		}
		
		// Once STOPPED is set below, checkAvailability blocks every import path before these
		// fields are read again.
		customerImporter = null;
		vehicleImporter = null;
		appointmentImporter = null;
		prospectImporter = null;
		contactImporter = null;
		invoiceImporter = null;
		salutationImporter = null;
		delpImporter = null;
		
		// Removes the same servlet instance that startEngine added.
		serverContext.getHttpServerEngine().removeServlet(mirrorServlet);
		try {
			// A failure to remove the cron job is only logged, so the rest of the shutdown still
			// runs.
			serverContext.getCronEngine().removeCronJob(cronJobData);
		} catch (SchedulerException e) {
			logger.error("Fehler beim entfernen des CronJobs", e);
		}
		
		serverContext.getDmsEngine().removeCompanyJointlyDataConfigurationListener(this);

		// Uses the same receiver name that startEngine registered.
		serverContext.getGenericMessageReceiverContext().removeGenericServerMessageReceiver("Core::MirrorEngine");
		
		// After this, isMirrorAvailable is false.
		setEngineState(EngineState.STOPPED);
	}
	
	/**
	 * Löscht die Mirror-Tabellen und fährt die Engine herunter
	 */
	public synchronized void clearMirrorAndShutdown() {
		
		// Works on one connection and commits once, then shuts down.
		logger.warn("Bereinige alle Mirror-Daten und fahre die Engine herunter");
		
		Connection c = null;
		Statement stm = null;
		try {
			
			c = databaseEngine.getConnection();
			
			stm = c.createStatement();
			// Removes stored core properties (plugin '') whose key starts with "mirror.", the
			// prefix shared by the schema version key and every last-sync key used here.
			stm.executeUpdate("DELETE FROM srv_property where plugin = '' AND property_key LIKE 'mirror.%'");
			stm.close();
			
			stm = c.createStatement();
			// Each DROP uses a fresh Statement that is closed immediately. A failing DROP, for
			// example for a missing table, throws SQLException and skips the remaining drops, the
			// commit and the shutdown.
			stm.executeUpdate("DROP TABLE mirror_appointment");
			stm.close();

			stm = c.createStatement();
			stm.executeUpdate("DROP TABLE mirror_delp");
			stm.close();
			
			stm = c.createStatement();
			stm.executeUpdate("DROP TABLE mirror_log");
			stm.close();
			
			stm = c.createStatement();
			stm.executeUpdate("DROP TABLE mirror_salutation_letter");
			stm.close();
			
			stm = c.createStatement();
			stm.executeUpdate("DROP TABLE mirror_salutation_address");
			stm.close();

			stm = c.createStatement();
			stm.executeUpdate("DROP TABLE mirror_invoice_position");
			stm.close();
			
			stm = c.createStatement();
			stm.executeUpdate("DROP TABLE mirror_invoice_header");
			stm.close();
			
			stm = c.createStatement();
			stm.executeUpdate("DROP TABLE mirror_contact");
			stm.close();
			
			stm = c.createStatement();
			stm.executeUpdate("DROP TABLE mirror_vehicle");
			stm.close();

			stm = c.createStatement();
			stm.executeUpdate("DROP TABLE mirror_prospect");
			stm.close();

			stm = c.createStatement();
			stm.executeUpdate("DROP TABLE mirror_customer");
			stm.close();

			// One commit covers the property delete and all twelve drops.
			c.commit();
			
			// Shutdown runs only after a successful commit.
			shutdownEngine();
			
		} catch (SQLException e) {
			// Errors are logged, not thrown; the engine keeps its current state.
			logger.error("Fehler beim Löschen der Mirror-Daten", e);
			
		} finally {
			// Closes the last Statement and the connection on every path.
			databaseEngine.closeResources(stm, c);
		}
	}

	@Override
	public void initEngine() throws EngineException {

		// Must run before startEngine.
		logger.debug("Initialisiere die DMSMirrorEngine");
		
		// Tables are checked before entities are registered and importers are built, so a schema
		// error fails initialisation before any importer exists.
		checkTables();
		addAnnotatedClassToHibernate();
		
		// Each importer receives this engine and calls back through it for the database,
		// CobolProxy and server context.
		customerImporter = new CustomerImporter(this);
		vehicleImporter = new VehicleImporter(this);
		appointmentImporter = new AppointmentImporter(this);
		prospectImporter = new ProspectImporter(this);
		contactImporter = new ContactImporter(this);
		invoiceImporter = new InvoiceImporter(this);
		salutationImporter = new SalutationImporter(this);
		delpImporter = new DELPImporter(this);

		// INITIALIZED already makes the mirror available for imports, before startEngine has run.
		setEngineState(EngineState.INITIALIZED);
	}

	@Override
	public void startEngine() throws EngineException, StateException {

		logger.debug("Starte die DMSMirrorEngine");
		
		try {
			// The servlet under /core/dmsmirror and the generic receiver under Core::MirrorEngine
			// both route to this engine; shutdownEngine removes both.
			mirrorServlet = new DMSMirrorEngineServlet(this);
			serverContext.getHttpServerEngine().addServlet(mirrorServlet, "/core/dmsmirror");
			
			serverContext.getGenericMessageReceiverContext().setGenericServerMessageReceiver("Core::MirrorEngine", this);
			
		} catch (HTTPServerException e) {
			// An HTTP registration error aborts the start before the cron job and the listener are
			// added.
			throw new EngineException(e);
		}
		
		// Quartz fields are seconds, minutes, hours, day of month, month and day of week. Any
		// value other than 1, 2, 4 or 8 keeps the daily-at-midnight default; configChange rejects
		// such values as errors.
		int modus = serverContext.getServerConfig().getInteger("db.mirrorengine.refreshintervall");
		String cronExpression = "0 0 0 * * ?";
		switch(modus) {
		case 1:
			cronExpression = "0 0 0 * * ?";				// Täglich um 00:00 Uhr
			break;
			
		case 2:
			cronExpression = "0 0 0,12 * * ?";			// Täglich um 00:00 Uhr und 12:00 Uhr
			break;
			
		case 4:
			cronExpression = "0 0 0/6 * * ?";			// Alle 6h, beginnend um 00, 06, 12, 18 Uhr
			break;
			
		case 8:
			cronExpression = "0 0 0/3 * * ?";			// Alle 3h, beginnend um 00, 03, 06, 09, 12, 15, 18, 21 Uhr
			break;
		}
		
		try {
			// The returned CronJobData is kept so shutdownEngine can remove this job. A scheduling
			// error aborts the start.
			cronJobData = serverContext.getCronEngine().addQuarzCronJobFlex(RefreshCronJob.class, cronExpression);
		} catch (SchedulerException e) {
			throw new EngineException(e);
		}
		
		// The sharing listener is registered last, just before STARTED is set.
		serverContext.getDmsEngine().addCompanyJointlyDataConfigurationListener(this);
		setEngineState(EngineState.STARTED);
	}

	@Override
	public void companyJointlyDataConfigurationChanged(int company, CompanyJointlyData oldConfiguration, CompanyJointlyData newConfiguration) {

		// Each data type whose sharing changed is handled in its own block, with its own
		// connection and commit. The block deletes the mirror rows and the last-sync timestamp for
		// the company, the old master and the new master, so the next import for them starts with
		// a null window.
		logger.warn("Es gab Änderungen bezüglich der Datenteilung für Firma " + company);
		logger.warn("Alte Einstellung: " + oldConfiguration);
		logger.warn("Neue Einstellung: " + newConfiguration);
		
		// Customer sharing also covers contacts, so both customer and contact rows are reset.
		if( isCompanyJointlyDataDifferent(oldConfiguration, newConfiguration, DMSEngine.DataType.CUSTOMER) ) {
			logger.warn("Teilung der Kundendaten hat sich geändert: Zurücksetzen der Kunden- und Kontaktdaten aller beteiligten Firmen");
			
			Connection c = null;
			PreparedStatement ps = null;
			try {
				
				// A failure in this block is logged, and the vehicle and prospect blocks still
				// run.
				c = databaseEngine.getConnection();
	
				logger.warn("Zurücksetzen der Kundendaten aus der Quell-Firma " + company);
				ps = c.prepareStatement("DELETE FROM mirror_customer WHERE firma = ?");
				ps.setInt(1, company);
				ps.executeUpdate();
				ps.close();

				// Zeitstempel der letzten Kunden-Synchronisation zurücksetzen
				databaseEngine.getDatabaseConfig().delete(company, PARAM_LAST_CUSTOMER_SYNC_COMPANY);
				

				// Von der alten Teilungsquelle die Daten löschen
				if( oldConfiguration.getMasterDataCompanyNumber() != 0 ) {
					// A master number of 0 means no master, so no delete is issued for it.
					logger.warn("Zurücksetzen der Kundendaten aus der vormals geteilten Firma " + oldConfiguration.getMasterDataCompanyNumber());
					
					ps = c.prepareStatement("DELETE FROM mirror_customer WHERE firma = ?");
					ps.setInt(1, oldConfiguration.getMasterDataCompanyNumber());
					ps.executeUpdate();
					ps.close();

					// Zeitstempel der letzten Kunden-Synchronisation zurücksetzen
					databaseEngine.getDatabaseConfig().delete(oldConfiguration.getMasterDataCompanyNumber(), PARAM_LAST_CUSTOMER_SYNC_COMPANY);
				}
				
				// Von der neuen Teilungsquelle die Daten löschen
				if( newConfiguration.getMasterDataCompanyNumber() != 0 ) {
					// If old and new master are the same company, its rows are deleted twice,
					// which leaves the same result.
					logger.warn("Zurücksetzen der Kundendaten aus der neu geteilten Firma " + newConfiguration.getMasterDataCompanyNumber());
					
					ps = c.prepareStatement("DELETE FROM mirror_customer WHERE firma = ?");
					ps.setInt(1, newConfiguration.getMasterDataCompanyNumber());
					ps.executeUpdate();
					ps.close();

					// Zeitstempel der letzten Kunden-Synchronisation zurücksetzen
					databaseEngine.getDatabaseConfig().delete(newConfiguration.getMasterDataCompanyNumber(), PARAM_LAST_CUSTOMER_SYNC_COMPANY);
				}

				// Die Kontakte der Quell-Firma ebenfalls löschen
				logger.warn("Zurücksetzen der Kontakte aus der Quell-Firma " + company);
				// Contacts of the company itself are reset even when only customer sharing
				// changed.
				ps = c.prepareStatement("DELETE FROM mirror_contact WHERE firma = ?");
				ps.setInt(1, company);
				ps.executeUpdate();
				ps.close();

				// Zeitstempel der letzten Kontakt-Synchronisation zurücksetzen
				databaseEngine.getDatabaseConfig().delete(company, PARAM_LAST_CONTACT_SYNC_COMPANY);
				

				// Von der alten Teilungsquelle die Daten löschen
				if( oldConfiguration.getMasterDataCompanyNumber() != 0 ) {
					logger.warn("Zurücksetzen der Kontakte aus der vormals geteilten Firma " + oldConfiguration.getMasterDataCompanyNumber());
					
					ps = c.prepareStatement("DELETE FROM mirror_contact WHERE firma = ?");
					ps.setInt(1, oldConfiguration.getMasterDataCompanyNumber());
					ps.executeUpdate();
					ps.close();

					// Zeitstempel der letzten Kontakt-Synchronisation zurücksetzen
					databaseEngine.getDatabaseConfig().delete(oldConfiguration.getMasterDataCompanyNumber(), PARAM_LAST_CONTACT_SYNC_COMPANY);
				}
				
				// Von der neuen Teilungsquelle die Daten löschen
				if( newConfiguration.getMasterDataCompanyNumber() != 0 ) {
					logger.warn("Zurücksetzen der Kontakte aus der neu geteilten Firma " + newConfiguration.getMasterDataCompanyNumber());
					
					ps = c.prepareStatement("DELETE FROM mirror_contact WHERE firma = ?");
					ps.setInt(1, newConfiguration.getMasterDataCompanyNumber());
					ps.executeUpdate();
					ps.close();

					// Zeitstempel der letzten Kontakt-Synchronisation zurücksetzen
					databaseEngine.getDatabaseConfig().delete(newConfiguration.getMasterDataCompanyNumber(), PARAM_LAST_CONTACT_SYNC_COMPANY);
				}
				
				
				// Commits the deletes of this block only. An SQLException is logged and not passed
				// back to the DMS engine.
				c.commit();
				
			} catch(SQLException e) {
				logger.error("Fehler beim zurück setzen der Tabellen nach einer Neukonfiguration der Datenteilung", e);
				
			} finally {
				databaseEngine.closeResources(ps, c);
			}
		}
		
		// Vehicle sharing is compared on its own, independent of the customer result above.
		if( isCompanyJointlyDataDifferent(oldConfiguration, newConfiguration, DMSEngine.DataType.VEHICLE) ) {
			logger.warn("Teilung der Fahrzeuge hat sich geändert: Zurücksetzen der Fahrzeuge aller beteiligten Firmen");
			
			Connection c = null;
			PreparedStatement ps = null;
			try {
				
				c = databaseEngine.getConnection();
	
				logger.warn("Zurücksetzen der Kundenfahrzeuge aus der Quell-Firma " + company);
				// The company's own vehicle rows are deleted first, then those of the old and the
				// new master.
				ps = c.prepareStatement("DELETE FROM mirror_vehicle WHERE firma = ?");
				ps.setInt(1, company);
				ps.executeUpdate();
				ps.close();

				// Zeitstempel der letzten Fahrzeug-Synchronisation zurücksetzen
				databaseEngine.getDatabaseConfig().delete(company, PARAM_LAST_VEHICLE_SYNC_COMPANY);

				

				// Von der alten Teilungsquelle die Daten löschen
				if( oldConfiguration.getMasterDataCompanyNumber() != 0 ) {
					logger.warn("Zurücksetzen der Fahrzeuge aus der vormals geteilten Firma " + oldConfiguration.getMasterDataCompanyNumber());
					
					ps = c.prepareStatement("DELETE FROM mirror_vehicle WHERE firma = ?");
					ps.setInt(1, oldConfiguration.getMasterDataCompanyNumber());
					ps.executeUpdate();
					ps.close();

					// Zeitstempel der letzten Fahrzeug-Synchronisation zurücksetzen
					databaseEngine.getDatabaseConfig().delete(oldConfiguration.getMasterDataCompanyNumber(), PARAM_LAST_VEHICLE_SYNC_COMPANY);
				}
				
				// Von der neuen Teilungsquelle die Daten löschen
				if( newConfiguration.getMasterDataCompanyNumber() != 0 ) {
					logger.warn("Zurücksetzen der Fahrzeuge aus der neu geteilten Firma " + newConfiguration.getMasterDataCompanyNumber());
					
					ps = c.prepareStatement("DELETE FROM mirror_vehicle WHERE firma = ?");
					ps.setInt(1, newConfiguration.getMasterDataCompanyNumber());
					ps.executeUpdate();
					ps.close();

					// Zeitstempel der letzten Fahrzeug-Synchronisation zurücksetzen
					databaseEngine.getDatabaseConfig().delete(newConfiguration.getMasterDataCompanyNumber(), PARAM_LAST_VEHICLE_SYNC_COMPANY);
				}

				// A failure here leaves the customer block's already committed changes in place.
				c.commit();
				
			} catch(SQLException e) {
				logger.error("Fehler beim zurück setzen der Tabellen nach einer Neukonfiguration der Datenteilung", e);
				
			} finally {
				databaseEngine.closeResources(ps, c);
			}
		}

		// Prospect sharing gets the same reset: the company itself, then the old and the new
		// master where they are non-zero.
		if( isCompanyJointlyDataDifferent(oldConfiguration, newConfiguration, DMSEngine.DataType.PROSPECT) ) {
			logger.warn("Teilung der Interessenten hat sich geändert: Zurücksetzen der Interessentendaten aller beteiligten Firmen");
			
			Connection c = null;
			PreparedStatement ps = null;
			try {
				
				c = databaseEngine.getConnection();
	
				logger.warn("Zurücksetzen der Interessentendaten aus der Quell-Firma " + company);
				ps = c.prepareStatement("DELETE FROM mirror_prospect WHERE firma = ?");
				ps.setInt(1, company);
				ps.executeUpdate();
				ps.close();

				// Zeitstempel der letzten Interessenten-Synchronisation zurücksetzen
				databaseEngine.getDatabaseConfig().delete(company, PARAM_LAST_PROSPECT_SYNC_COMPANY);

				

				// Von der alten Teilungsquelle die Daten löschen
				if( oldConfiguration.getMasterDataCompanyNumber() != 0 ) {
					logger.warn("Zurücksetzen der Interessentendaten aus der vormals geteilten Firma " + oldConfiguration.getMasterDataCompanyNumber());
					
					ps = c.prepareStatement("DELETE FROM mirror_prospect WHERE firma = ?");
					ps.setInt(1, oldConfiguration.getMasterDataCompanyNumber());
					ps.executeUpdate();
					ps.close();

					// Zeitstempel der letzten Interessenten-Synchronisation zurücksetzen
					databaseEngine.getDatabaseConfig().delete(oldConfiguration.getMasterDataCompanyNumber(), PARAM_LAST_PROSPECT_SYNC_COMPANY);
				}
				
				// Von der neuen Teilungsquelle die Daten löschen
				if( newConfiguration.getMasterDataCompanyNumber() != 0 ) {
					logger.warn("Zurücksetzen der Interessentendaten aus der neu geteilten Firma " + newConfiguration.getMasterDataCompanyNumber());
					
					ps = c.prepareStatement("DELETE FROM mirror_prospect WHERE firma = ?");
					ps.setInt(1, newConfiguration.getMasterDataCompanyNumber());
					ps.executeUpdate();
					ps.close();

					// Zeitstempel der letzten Interessenten-Synchronisation zurücksetzen
					databaseEngine.getDatabaseConfig().delete(newConfiguration.getMasterDataCompanyNumber(), PARAM_LAST_PROSPECT_SYNC_COMPANY);
				}
				
				// Final commit of the prospect block, independent of the two blocks before it.
				c.commit();
				
			} catch(SQLException e) {
				logger.error("Fehler beim zurück setzen der Tabellen nach einer Neukonfiguration der Datenteilung", e);
				
			} finally {
				databaseEngine.closeResources(ps, c);
			}
		}

	}

	/**
	 * uniqueResult returns null when no row matches and throws when several do. The session is
	 * closed by try-with-resources.
	 */
	public MirrorSalutationAddress getMirrorSalutationAddress(short firma, short id) {

		MirrorSalutationAddress result = null;
		
		try(Session s = databaseEngine.getHibernateSession()) {
			s.beginTransaction();

			result = s.createQuery("from MirrorSalutationAddress where id.firma = :firma AND id.id = :id", MirrorSalutationAddress.class)
					.setParameter("firma", firma)
					.setParameter("id", id)
					.uniqueResult();
			
			s.getTransaction().commit();
		}

		return result;
	}

	/**
	 * getSingleResult throws NoResultException when nothing matches. It is caught and logged at
	 * debug level, and null is returned; the commit is skipped in that case, and the session is
	 * still closed.
	 */
	public MirrorSalutationLetter getMirrorSalutationLetter(short firma, short id) {

		MirrorSalutationLetter result = null;
		
		try(Session s = databaseEngine.getHibernateSession()) {
			s.beginTransaction();

			result = s.createQuery("from MirrorSalutationLetter where id.firma = :firma AND id.id = :id", MirrorSalutationLetter.class)
					.setParameter("firma", firma)
					.setParameter("id", id)
					.getSingleResult();
			
			s.getTransaction().commit();
			
		} catch(NoResultException e) {
			logger.debug(String.format("Der Eintrag für Firma %d und der ID %d wurde nicht gefunden", firma, id));
		}
		
		return result;
	}

	/**
	 * True when exactly one configuration shares the type, or when both share it from different
	 * masters. Examples: old unshared, new from 3 gives true; old from 2, new from 3 gives true;
	 * both from 2, or both unshared, gives false.
	 */
	private boolean isCompanyJointlyDataDifferent(CompanyJointlyData oldConfiguration, CompanyJointlyData newConfiguration, DMSEngine.DataType dataType) {

		if( oldConfiguration.isSlaveData(dataType) ^ newConfiguration.isSlaveData(dataType) ) {
			return true;
		}

		if( oldConfiguration.isSlaveData(dataType) && newConfiguration.isSlaveData(dataType) ) {
			return oldConfiguration.getMasterDataCompanyNumber() != newConfiguration.getMasterDataCompanyNumber();
		}
		
		return false;
	}

	/**
	 * INITIALIZED counts as available, so imports work between initEngine and startEngine and
	 * after a shutdown that returned early.
	 */
	public boolean isMirrorAvailable() {
		
		return getEngineState() == EngineState.INITIALIZED || getEngineState() == EngineState.STARTED;
	}

}
