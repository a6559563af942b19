/*
 * Holds one part line as it is read from or written to the repairorder SOAP messages. The number
 * and description are strings, quantity and prices are BigDecimal, and there is an optional
 * display order. JAXB reads and writes the fields directly in the order given by propOrder, so the
 * getters and setters only copy references. DisplayOrder is kept as a JAXBElement, which lets its
 * presence be told apart from its value. displayOrderSpecified is a separate flag that JAXB never
 * touches.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import java.math.BigDecimal;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access makes JAXB bind through the fields, not the accessors, and propOrder fixes the
 * element sequence on output. If a field is renamed without updating propOrder, building the JAXB
 * context fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Part", propOrder = { "sequenceNumber", "partNumber", "partDescription", "quantity", "unitPrice", "unitPriceIncludeTax", "discountRatePercent", "totalPrice", "totalPriceIncludeTax", "displayOrder" })
public class Part {

	@XmlElement(name = "SequenceNumber")
	protected String sequenceNumber;

	@XmlElement(name = "PartNumber")
	protected String partNumber;

	@XmlElement(name = "PartDescription")
	protected String partDescription;

	// BigDecimal keeps the decimal digits exactly as sent, without binary floating-point rounding:
	// a quantity of 0.1 stays exactly 0.1 instead of becoming a nearby double.
	@XmlElement(name = "Quantity")
	protected BigDecimal quantity;

	@XmlElement(name = "UnitPrice")
	protected BigDecimal unitPrice;

	@XmlElement(name = "UnitPriceIncludeTax")
	protected BigDecimal unitPriceIncludeTax;

	@XmlElement(name = "DiscountRatePercent")
	protected BigDecimal discountRatePercent;

	@XmlElement(name = "TotalPrice")
	protected BigDecimal totalPrice;

	@XmlElement(name = "TotalPriceIncludeTax")
	protected BigDecimal totalPriceIncludeTax;

	// Bound through the DisplayOrder declaration in ObjectFactory rather than as a plain element.
	// Because required = false, the element may be absent, and the field then stays null after
	// reading.
	@XmlElementRef(name = "DisplayOrder", namespace = "urn:hyundai:workshopautomation:repairorder", type = JAXBElement.class, required = false)
	protected JAXBElement<Integer> displayOrder;

	// @XmlTransient keeps this flag out of the XML in both directions. It changes only when
	// setDisplayOrderSpecified is called.
	@XmlTransient
	protected boolean displayOrderSpecified;

	public String getSequenceNumber() {
		
		return sequenceNumber;
	}

	public void setSequenceNumber(String value) {
		
		this.sequenceNumber = value;
	}

	public String getPartNumber() {
		
		return partNumber;
	}

	public void setPartNumber(String value) {
		
		this.partNumber = value;
	}

	public String getPartDescription() {
		
		return partDescription;
	}

	public void setPartDescription(String value) {
		
		this.partDescription = value;
	}

	public BigDecimal getQuantity() {
		
		return quantity;
	}

	public void setQuantity(BigDecimal value) {
		
		this.quantity = value;
	}

	public BigDecimal getUnitPrice() {
		
		return unitPrice;
	}

	public void setUnitPrice(BigDecimal value) {
		
		this.unitPrice = value;
	}

	public BigDecimal getUnitPriceIncludeTax() {
		
		return unitPriceIncludeTax;
	}

	public void setUnitPriceIncludeTax(BigDecimal value) {
		
		this.unitPriceIncludeTax = value;
	}

	public BigDecimal getDiscountRatePercent() {
		
		return discountRatePercent;
	}

	public void setDiscountRatePercent(BigDecimal value) {
		
		this.discountRatePercent = value;
	}

	public BigDecimal getTotalPrice() {
		
		return totalPrice;
	}

	public void setTotalPrice(BigDecimal value) {
		
		this.totalPrice = value;
	}

	public BigDecimal getTotalPriceIncludeTax() {
		
		return totalPriceIncludeTax;
	}

	public void setTotalPriceIncludeTax(BigDecimal value) {
		
		this.totalPriceIncludeTax = value;
	}

	public JAXBElement<Integer> getDisplayOrder() {
		
		return displayOrder;
	}

	// Takes the wrapper made by ObjectFactory.createPartDisplayOrder. A null here leaves the
	// DisplayOrder element out of the output.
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
