/*
 * Declares the single JAX-WS operation of the parts service, whose client proxy sends a
 * PartsGetRequest and receives a PartsGetResponse.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.part;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * Port type PartsSoap of the Hyundai Workshop Automation web service (document/literal).
 */
@WebService(name = "PartsSoap", targetNamespace = "urn:hyundai:workshopautomation:parts")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ ObjectFactory.class })
public interface PartsSoap {

	// With the BARE parameter style, the request object itself is the body element and the
	// response element maps straight to the return value. The action value sets the SOAPAction
	// header.
	@WebMethod(operationName = "PartsGet", action = "urn:hyundai:workshopautomation:parts/PartsGet")
	@WebResult(name = "PartsGetResponse", targetNamespace = "urn:hyundai:workshopautomation:parts", partName = "parameters")
	PartsGetResponse partsGet(@WebParam(name = "PartsGetRequest", targetNamespace = "urn:hyundai:workshopautomation:parts", partName = "parameters") PartsGetRequest request);
}
