package de.pridanex.core.service.manufacturer.hyundai.wa.bean.auftrag;

import de.pridanex.core.service.manufacturer.hyundai.wa.bean.DMSRecord;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.OPCode;
import de.pridanex.core.utils.CobolUtils;
import java.math.BigDecimal;
import java.text.ParseException;

/**
 * A labour value (Arbeitswert) of a job (record POSAW); the estimated hours are the OP code quantity of the web service.
 */
public class ArbeitswertBean extends PositionBean {

	private String opCode;
	private String opDescription;
	private BigDecimal estimatedHours;

	/**
	 * The bean of a OPCode of the web service; a missing DisplayOrder is 0.
	 */
	public static ArbeitswertBean parse(OPCode opCode) {
		
		ArbeitswertBean bean = new ArbeitswertBean();
		bean.setPosition(opCode.getSequenceNumber(), opCode.getUnitPrice(), opCode.getUnitPriceIncludeTax(), opCode.getDiscountRatePercent(),
				opCode.getTotalPrice(), opCode.getTotalPriceIncludeTax(), opCode.getDisplayOrder());
		bean.opCode = opCode.getOPCode();
		bean.opDescription = opCode.getOPDescription();
		bean.estimatedHours = opCode.getQuantity();
		
		return bean;
	}

	/**
	 * The bean of the POSAW record whose columns start at start.
	 */
	public static ArbeitswertBean parse(String[] values, int start) throws ParseException, CobolUtils.TransformationException {
		
		ArbeitswertBean bean = new ArbeitswertBean();
		bean.readPosition(values, start);
		bean.opCode = DMSRecord.text(values, start + 1);
		bean.opDescription = DMSRecord.text(values, start + 2);
		bean.estimatedHours = DMSRecord.decimal(values, start + 3);
		
		return bean;
	}

	/**
	 * The POSAW record of this bean (as parse reads it).
	 */
	public String toRecord() {
		
		return toRecord("POSAW", opCode, opDescription, estimatedHours);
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
}
