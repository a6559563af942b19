package de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A numeric range, bounds included.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FromToType", propOrder = {"from", "to"})
public class FromToType {

	// Primitive double, so the bound is always written, as 0.0 when unset.
	@XmlElement(name = "from")
	protected double from;
	// Like from, this is always present in the XML, so an unset upper bound goes out as 0.0.
	@XmlElement(name = "to")
	protected double to;

	public double getFrom() {
		return from;
	}

	public void setFrom(double value) {
		this.from = value;
	}

	public double getTo() {
		return to;
	}

	public void setTo(double value) {
		this.to = value;
	}
}
