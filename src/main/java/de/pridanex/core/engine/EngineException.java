/*
 * Checked exception for a failed engine step; each constructor hands its message and cause to
 * Exception.
 */
package de.pridanex.core.engine;

public class EngineException extends Exception {

	private static final long serialVersionUID = 1L;

	public EngineException(String message) {
		
		super(message);
	}

	public EngineException(Throwable cause) {
		
		super(cause);
	}

	public EngineException(String message, Throwable cause) {
		
		super(message, cause);
	}
}
