/*
 * JAX-WS client for the warranty-claim endpoint, set up without a WSDL. The constructor adds a
 * SOAP 1.1 over HTTP port at ADDRESS, and getStarTransportPort returns a dynamic proxy of this
 * package's StarTransportPortType bound to that port.
 */
package _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.soap.SOAPBinding;

/**
 * Fordstar OWS service (STAR transport); the port addresses ADDRESS unless the request context
 * names another.
 */
@WebServiceClient(name = "StarTransport", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport")
public class StarTransport extends Service {

	public final static QName SERVICE = new QName("http://www.starstandards.org/webservices/2005/10/transport", "StarTransport");
	public final static QName StarTransportPort = new QName("http://www.starstandards.org/webservices/2005/10/transport", "StarTransportPort");
	public final static String ADDRESS = "https://fordstar.ford.com/ows/services/WarrantyClaim";

	public StarTransport() {
		// Without a WSDL location the service knows no ports, so addPort has to run before getPort
		// can resolve StarTransportPort.
		super(null, SERVICE);
		addPort(StarTransportPort, SOAPBinding.SOAP11HTTP_BINDING, ADDRESS);
	}

	@WebEndpoint(name = "StarTransportPort")
	public StarTransportPortType getStarTransportPort() {
		return super.getPort(StarTransportPort, StarTransportPortType.class);
	}
}
