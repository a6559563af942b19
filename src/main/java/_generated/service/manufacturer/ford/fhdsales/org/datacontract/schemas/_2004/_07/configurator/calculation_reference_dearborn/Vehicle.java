/*
 * Carries the vehicle returned by the offer and contract lookups: a model string followed by a
 * nested ArrayOfVehicleOption, marshalled in that order.
 */
package _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Vehicle", propOrder = {"modelField", "vehicleOptionsField"})
public class Vehicle {

	@XmlElement(name = "modelField")
	protected String modelField;
	@XmlElement(name = "vehicleOptionsField")
	protected ArrayOfVehicleOption vehicleOptionsField;

	public String getModelField() {
		return modelField;
	}

	public void setModelField(String value) {
		this.modelField = value;
	}

	// Unlike the list inside ArrayOfVehicleOption, this value is not created on demand, so it is
	// null when the XML had no vehicleOptionsField element.
	public ArrayOfVehicleOption getVehicleOptionsField() {
		return vehicleOptionsField;
	}

	public void setVehicleOptionsField(ArrayOfVehicleOption value) {
		this.vehicleOptionsField = value;
	}
}
