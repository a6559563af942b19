package de.pridanex.core.service.manufacturer.ford.fordstar;

import java.io.StringWriter;

import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.binding.soap.saaj.SAAJOutInterceptor;
import org.apache.cxf.headers.Header;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.MessageUtils;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.apache.log4j.Logger;

/**
 * Logs the clear text of a SOAP message held as SAAJ message (as WS-Security works on it): an incoming
 * one after decryption at its phase, an outgoing one once its body is written, before it is signed and
 * encrypted.
 */
public class CleartextLogger extends AbstractPhaseInterceptor<SoapMessage> {

	private final Header.Direction direction;
	private final Logger logger;

	public CleartextLogger(String phase, Header.Direction direction, Logger logger) {
		super(phase);
		this.direction = direction;
		this.logger = logger;
		addBefore("org.apache.cxf.ws.security.wss4j.PolicyBasedWSS4JOutInterceptor$PolicyBasedWSS4JOutInterceptorInternal");
		addBefore("org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor$WSS4JOutInterceptorInternal");
	}

	/**
	 * A logger for the in and the out chain: the direction is taken from each message.
	 */
	protected CleartextLogger(String phase, Logger logger) {
		this(phase, null, logger);
	}

	@Override
	public void handleMessage(SoapMessage message) throws Fault {
		// Mit WS-Security liegt die Nachricht hier schon als SAAJ-Nachricht vor, noch vor Signatur und Verschlüsselung
		boolean outbound = direction == Header.Direction.DIRECTION_OUT || direction == null && MessageUtils.isOutbound(message);
		if (outbound && message.getContent(SOAPMessage.class) == null) {
			message.getInterceptorChain().add(new AbstractPhaseInterceptor<SoapMessage>(Phase.PRE_PROTOCOL_ENDING) {
				{
					addAfter(SAAJOutInterceptor.SAAJOutEndingInterceptor.class.getName());
				}

				@Override
				public void handleMessage(SoapMessage message) throws Fault {
					logSOAPMessage(message);
				}
			});
		} else {
			logSOAPMessage(message);
		}
	}

	private void logSOAPMessage(SoapMessage message) {
		SOAPMessage soapMessage = message.getContent(SOAPMessage.class);
		if (soapMessage == null) {
			return;
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter text = new StringWriter();
			transformer.transform(new DOMSource(soapMessage.getSOAPPart()), new StreamResult(text));
			log(text.toString());
		} catch (TransformerException e) {
			logger.warn("Die SOAP-Nachricht konnte nicht protokolliert werden", e);
		}
	}

	/**
	 * Writes the clear text to the logger (level TRACE).
	 */
	protected void log(String text) {
		boolean outbound = direction == Header.Direction.DIRECTION_OUT
				|| direction == null && MessageUtils.isOutbound(PhaseInterceptorChain.getCurrentMessage());
		logger.trace((outbound ? "Anfrage" : "Antwort") + " im Klartext:\n" + text);
	}
}
