/*
 * Wraps repeated OPCode elements as one list.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfOPCode", propOrder = { "oPCode" })
public class ArrayOfOPCode {

	@XmlElement(name = "OPCode")
	protected List<OPCode> oPCode;

	// Returns one live list, created empty on the first call if null, so callers can add OPCode
	// entries without a null check.
	public List<OPCode> getOPCode() {
		
		if(oPCode == null) {
			
			oPCode = new ArrayList<>();
		}
		
		return oPCode;
	}
}
