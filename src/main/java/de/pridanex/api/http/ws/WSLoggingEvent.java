package de.pridanex.api.http.ws;

/**
 * A SOAP message that passed a web service of the HTTP server engine: its chain (IN for a request,
 * OUT for a response, OUT_FAULT for a fault) and its text.
 */
public class WSLoggingEvent {

	public enum Chain {
		IN, OUT, OUT_FAULT
	}

	private final Chain chain;
	private final String log;

	public WSLoggingEvent(Chain chain, String log) {
		
		this.chain = chain;
		this.log = log;
	}

	public Chain getChain() {
		
		return chain;
	}

	public String getLog() {
		
		return log;
	}
}
