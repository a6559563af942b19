/*
 * Wraps repeated RepairOrderDocument elements as one list.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfRepairOrderDocument", propOrder = { "repairOrderDocument" })
public class ArrayOfRepairOrderDocument {

	@XmlElement(name = "RepairOrderDocument")
	protected List<RepairOrderDocument> repairOrderDocument;

	// Creates an empty list if none was set or unmarshalled, then hands out that same list, so
	// callers read and add entries through it without null checks.
	public List<RepairOrderDocument> getRepairOrderDocument() {
		
		if(repairOrderDocument == null) {
			
			repairOrderDocument = new ArrayList<>();
		}
		
		return repairOrderDocument;
	}
}
