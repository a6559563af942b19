/*
 * Wraps repeated Part elements as one list.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfPart", propOrder = { "part" })
public class ArrayOfPart {

	@XmlElement(name = "Part")
	protected List<Part> part;

	// Returns the stored list, creating an empty one first if none exists. Changes made to it are
	// what gets marshalled.
	public List<Part> getPart() {
		
		if(part == null) {
			
			part = new ArrayList<>();
		}
		
		return part;
	}
}
