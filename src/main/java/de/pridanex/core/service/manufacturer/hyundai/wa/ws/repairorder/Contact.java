/*
 * Holds one contact entry of a Customer as three strings: a type, its value and a ContactMethodYN
 * field.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * ContactMethodYN is kept as a string rather than a boolean, so whatever text is set is written
 * unchanged and no values are checked.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Contact", propOrder = { "contactType", "contactValue", "contactMethodYN" })
public class Contact {

	@XmlElement(name = "ContactType")
	protected String contactType;

	@XmlElement(name = "ContactValue")
	protected String contactValue;

	@XmlElement(name = "ContactMethodYN")
	protected String contactMethodYN;

	public String getContactType() {
		
		return contactType;
	}

	public void setContactType(String value) {
		
		this.contactType = value;
	}

	public String getContactValue() {
		
		return contactValue;
	}

	public void setContactValue(String value) {
		
		this.contactValue = value;
	}

	public String getContactMethodYN() {
		
		return contactMethodYN;
	}

	public void setContactMethodYN(String value) {
		
		this.contactMethodYN = value;
	}
}
