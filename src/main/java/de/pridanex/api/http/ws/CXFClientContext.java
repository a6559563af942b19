/*
 * Registers five interceptors on a CXF client in the constructor and passes everything they see to
 * one replaceable WSLoggingHandler as WSLoggingEvents. Outgoing and incoming messages from the
 * logging interceptor forks become RAW events. The same messages in clear text from
 * CleartextLogger at POST_PROTOCOL become DECRYPTED events. A received fault becomes an IN event
 * that carries an exception. Until a handler is set, events are dropped.
 */
package de.pridanex.api.http.ws;

import de.pridanex.core.service.manufacturer.ford.fordstar.CleartextLogger;
import de.pridanex.core.utils.cxf_fork.LoggingInInterceptorFork;
import de.pridanex.core.utils.cxf_fork.LoggingOutInterceptorFork;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.headers.Header;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.log4j.Logger;

/**
 * Hands the messages of a CXF client to its logging handler: each request and answer as sent or
 * received (RAW) and in clear text (DECRYPTED), a received fault as exception. The interceptors are
 * installed once; setWSLoggingHandler replaces the handler.
 */
public class CXFClientContext {

	private static Logger logger = Logger.getLogger(CXFClientContext.class);

	/**
	 * Volatile because CXF runs the interceptors on the threads that exchange messages, which may
	 * differ from the thread that calls setWSLoggingHandler.
	 */
	private volatile WSLoggingHandler handler;

	public CXFClientContext(Client client) {
		client.getOutInterceptors().add(new LoggingOutInterceptorFork() {
			@Override
			protected void log(java.util.logging.Logger julLogger, String message) {
				fire(new WSLoggingEvent(WSLoggingEvent.LogPhase.RAW, WSLoggingEvent.Chain.OUT, message, null));
			}
		});
		client.getInInterceptors().add(new LoggingInInterceptorFork() {
			@Override
			protected void log(java.util.logging.Logger julLogger, String message) {
				fire(new WSLoggingEvent(WSLoggingEvent.LogPhase.RAW, WSLoggingEvent.Chain.IN, message, null));
			}
		});
		client.getOutInterceptors().add(new CleartextLogger(Phase.POST_PROTOCOL, Header.Direction.DIRECTION_OUT, logger) {
			@Override
			protected void log(String text) {
				fire(new WSLoggingEvent(WSLoggingEvent.LogPhase.DECRYPTED, WSLoggingEvent.Chain.OUT, text, null));
			}
		});
		client.getInInterceptors().add(new CleartextLogger(Phase.POST_PROTOCOL, Header.Direction.DIRECTION_IN, logger) {
			@Override
			protected void log(String text) {
				fire(new WSLoggingEvent(WSLoggingEvent.LogPhase.DECRYPTED, WSLoggingEvent.Chain.IN, text, null));
			}
		});
		// If the fault message has no Exception content, an event is still sent, with empty log
		// text and a Fault wrapping an IllegalStateException whose message is the response code.
		// So every fault event has isException true.
		client.getInFaultInterceptors().add(new AbstractPhaseInterceptor<SoapMessage>(Phase.POST_PROTOCOL) {
			@Override
			public void handleMessage(SoapMessage message) throws Fault {
				Exception exception = message.getContent(Exception.class);
				fire(new WSLoggingEvent(WSLoggingEvent.LogPhase.DECRYPTED, WSLoggingEvent.Chain.IN, exception == null ? "" : String.valueOf(exception.getMessage()),
						exception == null ? new Fault(new IllegalStateException(String.valueOf(message.get(Message.RESPONSE_CODE)))) : exception));
			}
		});
	}

	public void setWSLoggingHandler(WSLoggingHandler handler) {
		this.handler = handler;
	}

	private void fire(WSLoggingEvent event) {
		// Reads the field once, so a concurrent setWSLoggingHandler(null) cannot land between the
		// null check and the call.
		WSLoggingHandler handler = this.handler;
		if (handler != null) {
			handler.handle(event);
		}
	}
}
