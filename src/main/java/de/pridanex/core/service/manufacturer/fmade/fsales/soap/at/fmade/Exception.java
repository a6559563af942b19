/*
 * Holds the fault detail's message element. Its name hides java.lang.Exception inside this
 * package, which is why Exception_Exception names java.lang.Exception in full.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The fault of the fSales web service: its message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Exception", propOrder = {"message"})
@XmlRootElement(name = "Exception", namespace = "http://fmade.at/")
public class Exception {

	// It has no XmlElement annotation, so with field access JAXB maps it to an element named
	// message by default.
	protected String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String value) {
		this.message = value;
	}
}
