/*
 * Result of insertCustomer, holding a customer ID and a message in that element order.
 */
package _generated.service.manufacturer.ford.fhdsales.org.tempuri;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Success", propOrder = {"customerID", "message"})
@XmlRootElement(name = "Success")
public class Success {

	@XmlElement(name = "CustomerID")
	protected String customerID;
	@XmlElement(name = "Message")
	protected String message;

	public String getCustomerID() {
		return customerID;
	}

	public void setCustomerID(String value) {
		this.customerID = value;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String value) {
		this.message = value;
	}
}
