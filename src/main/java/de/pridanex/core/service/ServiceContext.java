package de.pridanex.core.service;

import java.io.File;
import java.nio.file.Path;

import de.kfz3000plus.shared.config.Configuration;
import de.pridanex.core.ServerContext;
import de.pridanex.core.config.DatabasePersistenceConfiguration;
import de.pridanex.core.config.PersistenceConfiguration;

/**
 * What the server gives one service: its configuration (services/<id>/configuration.prop in the
 * repository), its settings (in the database), its work and temp directories.
 */
public class ServiceContext {

	private final ServerContext serverContext;
	private final Configuration configuration;
	private final PersistenceConfiguration settings;
	private final File workDirectory;
	private final File tempDirectory;

	/**
	 * Builds the context of the service and injects it, the server, the configuration and the
	 * settings into the service.
	 */
	public ServiceContext(ServerContext serverContext, AbstractDynamicService service) {
		
		this.serverContext = serverContext;
		this.configuration = new Configuration(new File(new File(serverContext.getServerProperties().getServicesPath(), service.getServiceId()), "configuration.prop").getPath(), service.getName());
		this.configuration.setSynchronous(true);
		this.settings = new DatabasePersistenceConfiguration(serverContext, service.getServiceId());
		this.workDirectory = new File(serverContext.getServerProperties().getWorkPath(), service.getServiceId());
		this.tempDirectory = new File(serverContext.getTmpDir(), service.getServiceId());
		service.inject(serverContext, this);
	}

	public ServerContext getServerContext() {
		
		return serverContext;
	}

	public Configuration getConfiguration() {
		
		return configuration;
	}

	public PersistenceConfiguration getSettings() {
		
		return settings;
	}

	public File getWorkDirectory() {
		
		workDirectory.mkdirs();
		
		return workDirectory;
	}

	public Path getWorkPath() {
		
		return getWorkDirectory().toPath();
	}

	public File getTempDirectory() {
		
		tempDirectory.mkdirs();
		
		return tempDirectory;
	}
}
