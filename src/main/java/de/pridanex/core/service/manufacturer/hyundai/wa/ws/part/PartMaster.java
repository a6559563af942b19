/*
 * Holds one part record returned by the parts service: dealer and part identifiers, a description,
 * two unit prices and a stock quantity. JAXB binds the fields directly in the propOrder sequence,
 * and any null field is left out when marshalled.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.part;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PartMaster", propOrder = { "dMSDealerID", "partNumber", "partDescription", "unitPrice", "unitPriceIncludeTax", "stockQuantity" })
public class PartMaster {

	@XmlElement(name = "DMSDealerID")
	protected String dMSDealerID;

	@XmlElement(name = "PartNumber")
	protected String partNumber;

	@XmlElement(name = "PartDescription")
	protected String partDescription;

	// Prices are BigDecimal, so a value such as 12.50 keeps its exact decimal digits instead of
	// being rounded through binary floating point.
	@XmlElement(name = "UnitPrice")
	protected BigDecimal unitPrice;

	@XmlElement(name = "UnitPriceIncludeTax")
	protected BigDecimal unitPriceIncludeTax;

	// Stock is a BigDecimal rather than an integer, so a fractional quantity such as 0.5 is
	// carried exactly as sent.
	@XmlElement(name = "StockQuantity")
	protected BigDecimal stockQuantity;

	public String getDMSDealerID() {
		
		return dMSDealerID;
	}

	public void setDMSDealerID(String value) {
		
		this.dMSDealerID = value;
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

	public BigDecimal getStockQuantity() {
		
		return stockQuantity;
	}

	public void setStockQuantity(BigDecimal value) {
		
		this.stockQuantity = value;
	}
}
