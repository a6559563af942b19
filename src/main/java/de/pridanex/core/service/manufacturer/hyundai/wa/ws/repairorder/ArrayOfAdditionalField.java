/*
 * Wraps the repeated AdditionalField elements of a Customer as one list.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfAdditionalField", propOrder = { "additionalField" })
public class ArrayOfAdditionalField {

	@XmlElement(name = "AdditionalField")
	protected List<AdditionalField> additionalField;

	// Creates the list lazily and then keeps it. An empty or absent wrapper therefore reads as an
	// empty list, and additions are marshalled as AdditionalField children.
	public List<AdditionalField> getAdditionalField() {
		
		if(additionalField == null) {
			
			additionalField = new ArrayList<>();
		}
		
		return additionalField;
	}
}
