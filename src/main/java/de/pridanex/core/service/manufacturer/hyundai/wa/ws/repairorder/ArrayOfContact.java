/*
 * Wraps a Customer's repeated Contact elements as one list.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfContact", propOrder = { "contact" })
public class ArrayOfContact {

	@XmlElement(name = "Contact")
	protected List<Contact> contact;

	// The first call creates the list if it is unset, and every later call returns that same list,
	// which callers modify in place.
	public List<Contact> getContact() {
		
		if(contact == null) {
			
			contact = new ArrayList<>();
		}
		
		return contact;
	}
}
