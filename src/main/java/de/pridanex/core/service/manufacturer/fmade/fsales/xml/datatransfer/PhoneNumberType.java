/*
 * JAXB binding that wraps one phone number string as the number element. Field access binds the
 * protected field directly, the setter stores values unchecked, and null omits the element.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A phone number.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PhoneNumberType", propOrder = {"number"})
public class PhoneNumberType {

	@XmlElement(name = "number")
	protected String number;

	public String getNumber() {
		return number;
	}

	public void setNumber(String value) {
		this.number = value;
	}
}
