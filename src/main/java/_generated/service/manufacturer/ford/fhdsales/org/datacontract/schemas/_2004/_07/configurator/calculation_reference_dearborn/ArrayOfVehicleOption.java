/*
 * Collects the repeated VehicleOption elements of one option list into a Java list, which JAXB
 * fills through the field and callers read or extend through the getter.
 */
package _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ArrayOfVehicleOption", propOrder = {"vehicleOption"})
public class ArrayOfVehicleOption {

	@XmlElement(name = "VehicleOption")
	protected List<VehicleOption> vehicleOption;

	public List<VehicleOption> getVehicleOption() {
		// The list is created on first access, so the getter never returns null; with no
		// VehicleOption children it returns an empty list. The live field is returned, so anything
		// added to it is marshalled.
		if (vehicleOption == null) {
			vehicleOption = new ArrayList<>();
		}
		return vehicleOption;
	}
}
