/*
 * CXF out interceptor that runs in the post-protocol phase after either WSS4J out interceptor. It
 * scans the direct children of the SOAP header for encrypted header elements and rewrites their
 * mustUnderstand attribute into the envelope's namespace and prefix. A message without SAAJ
 * content or without a header passes through unchanged, and a SOAPException is rethrown as a CXF
 * Fault.
 */
package de.pridanex.core.service.manufacturer.ford.fhdsales;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.apache.cxf.binding.soap.SoapMessage;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Out interceptor after WS-Security: FHDSales (WCF) reads the mustUnderstand attribute of an
 * encrypted header (wsse11:EncryptedHeader) only in the SOAP envelope's namespace, so one in any
 * other namespace is moved there.
 */
public class EncryptedHeaderMustUnderstandFix extends AbstractPhaseInterceptor<SoapMessage> {

	private static final String WSSE11 = "http://docs.oasis-open.org/wss/oasis-wss-wssecurity-secext-1.1.xsd";

	public EncryptedHeaderMustUnderstandFix() {
		super(Phase.POST_PROTOCOL);
		// Ordering after both the policy-based and the plain WSS4J internal interceptors, named by
		// class, means the header is examined only once encryption has produced the
		// EncryptedHeader elements.
		addAfter("org.apache.cxf.ws.security.wss4j.PolicyBasedWSS4JOutInterceptor$PolicyBasedWSS4JOutInterceptorInternal");
		addAfter("org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor$WSS4JOutInterceptorInternal");
	}

	@Override
	public void handleMessage(SoapMessage message) throws Fault {
		SOAPMessage soapMessage = message.getContent(SOAPMessage.class);
		if (soapMessage == null) {
			return;
		}
		try {
			SOAPHeader header = soapMessage.getSOAPHeader();
			if (header == null) {
				return;
			}
			String envelopeNamespace = header.getNamespaceURI();
			for (Node node = header.getFirstChild(); node != null; node = node.getNextSibling()) {
				// Only direct children of the header are checked, so encrypted headers nested
				// deeper are not visited.
				if (node instanceof Element && WSSE11.equals(node.getNamespaceURI()) && "EncryptedHeader".equals(node.getLocalName())) {
					fix((Element) node, envelopeNamespace, header.getPrefix());
				}
			}
		}
		catch (SOAPException e) {
			throw new Fault(e);
		}
	}

	private static void fix(Element encryptedHeader, String envelopeNamespace, String envelopePrefix) {
		NamedNodeMap attributes = encryptedHeader.getAttributes();
		// The attribute map is live, so the loop walks it from the end and a removal does not
		// shift attributes still to be visited.
		for (int i = attributes.getLength() - 1; i >= 0; i--) {
			Attr attribute = (Attr) attributes.item(i);
			if ("mustUnderstand".equals(attribute.getLocalName()) && !envelopeNamespace.equals(attribute.getNamespaceURI())) {
				encryptedHeader.removeAttributeNode(attribute);
				// The value is copied as is. For example, mustUnderstand="1" in the wsse11
				// namespace becomes soap:mustUnderstand="1" when the header uses the prefix soap.
				encryptedHeader.setAttributeNS(envelopeNamespace, envelopePrefix + ":mustUnderstand", attribute.getValue());
			}
		}
	}
}
