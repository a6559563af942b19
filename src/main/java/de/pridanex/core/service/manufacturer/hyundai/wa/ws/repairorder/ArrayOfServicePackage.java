/*
 * Wraps repeated ServicePackage elements as one list.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfServicePackage", propOrder = { "servicePackage" })
public class ArrayOfServicePackage {

	@XmlElement(name = "ServicePackage")
	protected List<ServicePackage> servicePackage;

	// Fills the field lazily with an empty list so callers never see null. The returned list is
	// the stored one, so additions are kept.
	public List<ServicePackage> getServicePackage() {
		
		if(servicePackage == null) {
			
			servicePackage = new ArrayList<>();
		}
		
		return servicePackage;
	}
}
