package de.pridanex.api.http.ws;

/**
 * One SOAP message of a web-service client: as sent or received (RAW) or in clear text before
 * encryption or after decryption (DECRYPTED), or a failed exchange.
 */
public class WSLoggingEvent {

	public enum LogPhase {
		RAW, DECRYPTED
	}

	public enum Chain {
		IN, OUT, OUT_FAULT
	}

	private final LogPhase logPhase;
	private final Chain chain;
	private final String log;
	private final Exception exception;

	public WSLoggingEvent(LogPhase logPhase, Chain chain, String log, Exception exception) {
		this.logPhase = logPhase;
		this.chain = chain;
		this.log = log;
		this.exception = exception;
	}

	public LogPhase getLogPhase() {
		return logPhase;
	}

	public Chain getChain() {
		return chain;
	}

	public String getLog() {
		return log;
	}

	public boolean isException() {
		return exception != null;
	}

	public Exception getException() {
		return exception;
	}
}
