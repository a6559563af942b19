package de.pridanex.core.service.manufacturer.ford.fsa;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.headers.Header;
import org.apache.cxf.phase.Phase;
import org.apache.log4j.Logger;

import de.pridanex.core.service.manufacturer.ford.fordstar.CleartextLogger;

/**
 * A web-service client that keeps the clear text of its last request and answer.
 */
public abstract class AbstractWSClient {

	private String lastOutputLog;
	private String lastInputLog;

	/**
	 * Keeps the clear text of the client's messages from now on.
	 */
	protected void enableLog(Client client) {
		Logger logger = Logger.getLogger(getClass());
		client.getOutInterceptors().add(new CleartextLogger(Phase.POST_PROTOCOL, Header.Direction.DIRECTION_OUT, logger) {
			@Override
			protected void log(String text) {
				lastOutputLog = text;
			}
		});
		client.getInInterceptors().add(new CleartextLogger(Phase.POST_PROTOCOL, Header.Direction.DIRECTION_IN, logger) {
			@Override
			protected void log(String text) {
				lastInputLog = text;
			}
		});
	}

	/**
	 * The last request in clear text, null when none was logged.
	 */
	protected String getLastOutputLog() {
		return lastOutputLog;
	}

	/**
	 * The last answer in clear text, null when none was logged.
	 */
	protected String getLastInputLog() {
		return lastInputLog;
	}
}
