/*
 * Holds an engine's life-cycle state in a volatile field that starts at CREATED and is visible
 * across threads. Subclasses move it with setEngineState, and the query methods compare against
 * it. The default initEngine and shutdownEngine jump straight to INITIALIZED and STOPPED,
 * startEngineDelayed does nothing, and status entries are only logged as warnings.
 */
package de.pridanex.core.engine;

import org.apache.log4j.Logger;

import de.kfz3000plus.shared.config.ServerConfigurationParameter;

public abstract class AbstractServerEngine implements ServerEngine, ServerConfigurationParameter {

	private volatile EngineState engineState = EngineState.CREATED;

	@Override
	public void initEngine() throws EngineException, StateException {
		
		setEngineState(EngineState.INITIALIZED);
	}

	@Override
	public void startEngineDelayed() throws EngineException, StateException {
	}

	@Override
	public void shutdownEngine() throws StateException {
		
		setEngineState(EngineState.STOPPED);
	}

	@Override
	public EngineState getEngineState() {
		
		return engineState;
	}

	protected void setEngineState(EngineState engineState) {
		
		this.engineState = engineState;
	}

	@Override
	public boolean isRunning() {
		
		return engineState == EngineState.STARTED;
	}

	public boolean isStopping() {
		
		return engineState == EngineState.STOPPING;
	}

	public boolean isInitialized() {
		
		return engineState == EngineState.INITIALIZED;
	}

	/**
	 * Uses enum declaration order: in STARTED, a check for INITIALIZED passes, and STOPPED passes
	 * every check; FAILED passes none except FAILED.
	 */
	public boolean isMinimalEngineState(EngineState state) {
		
		return engineState.compareTo(state) >= 0;
	}

	public void ensureMinimalEngineState(EngineState state) throws EngineException {
		
		if(!isMinimalEngineState(state)) {
			
			throw new EngineException(getEngineName() + " ist im Zustand " + engineState + ", benötigt " + state);
		}
	}

	public void addStatusInformationEntry(StatusInformationEntry entry) {
		
		Logger.getLogger(getClass()).warn(getEngineName() + ": " + entry);
	}
}
