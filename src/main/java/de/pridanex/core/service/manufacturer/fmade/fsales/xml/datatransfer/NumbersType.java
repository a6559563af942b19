/*
 * JAXB binding holding one optional customer number, the vatNumber element. It is read and written
 * through a plain getter and setter, and a null value leaves the element out when marshalled.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Further numbers of a customer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "NumbersType", propOrder = {"vatNumber"})
public class NumbersType {

	@XmlElement(name = "vatNumber")
	protected String vatNumber;

	public String getVatNumber() {
		return vatNumber;
	}

	public void setVatNumber(String value) {
		this.vatNumber = value;
	}
}
