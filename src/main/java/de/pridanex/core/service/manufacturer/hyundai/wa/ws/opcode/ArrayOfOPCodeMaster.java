/*
 * JAXB binding of an ArrayOfOPCodeMaster element, a wrapper around a repeated OPCodeMaster list.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfOPCodeMaster", propOrder = { "oPCodeMaster" })
public class ArrayOfOPCodeMaster {

	@XmlElement(name = "OPCodeMaster")
	protected List<OPCodeMaster> oPCodeMaster;

	public List<OPCodeMaster> getOPCodeMaster() {
		
		// Creates the list on first access, so a caller never gets null and may add to the
		// returned list directly.
		if(oPCodeMaster == null) {
			
			oPCodeMaster = new ArrayList<>();
		}
		
		return oPCodeMaster;
	}
}
