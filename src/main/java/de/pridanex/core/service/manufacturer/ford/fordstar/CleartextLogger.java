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
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.message.MessageUtils;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.log4j.Logger;

/**
 * CXF interceptor for the in and the out chain that logs a SOAP message in clear text: outgoing
 * before WS-Security signs and encrypts it, incoming after WS-Security has decrypted it.
 */
public class CleartextLogger extends AbstractPhaseInterceptor<SoapMessage> {

	private static Logger logger = Logger.getLogger(CleartextLogger.class);

	public CleartextLogger() {
		super(Phase.POST_PROTOCOL);
		addBefore("org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor$WSS4JOutInterceptorInternal");
		addBefore("org.apache.cxf.ws.security.wss4j.PolicyBasedWSS4JOutInterceptor$PolicyBasedWSS4JOutInterceptorInternal");
	}

	@Override
	public void handleMessage(SoapMessage message) throws Fault {
		SOAPMessage soapMessage = message.getContent(SOAPMessage.class);
		if (soapMessage == null) {
			return;
		}
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			StringWriter text = new StringWriter();
			transformer.transform(new DOMSource(soapMessage.getSOAPPart()), new StreamResult(text));
			log(text.toString(), MessageUtils.isOutbound(message));
		}
		catch (TransformerException e) {
			logger.warn("Die SOAP-Nachricht konnte nicht protokolliert werden", e);
		}
	}

	/**
	 * Hands over the clear text of one message.
	 */
	protected void log(String message, boolean outbound) {
		logger.debug((outbound ? "Ausgehend" : "Eingehend") + " (Klartext):\n" + message);
	}
}
