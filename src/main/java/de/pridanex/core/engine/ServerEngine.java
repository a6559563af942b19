/*
 * Life-cycle contract of a server engine: init, start, delayed start and shutdown, plus its name,
 * description and current state.
 */
package de.pridanex.core.engine;

public interface ServerEngine {

	String getEngineName();

	String getEngineDescription();

	void initEngine() throws EngineException, StateException;

	void startEngine() throws EngineException, StateException;

	void startEngineDelayed() throws EngineException, StateException;

	void shutdownEngine() throws StateException;

	EngineState getEngineState();

	boolean isRunning();
}
