package de.pridanex.core.service.manufacturer.hyundai.wa.bean.auftrag;

import de.pridanex.core.service.manufacturer.hyundai.wa.bean.DMSRecord;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.Description;
import de.pridanex.core.utils.CobolUtils;
import java.text.ParseException;

/**
 * A text of a workshop order (record POSTEXT).
 */
public class TextBean {

	private String sequenceNo;
	private String textDescription;
	private int displayOrder;

	public TextBean() {
	}

	/**
	 * The bean of a Description of the web service; a missing DisplayOrder is 0.
	 */
	public static TextBean parse(Description description) {
		
		TextBean bean = new TextBean();
		bean.sequenceNo = description.getSequenceNumber();
		bean.textDescription = description.getDescriptionComment();
		if(description.getDisplayOrder() != null && description.getDisplayOrder().getValue() != null) {
			
			bean.displayOrder = description.getDisplayOrder().getValue();
		}
		
		return bean;
	}

	/**
	 * The bean of the POSTEXT record whose columns start at start.
	 */
	public static TextBean parse(String[] values, int start) throws ParseException, CobolUtils.TransformationException {
		
		TextBean bean = new TextBean();
		int i = start;
		bean.sequenceNo = DMSRecord.text(values, i++);
		bean.textDescription = DMSRecord.text(values, i++);
		bean.displayOrder = DMSRecord.integer(values, i++);
		
		return bean;
	}

	/**
	 * The POSTEXT record of this bean (as parse reads it).
	 */
	public String toRecord() {
		
		return DMSRecord.join("POSTEXT", sequenceNo, textDescription, displayOrder);
	}

	public String getSequenceNo() {
		
		return sequenceNo;
	}

	public String getTextDescription() {
		
		return textDescription;
	}

	public int getDisplayOrder() {
		
		return displayOrder;
	}
}
