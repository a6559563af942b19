package _generated.service.manufacturer.ford.fsa.com.ford.etis.services.fsa._1_0;

import javax.xml.ws.WebFault;

/**
 * Fault of the FSA web service: the VIN is unknown.
 */
@WebFault(name = "VehicleNotFoundException", targetNamespace = FSAService_Service.NAMESPACE)
public class VehicleNotFoundException_Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public VehicleNotFoundException_Exception(String message) {
		super(message);
	}
}
