package de.pridanex.core.service;

import org.apache.log4j.Logger;

import de.kfz3000plus.shared.config.Configuration;
import de.kfz3000plus.shared.config.ServerConfigurationParameter;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.service.ServiceGlobals;
import de.pridanex.core.ServerContext;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.config.PersistenceConfiguration;

/**
 * A service of the server (an interface package such as a manufacturer's). The server creates it,
 * injects its server context, service context, configuration and settings, starts it after the
 * engines, hands it the changes of its configuration and stops it before the engines.
 */
public abstract class AbstractDynamicService implements ServerConfigurationParameter {

	private final String serviceId;
	private final String name;

	protected ServerContext serverContext;
	protected ServiceContext serviceContext;
	protected Configuration configuration;
	protected PersistenceConfiguration settings;

	public AbstractDynamicService(String serviceId, String name) {
		
		this.serviceId = serviceId;
		this.name = name;
	}

	void inject(ServerContext serverContext, ServiceContext serviceContext) {
		
		this.serverContext = serverContext;
		this.serviceContext = serviceContext;
		this.configuration = serviceContext.getConfiguration();
		this.settings = serviceContext.getSettings();
	}

	public abstract void start() throws ServiceException;

	public abstract void shutdown();

	/**
	 * Checks (isTest) or applies the changed values of the service's configuration; results go into
	 * the entries of the event.
	 */
	public abstract void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException;

	/**
	 * The interface holding the keys of the service's configuration.
	 */
	public abstract Class<? extends ServiceGlobals> getConfigurationParameterClass();

	public String getServiceId() {
		
		return serviceId;
	}

	public String getName() {
		
		return name;
	}

	public ServerContext getServerContext() {
		
		return serverContext;
	}

	public ServiceContext getServiceContext() {
		
		return serviceContext;
	}

	public Configuration getConfiguration() {
		
		return configuration;
	}

	public PersistenceConfiguration getSettings() {
		
		return settings;
	}

	/**
	 * The database file server of this service (trace files and the like).
	 */
	public DatabaseFileServer getServiceFileServer() {
		
		return serverContext.getDatabaseEngine().getFileServer(serviceId);
	}

	/**
	 * True when the logger of the service class logs at level DEBUG.
	 */
	public boolean isDebuggingEnabled() {
		
		return Logger.getLogger(getClass()).isDebugEnabled();
	}
}
