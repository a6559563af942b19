/*
 * Wraps repeated RequestItem elements as one list.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfRequestItem", propOrder = { "requestItem" })
public class ArrayOfRequestItem {

	@XmlElement(name = "RequestItem")
	protected List<RequestItem> requestItem;

	// Returns a live list, created empty when the field is null. Entries added to it appear as
	// RequestItem children when marshalled.
	public List<RequestItem> getRequestItem() {
		
		if(requestItem == null) {
			
			requestItem = new ArrayList<>();
		}
		
		return requestItem;
	}
}
