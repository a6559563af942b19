/*
 * JAXB bean for the customer master data passed to insertCustomer; its six strings are marshalled
 * in the fixed order number, last name, first name, street, zip code, city.
 */
package _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Customer worksheet that the DMS hands over for insertCustomer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WorksheetData", propOrder = {"customerNumber", "lastName", "firstName", "street", "zipCode", "city"})
public class WorksheetData {

	// No field is checked here, and a null field is simply left out of the XML; a refusal reaches
	// the caller as the ValidationErrorFault exception declared on insertCustomer.
	@XmlElement(name = "CustomerNumber")
	protected String customerNumber;
	@XmlElement(name = "LastName")
	protected String lastName;
	@XmlElement(name = "FirstName")
	protected String firstName;
	@XmlElement(name = "Street")
	protected String street;
	// The zip code is a string, so leading zeros survive: 01067 stays 01067 instead of becoming
	// 1067 as a number would.
	@XmlElement(name = "ZipCode")
	protected String zipCode;
	@XmlElement(name = "City")
	protected String city;

	public String getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(String value) {
		this.customerNumber = value;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String value) {
		this.lastName = value;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String value) {
		this.firstName = value;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String value) {
		this.street = value;
	}

	public String getZipCode() {
		return zipCode;
	}

	public void setZipCode(String value) {
		this.zipCode = value;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String value) {
		this.city = value;
	}
}
