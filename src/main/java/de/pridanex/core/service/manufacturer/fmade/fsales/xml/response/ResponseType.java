/*
 * JAXB binding of one outcome entry, used by Message both in its error list and as its success
 * element. Its elements are written as code, then message, then the optional customer
 * identification.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.xml.response;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The outcome of a write: code ("0" = done) and text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ResponseType", propOrder = {"code", "message", "customerNumber"})
public class ResponseType {

	@XmlElement(name = "code")
	protected String code;
	@XmlElement(name = "message")
	protected String message;
	// Written as a nested element with its own location, number and externNumber children. Null
	// omits it.
	@XmlElement(name = "customerNumber")
	protected CustomerIdentificationType customerNumber;

	public String getCode() {
		return code;
	}

	public void setCode(String value) {
		this.code = value;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String value) {
		this.message = value;
	}

	public CustomerIdentificationType getCustomerNumber() {
		return customerNumber;
	}

	public void setCustomerNumber(CustomerIdentificationType value) {
		this.customerNumber = value;
	}
}
