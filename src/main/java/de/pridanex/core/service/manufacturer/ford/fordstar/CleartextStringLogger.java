package de.pridanex.core.service.manufacturer.ford.fordstar;

/**
 * Keeps the clear text of the last SOAP message that passed.
 */
public class CleartextStringLogger extends CleartextLogger {

	private volatile String lastLog;

	@Override
	protected void log(String message, boolean outbound) {
		lastLog = message;
	}

	public String getLastLog() {
		return lastLog;
	}
}
