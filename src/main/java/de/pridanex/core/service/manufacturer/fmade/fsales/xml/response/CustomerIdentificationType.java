/*
 * JAXB binding that identifies a customer by three elements, written in the order location,
 * number, externNumber. The accessors store values without checks.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.xml.response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The customer a write concerned: location = company, number = mirror id, externNumber = number in the DMS.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CustomerIdentificationType", propOrder = {"location", "number", "externNumber"})
public class CustomerIdentificationType {

	// location and number are primitive ints, so they are always marshalled and are 0 when never
	// set. A null externNumber is left out.
	@XmlElement(name = "location")
	protected int location;
	@XmlElement(name = "number")
	protected int number;
	@XmlElement(name = "externNumber")
	protected String externNumber;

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

	public String getExternNumber() {
		return externNumber;
	}

	public void setExternNumber(String value) {
		this.externNumber = value;
	}
}
