package _generated.service.manufacturer.ford.fsa.com.ford.etis.services.fsa._1_0;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;

/**
 * Client of Ford's former FSA web service; its WSDL (and so its address) is not part of the program.
 */
@WebServiceClient(name = "FSAService", targetNamespace = FSAService_Service.NAMESPACE)
public class FSAService_Service extends Service {

	public static final String NAMESPACE = "http://com.ford.etis.services.fsa/1.0";
	public static final QName SERVICE = new QName(NAMESPACE, "FSAService");
	public static final QName FSAServicePort = new QName(NAMESPACE, "FSAServicePort");

	public FSAService_Service() {
		super(null, SERVICE);
	}

	@WebEndpoint(name = "FSAServicePort")
	public FSAService getFSAServicePort() {
		return super.getPort(FSAServicePort, FSAService.class);
	}
}
