/*
 * Reports a contract as active exactly when the licence client's checkContract accepts this host's
 * unique ID. Starting the engine only sets its state to STARTED and runs no check.
 */
package de.pridanex.core.license;

import org.apache.log4j.Logger;

import de.kfz3000plus.shared.license.LicenseException;
import de.kfz3000plus.shared.license.LicenseServerClient;
import de.pridanex.core.ServerContext;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.statics.Environment;

/**
 * Asks the licence server whether this installation's service contract is active.
 */
public class LicenseEngine extends AbstractServerEngine {

	private static final Logger logger = Logger.getLogger(LicenseEngine.class);

	private final ServerContext serverContext;
	private final LicenseServerClient licenseServerClient = new LicenseServerClient();

	public LicenseEngine(ServerContext serverContext) {
		
		this.serverContext = serverContext;
	}

	@Override
	public String getEngineName() {
		
		return "LicenseEngine";
	}

	@Override
	public String getEngineDescription() {
		
		return "Lizenz- und Vertragsprüfung";
	}

	@Override
	public void startEngine() {
		
		setEngineState(EngineState.STARTED);
	}

	public boolean isContractActive() {
		
		try {
			
			// The ID is read from the server properties on every call and nothing is cached, so
			// each call asks again.
			licenseServerClient.checkContract(serverContext.getServerProperties().getProperty(Environment.HOST_UNIQUE_ID));
			
			return true;
			
		} catch(LicenseException e) {
			
			// Only LicenseException maps to false and is logged at debug level; any other
			// exception from the client reaches the caller.
			logger.debug("Kein aktiver Vertrag: " + e.getMessage());
			
			return false;
		}
	}
}
