/*
 * Carries one name/value pair of free-form data as two strings, bound by JAXB in the order
 * AdditionalFieldName, AdditionalFieldValue.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Nothing here ties names to values or checks for duplicates, so an ArrayOfAdditionalField may
 * hold the same name twice.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "AdditionalField", propOrder = { "additionalFieldName", "additionalFieldValue" })
public class AdditionalField {

	@XmlElement(name = "AdditionalFieldName")
	protected String additionalFieldName;

	@XmlElement(name = "AdditionalFieldValue")
	protected String additionalFieldValue;

	public String getAdditionalFieldName() {
		
		return additionalFieldName;
	}

	public void setAdditionalFieldName(String value) {
		
		this.additionalFieldName = value;
	}

	public String getAdditionalFieldValue() {
		
		return additionalFieldValue;
	}

	public void setAdditionalFieldValue(String value) {
		
		this.additionalFieldValue = value;
	}
}
