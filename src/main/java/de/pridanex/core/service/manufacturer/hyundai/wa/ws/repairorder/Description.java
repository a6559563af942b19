/*
 * Holds one free-text comment line with a sequence number and an optional integer display order.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Description", propOrder = { "sequenceNumber", "descriptionComment", "displayOrder" })
public class Description {

	@XmlElement(name = "SequenceNumber")
	protected String sequenceNumber;

	@XmlElement(name = "DescriptionComment")
	protected String descriptionComment;

	// XmlElementRef with a JAXBElement keeps the element's name and the explicit repairorder
	// namespace together with the value. A null field means the element is left out, and an
	// Integer is set only by wrapping it in a JAXBElement.
	@XmlElementRef(name = "DisplayOrder", namespace = "urn:hyundai:workshopautomation:repairorder", type = JAXBElement.class, required = false)
	protected JAXBElement<Integer> displayOrder;

	// XmlTransient keeps this flag out of the XML. Unmarshalling never sets it, marshalling never
	// consults it, and setting displayOrder does not change it nor the reverse.
	@XmlTransient
	protected boolean displayOrderSpecified;

	public String getSequenceNumber() {
		
		return sequenceNumber;
	}

	public void setSequenceNumber(String value) {
		
		this.sequenceNumber = value;
	}

	public String getDescriptionComment() {
		
		return descriptionComment;
	}

	public void setDescriptionComment(String value) {
		
		this.descriptionComment = value;
	}

	public JAXBElement<Integer> getDisplayOrder() {
		
		return displayOrder;
	}

	public void setDisplayOrder(JAXBElement<Integer> value) {
		
		this.displayOrder = value;
	}

	public boolean isDisplayOrderSpecified() {
		
		return displayOrderSpecified;
	}

	public void setDisplayOrderSpecified(boolean value) {
		
		this.displayOrderSpecified = value;
	}
}
