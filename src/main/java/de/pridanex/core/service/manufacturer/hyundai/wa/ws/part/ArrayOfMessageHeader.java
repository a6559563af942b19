/*
 * Wraps the repeated MessageHeader elements of a parts response as one list.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.part;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfMessageHeader", propOrder = { "messageHeader" })
public class ArrayOfMessageHeader {

	@XmlElement(name = "MessageHeader")
	protected List<MessageHeader> messageHeader;

	// Returns the same live list on each call, creating it empty when the field is null, so
	// callers never get null and can add to it directly.
	public List<MessageHeader> getMessageHeader() {
		
		if(messageHeader == null) {
			
			messageHeader = new ArrayList<>();
		}
		
		return messageHeader;
	}
}
