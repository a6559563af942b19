/*
 * Holds the customer delivered in the customerField holder of the offer and contract lookups.
 * Binding is by field, so the three strings go out in the order customerIDField, lastNameField,
 * firstNameField, and an element absent from the XML leaves its field null.
 */
package _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Customer", propOrder = {"customerIDField", "lastNameField", "firstNameField"})
public class Customer {

	// The element names keep the Field suffix exactly as the schema spells them; changing an
	// annotation value would stop that element from matching the service's XML.
	@XmlElement(name = "customerIDField")
	protected String customerIDField;
	@XmlElement(name = "lastNameField")
	protected String lastNameField;
	@XmlElement(name = "firstNameField")
	protected String firstNameField;

	public String getCustomerIDField() {
		return customerIDField;
	}

	public void setCustomerIDField(String value) {
		this.customerIDField = value;
	}

	public String getLastNameField() {
		return lastNameField;
	}

	public void setLastNameField(String value) {
		this.lastNameField = value;
	}

	public String getFirstNameField() {
		return firstNameField;
	}

	public void setFirstNameField(String value) {
		this.firstNameField = value;
	}
}
