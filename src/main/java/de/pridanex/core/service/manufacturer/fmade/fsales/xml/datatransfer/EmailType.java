/*
 * Wraps one e-mail address in an address child element; the customer and contact-person types hold
 * lists of these.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * An e-mail address.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EmailType", propOrder = {"address"})
public class EmailType {

	// A null value leaves the address element out.
	@XmlElement(name = "address")
	protected String address;

	public String getAddress() {
		return address;
	}

	public void setAddress(String value) {
		this.address = value;
	}
}
