/*
 * Wraps the repeated PartMaster elements of a parts response as one list.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.part;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfPartMaster", propOrder = { "partMaster" })
public class ArrayOfPartMaster {

	@XmlElement(name = "PartMaster")
	protected List<PartMaster> partMaster;

	// Creates an empty list on the first call if none was unmarshalled, and later calls return
	// that same list, so edits change what is marshalled.
	public List<PartMaster> getPartMaster() {
		
		if(partMaster == null) {
			
			partMaster = new ArrayList<>();
		}
		
		return partMaster;
	}
}
