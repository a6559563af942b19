/*
 * Holds an optional lower and upper date as java.util.Calendar, written as from and then to; the
 * sales-vehicle search uses it for first registration. This type uses Calendar, while the other
 * date fields in this package use XMLGregorianCalendar.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * A date range, bounds included.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FromToDateType", propOrder = {"from", "to"})
public class FromToDateType {

	// Mapped to the XML schema date type. If this bound is null, the from element is omitted.
	@XmlElement(name = "from")
	@XmlSchemaType(name = "date")
	protected java.util.Calendar from;
	// Same mapping as from; if left null, the search range has no upper bound element.
	@XmlElement(name = "to")
	@XmlSchemaType(name = "date")
	protected java.util.Calendar to;

	public java.util.Calendar getFrom() {
		return from;
	}

	public void setFrom(java.util.Calendar value) {
		this.from = value;
	}

	public java.util.Calendar getTo() {
		return to;
	}

	public void setTo(java.util.Calendar value) {
		this.to = value;
	}
}
