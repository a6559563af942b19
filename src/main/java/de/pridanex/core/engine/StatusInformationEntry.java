package de.pridanex.core.engine;

import java.util.Date;

/**
 * A message an engine keeps about its state, e.g. a failure during start.
 */
public class StatusInformationEntry {

	private final Date date = new Date();
	private final String message;
	private final Throwable cause;

	public StatusInformationEntry(String message, Throwable cause) {
		
		this.message = message;
		this.cause = cause;
	}

	@Override
	public String toString() {
		
		return date + ": " + message + (cause == null ? "" : " (" + cause + ")");
	}
}
