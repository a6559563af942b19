package de.pridanex.core.engine;

/**
 * An engine was asked for a step its state does not allow.
 */
public class StateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public StateException(String message) {
		
		super(message);
	}
}
