/*
 * Wraps repeated Description elements as one list.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfDescription", propOrder = { "description" })
public class ArrayOfDescription {

	@XmlElement(name = "Description")
	protected List<Description> description;

	// Creates the list on demand and returns it live. The list order is the order written,
	// whatever each entry's DisplayOrder holds.
	public List<Description> getDescription() {
		
		if(description == null) {
			
			description = new ArrayList<>();
		}
		
		return description;
	}
}
