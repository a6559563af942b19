package de.pridanex.core.service.manufacturer.hyundai.wa.bean.auftrag;

import de.pridanex.core.service.manufacturer.hyundai.wa.bean.DMSRecord;
import de.pridanex.core.utils.CobolUtils;
import java.math.BigDecimal;
import java.text.ParseException;
import javax.xml.bind.JAXBElement;

/**
 * What a labour value (record POSAW) and a part (record POSTEIL) of a job share: the sequence, the prices and the
 * display order. A record holds the sequence, the item's own three columns (code, description, quantity), the
 * prices and the display order.
 */
public abstract class PositionBean {

	private String sequence;
	private BigDecimal unitPrice;
	private BigDecimal unitPriceIncludeTax;
	private BigDecimal discountPercent;
	private BigDecimal totalPrice;
	private BigDecimal totalPriceIncludeTax;
	private int displayOrder;

	/**
	 * Takes the shared values of a OPCode or Part of the web service; a missing DisplayOrder is 0.
	 */
	protected void setPosition(String sequence, BigDecimal unitPrice, BigDecimal unitPriceIncludeTax, BigDecimal discountPercent,
			BigDecimal totalPrice, BigDecimal totalPriceIncludeTax, JAXBElement<Integer> displayOrder) {
		
		this.sequence = sequence;
		this.unitPrice = unitPrice;
		this.unitPriceIncludeTax = unitPriceIncludeTax;
		this.discountPercent = discountPercent;
		this.totalPrice = totalPrice;
		this.totalPriceIncludeTax = totalPriceIncludeTax;
		if(displayOrder != null && displayOrder.getValue() != null) {
			
			this.displayOrder = displayOrder.getValue();
		}
	}

	/**
	 * Reads the shared columns of the record whose columns start at start.
	 */
	protected void readPosition(String[] values, int start) throws ParseException, CobolUtils.TransformationException {
		
		sequence = DMSRecord.text(values, start);
		int i = start + 4;
		unitPrice = DMSRecord.decimal(values, i++);
		unitPriceIncludeTax = DMSRecord.decimal(values, i++);
		discountPercent = DMSRecord.decimal(values, i++);
		totalPrice = DMSRecord.decimal(values, i++);
		totalPriceIncludeTax = DMSRecord.decimal(values, i++);
		displayOrder = DMSRecord.integer(values, i++);
	}

	/**
	 * The record of the given type with the item's own columns (as readPosition and the item's parse read it).
	 */
	protected String toRecord(String type, String code, String description, BigDecimal quantity) {
		
		return DMSRecord.join(type, sequence, code, description, quantity, unitPrice, unitPriceIncludeTax, discountPercent, totalPrice, totalPriceIncludeTax, displayOrder);
	}

	public String getSequence() {
		
		return sequence;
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
