/*
 * Checked exception a spooler processor throws for an entry it could not handle; warnWithoutStack
 * asks for a short warning instead of a full error.
 */
package de.pridanex.api.spool;

public class ProcessingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The spooler logs the failure as a warning without stack trace (expected, temporary problems).
	 */
	private final boolean warnWithoutStack;

	public ProcessingException(String message) {
		
		this(message, null, false);
	}

	/**
	 * Cause-only form: the message comes from the cause's toString, and the flag is false.
	 */
	public ProcessingException(Throwable cause) {
		
		super(cause);
		this.warnWithoutStack = false;
	}

	public ProcessingException(String message, Throwable cause) {
		
		this(message, cause, false);
	}

	public ProcessingException(String message, Throwable cause, boolean warnWithoutStack) {
		
		super(message, cause);
		this.warnWithoutStack = warnWithoutStack;
	}

	public boolean isWarnWithoutStack() {
		
		return warnWithoutStack;
	}
}
