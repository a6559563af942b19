package de.pridanex.core.service.manufacturer.hyundai.wa.bean.auftrag;

import de.pridanex.core.service.manufacturer.hyundai.wa.bean.DMSRecord;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.Part;
import de.pridanex.core.utils.CobolUtils;
import java.math.BigDecimal;
import java.text.ParseException;

/**
 * A part of a job (record POSTEIL).
 */
public class TeilBean {

	private String sequence;
	private String partNumber;
	private String partDescription;
	private BigDecimal quantity;
	private BigDecimal unitPrice;
	private BigDecimal unitPriceIncludeTax;
	private BigDecimal discountPercent;
	private BigDecimal totalPrice;
	private BigDecimal totalPriceIncludeTax;
	private int displayOrder;

	public TeilBean() {
	}

	/**
	 * The bean of a Part of the web service; a missing DisplayOrder is 0.
	 */
	public static TeilBean parse(Part part) {
		
		TeilBean bean = new TeilBean();
		bean.sequence = part.getSequenceNumber();
		bean.partNumber = part.getPartNumber();
		bean.partDescription = part.getPartDescription();
		bean.quantity = part.getQuantity();
		bean.unitPrice = part.getUnitPrice();
		bean.unitPriceIncludeTax = part.getUnitPriceIncludeTax();
		bean.discountPercent = part.getDiscountRatePercent();
		bean.totalPrice = part.getTotalPrice();
		bean.totalPriceIncludeTax = part.getTotalPriceIncludeTax();
		if(part.getDisplayOrder() != null) {
			
			bean.displayOrder = part.getDisplayOrder().getValue();
		}
		
		return bean;
	}

	/**
	 * The bean of the POSTEIL record whose columns start at start.
	 */
	public static TeilBean parse(String[] values, int start) throws ParseException, CobolUtils.TransformationException {
		
		TeilBean bean = new TeilBean();
		int i = start;
		bean.sequence = DMSRecord.text(values, i++);
		bean.partNumber = DMSRecord.text(values, i++);
		bean.partDescription = DMSRecord.text(values, i++);
		bean.quantity = DMSRecord.decimal(values, i++);
		bean.unitPrice = DMSRecord.decimal(values, i++);
		bean.unitPriceIncludeTax = DMSRecord.decimal(values, i++);
		bean.discountPercent = DMSRecord.decimal(values, i++);
		bean.totalPrice = DMSRecord.decimal(values, i++);
		bean.totalPriceIncludeTax = DMSRecord.decimal(values, i++);
		bean.displayOrder = DMSRecord.integer(values, i++);
		
		return bean;
	}

	/**
	 * The POSTEIL record of this bean (as parse reads it).
	 */
	public String toRecord() {
		
		return DMSRecord.join("POSTEIL", sequence, partNumber, partDescription, quantity, unitPrice, unitPriceIncludeTax, discountPercent, totalPrice, totalPriceIncludeTax, displayOrder);
	}

	public String getSequence() {
		
		return sequence;
	}

	public String getPartNumber() {
		
		return partNumber;
	}

	public String getPartDescription() {
		
		return partDescription;
	}

	public BigDecimal getQuantity() {
		
		return quantity;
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
