/*
 * Wraps one list of repair orders under the RepairOrders element. The get response carries several
 * such documents, so reading all orders takes two levels of lists.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RepairOrderDocument", propOrder = { "repairOrders" })
public class RepairOrderDocument {

	@XmlElement(name = "RepairOrders")
	protected ArrayOfRepairOrder repairOrders;

	public ArrayOfRepairOrder getRepairOrders() {
		
		return repairOrders;
	}

	public void setRepairOrders(ArrayOfRepairOrder value) {
		
		this.repairOrders = value;
	}
}
