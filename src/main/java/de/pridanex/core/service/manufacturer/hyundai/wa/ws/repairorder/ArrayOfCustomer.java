/*
 * Wraps repeated Customer elements as one list.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfCustomer", propOrder = { "customer" })
public class ArrayOfCustomer {

	@XmlElement(name = "Customer")
	protected List<Customer> customer;

	// Never returns null: an absent list is replaced by a new empty one, which is kept and
	// returned to all later calls.
	public List<Customer> getCustomer() {
		
		if(customer == null) {
			
			customer = new ArrayList<>();
		}
		
		return customer;
	}
}
