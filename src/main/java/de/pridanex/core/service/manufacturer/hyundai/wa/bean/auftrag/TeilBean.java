package de.pridanex.core.service.manufacturer.hyundai.wa.bean.auftrag;

import de.pridanex.core.service.manufacturer.hyundai.wa.bean.DMSRecord;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.Part;
import de.pridanex.core.utils.CobolUtils;
import java.math.BigDecimal;
import java.text.ParseException;

/**
 * A part of a job (record POSTEIL).
 */
public class TeilBean extends PositionBean {

	private String partNumber;
	private String partDescription;
	private BigDecimal quantity;

	/**
	 * The bean of a Part of the web service; a missing DisplayOrder is 0.
	 */
	public static TeilBean parse(Part part) {
		
		TeilBean bean = new TeilBean();
		bean.setPosition(part.getSequenceNumber(), part.getUnitPrice(), part.getUnitPriceIncludeTax(), part.getDiscountRatePercent(),
				part.getTotalPrice(), part.getTotalPriceIncludeTax(), part.getDisplayOrder());
		bean.partNumber = part.getPartNumber();
		bean.partDescription = part.getPartDescription();
		bean.quantity = part.getQuantity();
		
		return bean;
	}

	/**
	 * The bean of the POSTEIL record whose columns start at start.
	 */
	public static TeilBean parse(String[] values, int start) throws ParseException, CobolUtils.TransformationException {
		
		TeilBean bean = new TeilBean();
		bean.readPosition(values, start);
		bean.partNumber = DMSRecord.text(values, start + 1);
		bean.partDescription = DMSRecord.text(values, start + 2);
		bean.quantity = DMSRecord.decimal(values, start + 3);
		
		return bean;
	}

	/**
	 * The POSTEIL record of this bean (as parse reads it).
	 */
	public String toRecord() {
		
		return toRecord("POSTEIL", partNumber, partDescription, quantity);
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
}
