package de.pridanex.core.service.manufacturer.ford.fhdsales;

import de.pridanex.core.service.manufacturer.ford.fordstar.CleartextLogger;

import org.apache.cxf.headers.Header;
import org.apache.cxf.phase.Phase;
import org.apache.log4j.Logger;

/**
 * Logs the FHDSales request in clear text before it is signed and encrypted.
 */
public class PreEncryptionOutputLogger extends CleartextLogger {

	public PreEncryptionOutputLogger() {
		super(Phase.POST_PROTOCOL, Header.Direction.DIRECTION_OUT, Logger.getLogger("org.apache.cxf.services.ServiceCustomer"));
	}
}
