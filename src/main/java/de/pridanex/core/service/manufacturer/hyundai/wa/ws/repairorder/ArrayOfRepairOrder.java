/*
 * Wraps repeated RepairOrder elements as one list.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfRepairOrder", propOrder = { "repairOrder" })
public class ArrayOfRepairOrder {

	@XmlElement(name = "RepairOrder")
	protected List<RepairOrder> repairOrder;

	// Never returns null. The list is created on first access and the same instance is returned
	// afterwards, so changes made through it are kept.
	public List<RepairOrder> getRepairOrder() {
		
		if(repairOrder == null) {
			
			repairOrder = new ArrayList<>();
		}
		
		return repairOrder;
	}
}
