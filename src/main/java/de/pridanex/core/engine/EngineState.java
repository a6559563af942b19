package de.pridanex.core.engine;

/**
 * Ordered life cycle of an engine; FAILED sorts below every reached state.
 */
public enum EngineState {
	FAILED, CREATED, INITIALIZING, INITIALIZED, STARTING, STARTED, STOPPING, STOPPED
}
