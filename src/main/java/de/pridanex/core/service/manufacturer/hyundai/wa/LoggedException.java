package de.pridanex.core.service.manufacturer.hyundai.wa;

import de.pridanex.api.cobol.CobolRuntimeException;

/**
 * A DMS error that was already logged with its context; its cause goes into the answer.
 */
public class LoggedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public LoggedException(CobolRuntimeException cause) {
		
		super(cause);
	}
}
