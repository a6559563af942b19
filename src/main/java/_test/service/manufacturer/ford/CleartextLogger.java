package _test.service.manufacturer.ford;

import org.apache.cxf.phase.Phase;
import org.apache.log4j.Logger;

/**
 * Test programs: prints each SOAP message in clear text to the console.
 */
public class CleartextLogger extends de.pridanex.core.service.manufacturer.ford.fordstar.CleartextLogger {

	public CleartextLogger() {
		super(Phase.POST_PROTOCOL, Logger.getLogger(CleartextLogger.class));
	}

	@Override
	protected void log(String text) {
		System.out.println(text);
	}
}
