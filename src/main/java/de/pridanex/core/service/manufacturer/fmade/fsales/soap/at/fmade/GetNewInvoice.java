/*
 * Carries the two int arguments of the new-invoice request, written in the order arg0, arg1. Both
 * fields are accessed directly by JAXB.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of the operation getNewInvoice.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetNewInvoice", propOrder = {"arg0", "arg1"})
@XmlRootElement(name = "getNewInvoice", namespace = "http://fmade.at/")
public class GetNewInvoice {

	// Because the field is primitive, an argument that was never set goes out as 0 rather than
	// being omitted.
	@XmlElement(name = "arg0")
	protected int arg0;
	// As with arg0, an unset value still appears in the message, as 0.
	@XmlElement(name = "arg1")
	protected int arg1;

	public int getArg0() {
		return arg0;
	}

	public void setArg0(int value) {
		this.arg0 = value;
	}

	public int getArg1() {
		return arg1;
	}

	public void setArg1(int value) {
		this.arg1 = value;
	}
}
