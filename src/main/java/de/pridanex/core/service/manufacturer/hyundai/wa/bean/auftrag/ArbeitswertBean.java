package de.pridanex.core.service.manufacturer.hyundai.wa.bean.auftrag;

import de.pridanex.core.service.manufacturer.hyundai.wa.bean.DMSRecord;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.OPCode;
import de.pridanex.core.utils.CobolUtils;
import java.math.BigDecimal;
import java.text.ParseException;

/**
 * A labour value (Arbeitswert) of a job (record POSAW); the estimated hours are the OP code quantity of the web service.
 */
public class ArbeitswertBean {

	private String sequence;
	private String opCode;
	private String opDescription;
	private BigDecimal estimatedHours;
	private BigDecimal unitPrice;
	private BigDecimal unitPriceIncludeTax;
	private BigDecimal discountPercent;
	private BigDecimal totalPrice;
	private BigDecimal totalPriceIncludeTax;
	private int displayOrder;

	public ArbeitswertBean() {
	}

	/**
	 * The bean of a OPCode of the web service; a missing DisplayOrder is 0.
	 */
	public static ArbeitswertBean parse(OPCode opCode) {
		
		ArbeitswertBean bean = new ArbeitswertBean();
		bean.sequence = opCode.getSequenceNumber();
		bean.opCode = opCode.getOPCode();
		bean.opDescription = opCode.getOPDescription();
		bean.estimatedHours = opCode.getQuantity();
		bean.unitPrice = opCode.getUnitPrice();
		bean.unitPriceIncludeTax = opCode.getUnitPriceIncludeTax();
		bean.discountPercent = opCode.getDiscountRatePercent();
		bean.totalPrice = opCode.getTotalPrice();
		bean.totalPriceIncludeTax = opCode.getTotalPriceIncludeTax();
		if(opCode.getDisplayOrder() != null) {
			
			bean.displayOrder = opCode.getDisplayOrder().getValue();
		}
		
		return bean;
	}

	/**
	 * The bean of the POSAW record whose columns start at start.
	 */
	public static ArbeitswertBean parse(String[] values, int start) throws ParseException, CobolUtils.TransformationException {
		
		ArbeitswertBean bean = new ArbeitswertBean();
		int i = start;
		bean.sequence = DMSRecord.text(values, i++);
		bean.opCode = DMSRecord.text(values, i++);
		bean.opDescription = DMSRecord.text(values, i++);
		bean.estimatedHours = DMSRecord.decimal(values, i++);
		bean.unitPrice = DMSRecord.decimal(values, i++);
		bean.unitPriceIncludeTax = DMSRecord.decimal(values, i++);
		bean.discountPercent = DMSRecord.decimal(values, i++);
		bean.totalPrice = DMSRecord.decimal(values, i++);
		bean.totalPriceIncludeTax = DMSRecord.decimal(values, i++);
		bean.displayOrder = DMSRecord.integer(values, i++);
		
		return bean;
	}

	/**
	 * The POSAW record of this bean (as parse reads it).
	 */
	public String toRecord() {
		
		return DMSRecord.join("POSAW", sequence, opCode, opDescription, estimatedHours, unitPrice, unitPriceIncludeTax, discountPercent, totalPrice, totalPriceIncludeTax, displayOrder);
	}

	public String getSequence() {
		
		return sequence;
	}

	public String getOpCode() {
		
		return opCode;
	}

	public String getOpDescription() {
		
		return opDescription;
	}

	public BigDecimal getEstimatedHours() {
		
		return estimatedHours;
	}

	public BigDecimal getUnitPrice() {
		
		return unitPrice;
	}

	public BigDecimal getUnitPriceIncludeTax() {
		
		return unitPriceIncludeTax;
	}

	public BigDecimal getDiscountPercent() {
		
		return discountPercent;
	}

	public BigDecimal getTotalPrice() {
		
		return totalPrice;
	}

	public BigDecimal getTotalPriceIncludeTax() {
		
		return totalPriceIncludeTax;
	}

	public int getDisplayOrder() {
		
		return displayOrder;
	}
}
