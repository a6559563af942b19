/*
 * Binds the string element return of the getAllInvoices answer. The field is named _return because
 * return is a keyword, and the accessors drop the underscore.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response of the operation getAllInvoices.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetAllInvoicesResponse", propOrder = {"_return"})
@XmlRootElement(name = "getAllInvoicesResponse", namespace = "http://fmade.at/")
public class GetAllInvoicesResponse {

	// Null while unset, and then no return element is written.
	@XmlElement(name = "return")
	protected String _return;

	public String getReturn() {
		return _return;
	}

	public void setReturn(String value) {
		this._return = value;
	}
}
