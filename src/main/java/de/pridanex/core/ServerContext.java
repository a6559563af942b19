/*
 * Builds and runs the whole server. The constructor fixes the repository, temp directory, server
 * properties and core configuration. startServer creates the engines in a fixed order, initializes
 * all of them, starts and then delay-starts only those that reached INITIALIZED, and finally
 * starts the services. shutdown stops the services and then the initialized engines in reverse
 * order, and records an execution flag in the server properties that tells boot, running, reboot
 * and shutdown apart. Configuration changes go through a check pass and then an apply pass with
 * the listeners or one service.
 */
package de.pridanex.core;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

import de.fernausoft.commons.config.Config;
import de.pridanex.core.central.CentralServerEngine;
import de.pridanex.core.central.DefaultCentralServerEngine;
import de.pridanex.core.client.ClientEngine;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.config.ConfigurationListener;
import de.pridanex.core.cron.CronEngine;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.db.DefaultDatabaseEngine;
import de.pridanex.core.dms.DMSEngine;
import de.pridanex.core.dms.cobol.CobolEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.ServerEngine;
import de.pridanex.core.generic.GenericMessageReceiverContext;
import de.pridanex.core.http.HttpServerEngine;
import de.pridanex.core.license.LicenseEngine;
import de.pridanex.core.log.CentralServerLogAppender;
import de.pridanex.core.log.JSONLayout;
import de.pridanex.core.mail.DefaultMailEngine;
import de.pridanex.core.mail.MailEngine;
import de.pridanex.core.microservices.filetransfer.FileTransferService;
import de.pridanex.core.plugin.PluginEngine;
import de.pridanex.core.security.KeyManagementService;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.ServiceContext;
import de.pridanex.core.service.manufacturer.fmade.FmadeService;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.service.manufacturer.formondo.FormondoService;
import de.pridanex.core.service.manufacturer.hyundai.HyundaiService;
import de.pridanex.core.service.manufacturer.prof4net.CatchService;
import de.pridanex.core.service.manufacturer.psa.PSAService;
import de.pridanex.core.service.manufacturer.toyota.ToyotaService;
import de.pridanex.core.spool.ServerSpoolerEngine;
import de.pridanex.core.spool.SpoolerEngineImpl;
import de.pridanex.core.statics.Environment;
import de.pridanex.core.statics.ServerConstants;
import de.pridanex.core.status.ServerStatusEngine;
import de.pridanex.core.status.StatusEngineImpl;
import de.pridanex.core.status.appender.CoreAppender;

/**
 * The running server: its repository, settings and engines. main(args) starts it on the repository
 * directory args[0]; the JVM's shutdown stops the engines in reverse order.
 */
public class ServerContext extends ServerConstants {

	private static final Logger logger = Logger.getLogger(ServerContext.class);

	/**
	 * Volatile so that other threads calling getSingleInstance see the instance that start
	 * assigned.
	 */
	private static volatile ServerContext singleInstance;

	private final File repositoryDir;
	private final File tmpDir;
	private final ServerProperties serverProperties;
	private final Config serverConfig;
	private final ServerStarter serverStarter = ServerStarter.fromEnvironment();
	/**
	 * Every engine created, in creation order; this order is the order of init, start and delayed
	 * start.
	 */
	private final List<ServerEngine> engines = new ArrayList<>();
	/**
	 * Only the engines whose init reached INITIALIZED; only these are started and later shut down.
	 */
	private final List<ServerEngine> initializedEngines = new ArrayList<>();
	/**
	 * Copy-on-write lists, so listeners may be added while a notification loop is iterating.
	 */
	private final List<ServerContextListener> serverContextListeners = new CopyOnWriteArrayList<>();
	private final List<ConfigurationListener> configListeners = new CopyOnWriteArrayList<>();
	/**
	 * The reason stored before the previous stop, read once at startup and then cleared in the
	 * properties.
	 */
	private String lastShutdownReason;
	/**
	 * Guarded by the synchronized shutdown method, so a second call does nothing.
	 */
	private boolean shutdown;

	private CronEngine cronEngine;
	private LicenseEngine licenseEngine;
	private ServerSpoolerEngine spoolerEngine;
	private HttpServerEngine httpServerEngine;
	private CentralServerEngine centralServerEngine;
	private ServerStatusEngine statusEngine;
	private CentralServerLogAppender centralServerLogAppender;
	private final GenericMessageReceiverContext genericMessageReceiverContext = new GenericMessageReceiverContext();
	private DMSEngine dmsEngine;
	private final ClientEngine clientEngine = new ClientEngine();
	private DatabaseEngine databaseEngine;
	private final PluginEngine pluginEngine = new PluginEngine();
	private MailEngine mailEngine;
	private FileTransferService fileTransferService;
	private KeyManagementService keyManagementService;
	private final SystemInformation systemInformation = new SystemInformation();
	/**
	 * Only services whose start succeeded, in start order; shutdown, getService and
	 * changeConfiguration look only here.
	 */
	private final List<AbstractDynamicService> services = new CopyOnWriteArrayList<>();

	public static void main(String[] args) {
		
		// Without a repository directory, the process ends with exit code 1 before anything is
		// created.
		if(args.length < 1) {
			
			System.err.println("Aufruf: ServerContext <Repository-Verzeichnis>");
			System.exit(1);
		}
		
		ServerContext serverContext = start(new File(args[0]));
		
		// The hook calls shutdown when the JVM exits, including an exit started by reboot.
		Runtime.getRuntime().addShutdownHook(new Thread(serverContext::shutdown, "ServerShutdown"));
	}

	/**
	 * Creates the server on the repository directory and starts its engines.
	 */
	public static synchronized ServerContext start(File repositoryDir) {
		
		ServerContext serverContext = new ServerContext(repositoryDir);
		
		// Published before startServer, so code running during startup can already reach this
		// context through getSingleInstance.
		singleInstance = serverContext;
		serverContext.startServer();
		
		return serverContext;
	}

	public static ServerContext getSingleInstance() {
		
		return singleInstance;
	}

	private ServerContext(File repositoryDir) {
		
		this.repositoryDir = repositoryDir.getAbsoluteFile();
		this.tmpDir = new File(this.repositoryDir, "tmp");
		this.tmpDir.mkdirs();
		this.serverProperties = new ServerProperties(this);
		this.serverConfig = new Config(new File(this.repositoryDir, Environment.CORE_CONFIG_FILE).getPath(), "Core Konfiguration");
		this.serverConfig.setSynchronous(true);
	}

	private void startServer() {
		
		// Attached before anything else, so every log line written during startup also reaches
		// this appender.
		centralServerLogAppender = new CentralServerLogAppender(this);
		centralServerLogAppender.setLayout(new JSONLayout());
		Logger.getRootLogger().addAppender(centralServerLogAppender);
		
		logger.info("Server " + VERSION + " startet auf " + repositoryDir);
		
		// Reads the previous shutdown reason, then clears it so it is reported for only one start.
		lastShutdownReason = serverProperties.getProperty(Environment.SERVER_SHUTDOWN_REASON);
		serverProperties.setProperty(Environment.SERVER_SHUTDOWN_REASON, null);
		serverProperties.setProperty(Environment.SERVER_START_TIME, "" + System.currentTimeMillis());
		serverProperties.setProperty(Environment.SERVER_EXECUTION_FLAG, "" + Environment.SERVER_EXECUTION_FLAG$BOOT);
		
		// The creation order here fixes the order of init and start and the reverse order of
		// shutdown.
		cronEngine = addEngine(new CronEngine());
		licenseEngine = addEngine(new LicenseEngine(this));
		
		// If the spooler engine cannot be created, it is logged and left null, and
		// getSpoolerEngine returns null.
		try {
			
			spoolerEngine = addEngine(new SpoolerEngineImpl(getCronEngine(), serverProperties.getSpoolPath().toPath().resolve("spooler")));
			
		} catch(EngineException e) {
			
			logger.error("SpoolerEngine konnte nicht erzeugt werden", e);
		}
		
		httpServerEngine = addEngine(new HttpServerEngine(this));
		centralServerEngine = addEngine(new DefaultCentralServerEngine(this));
		statusEngine = addEngine(new StatusEngineImpl(this));
		
		try {
			
			dmsEngine = addEngine(new DMSEngine(this));
			
		} catch(EngineException e) {
			
			logger.error("DMS-Engine konnte nicht erzeugt werden", e);
		}
		
		mailEngine = addEngine(new DefaultMailEngine(this));
		databaseEngine = addEngine(new DefaultDatabaseEngine(this));
		statusEngine.addStatusAppender(new CoreAppender(this));
		// These two services are not engines, so the init, start and shutdown loops never touch
		// them.
		fileTransferService = new FileTransferService(this);
		keyManagementService = new KeyManagementService(new File(repositoryDir, "keystore.p12"));
		
		// Every engine is initialized before any engine is started; a failing init is logged and
		// the loop goes on.
		for(ServerEngine engine : engines) {
			
			runStep(engine, "init", engine::initEngine);
		}
		
		// An engine not in state INITIALIZED, for example because init threw, is skipped for start
		// and shutdown.
		for(ServerEngine engine : engines) {
			
			if(engine.getEngineState() == EngineState.INITIALIZED) {
				
				initializedEngines.add(engine);
				
			} else {
				
				logger.error("Engine " + engine.getEngineName() + " wurde nicht initialisiert (" + engine.getEngineState() + ") und wird nicht gestartet");
			}
		}
		
		for(ServerEngine engine : initializedEngines) {
			
			runStep(engine, "start", engine::startEngine);
		}
		
		// A separate pass, so every initialized engine has run startEngine before any
		// startEngineDelayed runs.
		for(ServerEngine engine : initializedEngines) {
			
			runStep(engine, "delayed start", engine::startEngineDelayed);
		}
		
		for(ServerEngine engine : engines) {
			
			logger.info("Engine " + engine.getEngineName() + ": " + engine.getEngineState());
		}
		
		// Services start only after all engines have gone through start and delayed start.
		startServices();
		
		serverProperties.setProperty(Environment.SERVER_EXECUTION_FLAG, "" + Environment.SERVER_EXECUTION_FLAG$RUNNING);
		
		for(ServerContextListener listener : serverContextListeners) {
			
			listener.serverStarted();
		}
	}

	/**
	 * The services of the server, one line each.
	 */
	private List<AbstractDynamicService> createServices() {
		
		// The list order is the start order, and shutdownServices stops the services in the
		// reverse order.
		return List.of(
				new CatchService(),
				new FormondoService(),
				new PSAService(),
				new FordService(),
				new FmadeService(),
				new ToyotaService(),
				new HyundaiService()
		);
	}

	/**
	 * Creates the services, injects their contexts and starts them; a service that fails to start
	 * is logged and left out.
	 */
	private void startServices() {
		
		for(AbstractDynamicService service : createServices()) {
			
			// The object is created only for its constructor, which per the method comment injects
			// the context into the service; it is not kept here.
			new ServiceContext(this, service);
			
			try {
				
				service.start();
				// Added only after start succeeds, so a failed service can be neither reached nor
				// shut down later.
				services.add(service);
				logger.info("Service " + service.getServiceId() + " " + service.getName() + " gestartet");
				
			} catch(Exception e) {
				
				logger.error("Service " + service.getServiceId() + " " + service.getName() + " konnte nicht gestartet werden", e);
			}
		}
	}

	/**
	 * Stops the running services in reverse order of their start.
	 */
	private void shutdownServices() {
		
		// Reverses a copy so that removing services during the loop does not disturb the
		// iteration.
		List<AbstractDynamicService> reversed = new ArrayList<>(services);
		Collections.reverse(reversed);
		
		for(AbstractDynamicService service : reversed) {
			
			try {
				
				service.shutdown();
				
			} catch(RuntimeException e) {
				
				logger.error("Service " + service.getServiceId() + " konnte nicht beendet werden", e);
			}
			
			// Removed even when its shutdown threw, so a failed service is not stopped twice.
			services.remove(service);
		}
	}

	/**
	 * Lets method references to engine methods that throw checked exceptions run through runStep.
	 */
	private interface EngineStep {
		
		void run() throws Exception;
	}

	/**
	 * Catches and logs any exception, so one failing engine does not keep the others from their
	 * step.
	 */
	private void runStep(ServerEngine engine, String step, EngineStep engineStep) {
		
		try {
			
			engineStep.run();
			
		} catch(Exception e) {
			
			logger.error("Engine " + engine.getEngineName() + ": " + step + " fehlgeschlagen", e);
		}
	}

	/**
	 * Appends to engines and tells the listeners registered so far; listeners added later miss
	 * this event.
	 */
	private <E extends ServerEngine> E addEngine(E engine) {
		
		engines.add(engine);
		
		for(ServerContextListener listener : serverContextListeners) {
			
			listener.engineCreated(engine);
		}
		
		return engine;
	}

	/**
	 * Tells the listeners, then stops the engines in reverse order of their start.
	 */
	public synchronized void shutdown() {
		
		// Runs only once, whether called directly or by the shutdown hook.
		if(shutdown) {
			
			return;
		}
		
		shutdown = true;
		logger.info("Server wird beendet");
		
		for(ServerContextListener listener : serverContextListeners) {
			
			listener.serverShutdownInitiating();
		}
		
		// Services stop before the engines they may use.
		shutdownServices();
		
		// Engines whose init failed were never started and are not shut down.
		List<ServerEngine> reversed = new ArrayList<>(initializedEngines);
		Collections.reverse(reversed);
		
		for(ServerEngine engine : reversed) {
			
			runStep(engine, "shutdown", engine::shutdownEngine);
			logger.info("Engine " + engine.getEngineName() + " beendet: " + engine.getEngineState());
		}
		
		// A REBOOT flag set by reboot is kept so the server starter sees it; any other value
		// becomes SHUTDOWN.
		if(!("" + Environment.SERVER_EXECUTION_FLAG$REBOOT).equals(serverProperties.getProperty(Environment.SERVER_EXECUTION_FLAG))) {
			
			serverProperties.setProperty(Environment.SERVER_EXECUTION_FLAG, "" + Environment.SERVER_EXECUTION_FLAG$SHUTDOWN);
		}
		
		logger.info("Server beendet");
		
		// Removed last, so the shutdown log lines above still reach this appender.
		Logger.getRootLogger().removeAppender(centralServerLogAppender);
		centralServerLogAppender.close();
	}

	/**
	 * Stores the reason and ends the process with the reboot flag, so the server starter starts it again.
	 */
	public void reboot(String reason) {
		
		logger.warn("Neustart des Servers: " + reason);
		serverProperties.setProperty(Environment.SERVER_SHUTDOWN_REASON, reason);
		serverProperties.setProperty(Environment.SERVER_EXECUTION_FLAG, "" + Environment.SERVER_EXECUTION_FLAG$REBOOT);
		
		// System.exit runs on its own thread, so reboot returns to its caller. When the server was
		// started through main, System.exit runs the shutdown hook, whose shutdown keeps the
		// REBOOT flag.
		new Thread(() -> System.exit(Environment.SERVER_EXECUTION_FLAG$REBOOT), "ServerReboot").start();
	}

	/**
	 * Checks (isTest) or applies new values of the core configuration: every configuration listener
	 * first checks the old and new values; only when not a test and no listener reported an error are
	 * the listeners called to apply them and the values stored.
	 */
	public ConfigurationChangeEvent changeConfiguration(Map<String, String> newValues, boolean isTest) throws ConfigurationChangeException {
		
		ConfigurationChangeEvent event = new ConfigurationChangeEvent(serverConfig, newValues);
		
		// First pass: each listener checks the values and records its result in the event without
		// applying anything.
		for(ConfigurationListener listener : configListeners) {
			
			listener.configChange(event, true);
		}
		
		boolean error = event.getEntries().values().stream().anyMatch(e -> e.getResult() == ConfigurationChangeEntry.Result.Error);
		
		// A test, or any Error entry from the check pass, returns the check event and changes
		// nothing.
		if(isTest || error) {
			
			return event;
		}
		
		// A fresh event, so the results of the check pass do not carry over into the apply pass.
		event = new ConfigurationChangeEvent(serverConfig, newValues);
		
		for(ConfigurationListener listener : configListeners) {
			
			listener.configChange(event, false);
		}
		
		// The values are stored only if the apply pass reported no Error, even though listeners
		// may already have applied them.
		if(event.getEntries().values().stream().noneMatch(e -> e.getResult() == ConfigurationChangeEntry.Result.Error)) {
			
			newValues.forEach(serverConfig::setProperty);
		}
		
		return event;
	}

	/**
	 * Checks (isTest) or applies new values of the configuration of the running service serviceId,
	 * as changeConfiguration does for the core configuration. The service first checks the old and
	 * new values; when not a test and no entry ended in Error, the values are stored and the service
	 * applies them (it reads its configuration).
	 */
	public ConfigurationChangeEvent changeConfiguration(String serviceId, Map<String, String> newValues, boolean isTest) throws ConfigurationChangeException {
		
		// An unknown or non-running serviceId throws an unchecked IllegalArgumentException, not
		// ConfigurationChangeException.
		AbstractDynamicService service = services.stream().filter(s -> s.getServiceId().equals(serviceId)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Kein laufender Service " + serviceId));
		ConfigurationChangeEvent event = new ConfigurationChangeEvent(service.getConfiguration(), newValues);
		
		service.configChange(event, true);
		
		boolean error = event.getEntries().values().stream().anyMatch(e -> e.getResult() == ConfigurationChangeEntry.Result.Error);
		
		if(isTest || error) {
			
			return event;
		}
		
		event = new ConfigurationChangeEvent(service.getConfiguration(), newValues);
		// Unlike the core configuration, the values are stored before the apply call, because the
		// service reads its configuration when applying.
		newValues.forEach(service.getConfiguration()::setProperty);
		service.configChange(event, false);
		
		return event;
	}

	public void addConfigListener(ConfigurationListener listener) {
		
		configListeners.add(listener);
	}

	public void addServerContextListener(ServerContextListener listener) {
		
		serverContextListeners.add(listener);
	}

	public File getRepositoryDir() {
		
		return repositoryDir;
	}

	public Path getRepositoryPath() {
		
		return repositoryDir.toPath();
	}

	/**
	 * The installation directory: the working directory of the process.
	 */
	public File getBaseDir() {
		
		return new File(System.getProperty("user.dir")).getAbsoluteFile();
	}

	public File getTmpDir() {
		
		return tmpDir;
	}

	public ServerProperties getServerProperties() {
		
		return serverProperties;
	}

	public Config getServerConfig() {
		
		return serverConfig;
	}

	public ServerStarter getServerStarter() {
		
		return serverStarter;
	}

	public ServiceEndpointType getServiceEndpointType() {
		
		try {
			
			// The property is upper-cased before lookup, so lower-case names match too; an unknown
			// name gives LIVE.
			return ServiceEndpointType.valueOf(serverProperties.getProperty(Environment.SERVICE_ENDPOINT).toUpperCase());
			
		} catch(IllegalArgumentException e) {
			
			return ServiceEndpointType.LIVE;
		}
	}

	public String getLastShutdownReason() {
		
		return lastShutdownReason;
	}

	public CronEngine getCronEngine() {
		
		return cronEngine;
	}

	public LicenseEngine getLicenseEngine() {
		
		return licenseEngine;
	}

	/**
	 * Null if the spooler engine could not be created at startup.
	 */
	public ServerSpoolerEngine getSpoolerEngine() {
		
		return spoolerEngine;
	}

	public HttpServerEngine getHttpServerEngine() {
		
		return httpServerEngine;
	}

	public CentralServerEngine getCentralServerEngine() {
		
		return centralServerEngine;
	}

	public ServerStatusEngine getStatusEngine() {
		
		return statusEngine;
	}

	public GenericMessageReceiverContext getGenericMessageReceiverContext() {
		
		return genericMessageReceiverContext;
	}

	public MailEngine getMailEngine() {
		
		return mailEngine;
	}

	public FileTransferService getFileTransferService() {
		
		return fileTransferService;
	}

	public KeyManagementService getKeyManagementService() {
		
		return keyManagementService;
	}

	public SystemInformation getSystemInformation() {
		
		return systemInformation;
	}

	public DatabaseEngine getDatabaseEngine() {
		
		return databaseEngine;
	}

	public DMSEngine getDmsEngine() {
		
		return dmsEngine;
	}

	public CobolEngine getCobolEngine() {
		
		// Null-safe because the DMS engine is null when its creation failed at startup.
		return dmsEngine != null ? dmsEngine.getCobolEngine() : null;
	}

	public ClientEngine getClientEngine() {
		
		return clientEngine;
	}

	public PluginEngine getPluginEngine() {
		
		return pluginEngine;
	}

	/**
	 * The running service of the class, or null.
	 */
	public <T extends AbstractDynamicService> T getService(Class<T> serviceClass) {
		
		// The first match in start order; a subclass of serviceClass also matches.
		return services.stream().filter(serviceClass::isInstance).map(serviceClass::cast).findFirst().orElse(null);
	}
}
