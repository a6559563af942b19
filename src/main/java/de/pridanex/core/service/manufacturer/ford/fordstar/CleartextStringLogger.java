package de.pridanex.core.service.manufacturer.ford.fordstar;

import org.apache.cxf.phase.Phase;
import org.apache.log4j.Logger;

/**
 * Logs the clear text of each SOAP message that passes (in or out chain).
 */
public class CleartextStringLogger extends CleartextLogger {

	public CleartextStringLogger() {
		super(Phase.POST_PROTOCOL, Logger.getLogger(CleartextStringLogger.class));
	}
}
