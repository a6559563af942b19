/*
 * Identifies a customer by two int attributes; the customer, contact-person and vehicle types in
 * this package all reference it. The empty propOrder reflects that there are no child elements.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Identifies a customer or prospect at FSALES: location = company, number = mirror id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomerNumberType", propOrder = {})
public class CustomerNumberType {

	// Both values are attributes, not elements. Being primitive, both are always written, as 0
	// when unset.
	@XmlAttribute(name = "location")
	protected int location;
	@XmlAttribute(name = "number")
	protected int number;

	public int getLocation() {
		return location;
	}

	public void setLocation(int value) {
		this.location = value;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int value) {
		this.number = value;
	}
}
