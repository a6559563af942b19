/*
 * Service endpoint interface for the warranty-claim transport, with a single SOAP operation.
 * XmlSeeAlso names both this package's ObjectFactory and the repair-order ObjectFactory, so
 * RepairOrder, GetClaimStatus and the claim answers can all appear as Content elements and be
 * bound to their classes.
 */
package _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * STAR transport port (update): one ProcessMessage carries the BODs of its payload.
 */
@WebService(targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport", name = "StarTransportPortType")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ObjectFactory.class, _generated.service.manufacturer.ford.ows.pro.ford.warrantyclaim.extended.repairorder.v1_0.ObjectFactory.class})
public interface StarTransportPortType {

	// In bare style the ProcessMessage and ProcessMessageResponse objects are themselves the SOAP
	// body elements, sent with the SOAPAction given here.
	@WebMethod(operationName = "ProcessMessage", action = "http://www.starstandards.org/webservices/2005/10/transport/operations/ProcessMessage")
	@WebResult(name = "ProcessMessageResponse", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport", partName = "parameters")
	public ProcessMessageResponse processMessage(
			@WebParam(name = "ProcessMessage", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport", partName = "parameters") ProcessMessage parameters);
}
