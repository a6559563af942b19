package de.pridanex.core.service.manufacturer.ford.fhdsales;

import de.pridanex.core.service.manufacturer.ford.fordstar.CleartextLogger;

import org.apache.cxf.headers.Header;
import org.apache.cxf.phase.Phase;
import org.apache.log4j.Logger;

/**
 * Logs the FHDSales answer in clear text after it is decrypted.
 */
public class PostDecryptionInputLogger extends CleartextLogger {

	public PostDecryptionInputLogger() {
		super(Phase.POST_PROTOCOL, Header.Direction.DIRECTION_IN, Logger.getLogger("org.apache.cxf.services.ServiceCustomer"));
	}
}
