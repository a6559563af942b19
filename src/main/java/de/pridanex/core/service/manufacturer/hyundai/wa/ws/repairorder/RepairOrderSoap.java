/*
 * Declares the two operations of the repairorder port for JAX-WS: RepairOrderGet, which reads
 * orders, and RepairOrderCreateChange, which creates or changes one. With the bare parameter
 * style, each method takes the request root element as the whole SOAP body and returns the
 * response root element. @XmlSeeAlso pulls ObjectFactory into the JAXB context, so the
 * DisplayOrder declarations are known when messages are bound.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Port type RepairOrderSoap of the Hyundai Workshop Automation web service (document/literal).
 */
@WebService(name = "RepairOrderSoap", targetNamespace = "urn:hyundai:workshopautomation:repairorder")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ ObjectFactory.class })
public interface RepairOrderSoap {

	// The action string becomes the SOAPAction of the call. The operation name, action and both
	// element names must match what the service expects.
	@WebMethod(operationName = "RepairOrderGet", action = "urn:hyundai:workshopautomation:repairorder/RepairOrderGet")
	@WebResult(name = "RepairOrderGetResponse", targetNamespace = "urn:hyundai:workshopautomation:repairorder", partName = "parameters")
	RepairOrderGetResponse repairOrderGet(@WebParam(name = "RepairOrderGetRequest", targetNamespace = "urn:hyundai:workshopautomation:repairorder", partName = "parameters") RepairOrderGetRequest request);

	// Same pattern as above, with the create-or-change request and response root elements.
	@WebMethod(operationName = "RepairOrderCreateChange", action = "urn:hyundai:workshopautomation:repairorder/RepairOrderCreateChange")
	@WebResult(name = "RepairOrderCreateChangeResponse", targetNamespace = "urn:hyundai:workshopautomation:repairorder", partName = "parameters")
	RepairOrderCreateChangeResponse repairOrderCreateChange(@WebParam(name = "RepairOrderCreateChangeRequest", targetNamespace = "urn:hyundai:workshopautomation:repairorder", partName = "parameters") RepairOrderCreateChangeRequest request);
}
