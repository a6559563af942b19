/*
 * Holds the single Message element of the fault detail.
 * IServiceCustomerInsertCustomerValidationErrorFaultFaultMessage wraps an instance and exposes it
 * through getFaultInfo.
 */
package _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault detail of a worksheet that FHDSales refuses.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ValidationErrorFault", propOrder = {"message"})
public class ValidationErrorFault {

	// Null when the fault detail arrives without a Message element.
	@XmlElement(name = "Message")
	protected String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String value) {
		this.message = value;
	}
}
