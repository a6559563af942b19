/*
 * Wraps a Customer's repeated Address elements as one list.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAddress", propOrder = { "address" })
public class ArrayOfAddress {

	@XmlElement(name = "Address")
	protected List<Address> address;

	// Returns one live list, created empty on the first call if still null. An empty list writes
	// no Address children.
	public List<Address> getAddress() {
		
		if(address == null) {
			
			address = new ArrayList<>();
		}
		
		return address;
	}
}
