/*
 * Checked exception through which the JAX-WS client raises the ValidationErrorFault fault of
 * insertCustomer; the fault string becomes the exception message, and the decoded detail is kept
 * in faultInfo.
 */
package _generated.service.manufacturer.ford.fhdsales.org.tempuri;

import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.ValidationErrorFault;

import javax.xml.ws.WebFault;

@WebFault(name = "ValidationErrorFault", targetNamespace = "http://schemas.datacontract.org/2004/07/DMSInterface")
public class IServiceCustomerInsertCustomerValidationErrorFaultFaultMessage extends Exception {

	private static final long serialVersionUID = 1L;

	private ValidationErrorFault faultInfo;

	public IServiceCustomerInsertCustomerValidationErrorFaultFaultMessage(String message, ValidationErrorFault faultInfo) {
		super(message);
		this.faultInfo = faultInfo;
	}

	/**
	 * Returns the detail exactly as it was given to the constructor, or null if none was passed.
	 */
	public ValidationErrorFault getFaultInfo() {
		return faultInfo;
	}
}
