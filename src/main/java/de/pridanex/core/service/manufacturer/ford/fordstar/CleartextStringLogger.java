package de.pridanex.core.service.manufacturer.ford.fordstar;

import org.apache.cxf.phase.Phase;
import org.apache.log4j.Logger;

/**
 * Keeps the clear text of the last SOAP message that passed (in or out chain).
 */
public class CleartextStringLogger extends CleartextLogger {

	private volatile String lastLog;

	public CleartextStringLogger() {
		super(Phase.POST_PROTOCOL, Logger.getLogger(CleartextStringLogger.class));
	}

	@Override
	protected void log(String text) {
		lastLog = text;
	}

	public String getLastLog() {
		return lastLog;
	}
}
