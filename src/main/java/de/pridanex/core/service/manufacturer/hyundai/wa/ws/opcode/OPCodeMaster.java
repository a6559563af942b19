/*
 * JAXB binding of one OPCodeMaster result of an OpCodeGet call: dealer, code, description and
 * model as strings, and estimated hours and the two unit prices as BigDecimal. Each field has a
 * plain getter and setter, and the results arrive in ArrayOfOPCodeMaster inside OPCodeGetResponse.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "OPCodeMaster", propOrder = { "dMSDealerID", "oPCode", "oPDescription", "modelCode", "estimatedHours", "unitPrice", "unitPriceIncludeTax" })
public class OPCodeMaster {

	// A field whose element is absent from the response stays null.
	@XmlElement(name = "DMSDealerID")
	protected String dMSDealerID;

	@XmlElement(name = "OPCode")
	protected String oPCode;

	@XmlElement(name = "OPDescription")
	protected String oPDescription;

	@XmlElement(name = "ModelCode")
	protected String modelCode;

	// The hours and prices are BigDecimal, so decimal values from the XML keep their exact scale,
	// and a missing element gives null rather than zero.
	@XmlElement(name = "EstimatedHours")
	protected BigDecimal estimatedHours;

	@XmlElement(name = "UnitPrice")
	protected BigDecimal unitPrice;

	@XmlElement(name = "UnitPriceIncludeTax")
	protected BigDecimal unitPriceIncludeTax;

	public String getDMSDealerID() {
		
		return dMSDealerID;
	}

	public void setDMSDealerID(String value) {
		
		this.dMSDealerID = value;
	}

	public String getOPCode() {
		
		return oPCode;
	}

	public void setOPCode(String value) {
		
		this.oPCode = value;
	}

	public String getOPDescription() {
		
		return oPDescription;
	}

	public void setOPDescription(String value) {
		
		this.oPDescription = value;
	}

	public String getModelCode() {
		
		return modelCode;
	}

	public void setModelCode(String value) {
		
		this.modelCode = value;
	}

	public BigDecimal getEstimatedHours() {
		
		return estimatedHours;
	}

	public void setEstimatedHours(BigDecimal value) {
		
		this.estimatedHours = value;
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
}
