/*
 * Binds the one string element arg0 of the createNewContactPerson body, and JAXB reads and writes
 * the field rather than the accessors.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of the operation createNewContactPerson.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CreateNewContactPerson", propOrder = {"arg0"})
@XmlRootElement(name = "createNewContactPerson", namespace = "http://fmade.at/")
public class CreateNewContactPerson {

	// Null until set, and JAXB skips a null arg0 when writing XML.
	@XmlElement(name = "arg0")
	protected String arg0;

	public String getArg0() {
		return arg0;
	}

	public void setArg0(String value) {
		this.arg0 = value;
	}
}
