/*
 * Binds the int return element of the getContactPersonCount answer through the field, which is
 * renamed from the keyword return.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response of the operation getContactPersonCount.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetContactPersonCountResponse", propOrder = {"_return"})
@XmlRootElement(name = "getContactPersonCountResponse", namespace = "http://fmade.at/")
public class GetContactPersonCountResponse {

	// As a primitive it defaults to 0, so an answer that was never filled in still shows a count
	// of 0.
	@XmlElement(name = "return")
	protected int _return;

	public int getReturn() {
		return _return;
	}

	public void setReturn(int value) {
		this._return = value;
	}
}
