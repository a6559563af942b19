/*
 * Service endpoint interface with a single operation: OpCodeGet sends an OPCodeGetRequest and
 * returns an OPCodeGetResponse. A JAX-WS client proxy built for this interface marshals both
 * through the JAXB types that ObjectFactory registers.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Port type OPCodeSoap of the Hyundai Workshop Automation web service (document/literal).
 */
@WebService(name = "OPCodeSoap", targetNamespace = "urn:hyundai:workshopautomation:opcode")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ ObjectFactory.class })
public interface OPCodeSoap {

	// With BARE parameter style, the request and response root elements are the whole SOAP body,
	// so their names and namespace here must match the service contract.
	@WebMethod(operationName = "OpCodeGet", action = "urn:hyundai:workshopautomation:opcode/OpCodeGet")
	@WebResult(name = "OPCodeGetResponse", targetNamespace = "urn:hyundai:workshopautomation:opcode", partName = "parameters")
	OPCodeGetResponse opCodeGet(@WebParam(name = "OPCodeGetRequest", targetNamespace = "urn:hyundai:workshopautomation:opcode", partName = "parameters") OPCodeGetRequest request);
}
