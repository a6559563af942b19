/*
 * JAXB registry for the repair-order package. The warranty-claim port lists it, so RepairOrder can
 * be bound from inside a Content entry.
 */
package _generated.service.manufacturer.ford.ows.pro.ford.warrantyclaim.extended.repairorder.v1_0;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public RepairOrder createRepairOrder() {
		return new RepairOrder();
	}

	public Job createJob() {
		return new Job();
	}
}
