/*
 * JAXB binding of a salutation as an id element followed by a description element, with plain
 * accessors that store values unchecked.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The letter salutation (id 1-based).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SalutationLetterType", propOrder = {"id", "description"})
public class SalutationLetterType {

	// id is a boxed Integer, so unlike a primitive it can stay null, and then no id element is
	// written.
	@XmlElement(name = "id")
	protected Integer id;
	@XmlElement(name = "description")
	protected String description;

	public Integer getId() {
		return id;
	}

	public void setId(Integer value) {
		this.id = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}
}
