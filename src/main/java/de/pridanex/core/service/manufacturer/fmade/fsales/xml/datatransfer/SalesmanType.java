/*
 * JAXB binding with a single identifier element that holds the salesman number as text. The getter
 * and setter pass the string through unchanged, and null omits the element.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The salesman (numeric salesman number of the DMS).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SalesmanType", propOrder = {"identifier"})
public class SalesmanType {

	@XmlElement(name = "identifier")
	protected String identifier;

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String value) {
		this.identifier = value;
	}
}
