package de.pridanex.core.service.manufacturer.hyundai.wa;

/**
 * A request of the Workshop Automation could not be processed.
 */
public class WAException extends Exception {

	private static final long serialVersionUID = 1L;

	public WAException(String message) {
		
		super(message);
	}
}
