/*
 * One job line of a RepairOrder, written as LaborCode, Description and Hours in that order.
 */
package _generated.service.manufacturer.ford.ows.pro.ford.warrantyclaim.extended.repairorder.v1_0;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Job", propOrder = {"laborCode", "description", "hours"})
public class Job {

	@XmlElement(name = "LaborCode")
	protected String laborCode;
	@XmlElement(name = "Description")
	protected String description;
	// BigDecimal keeps the hours exactly as written, so 1.5 stays 1.5 with no binary rounding. If
	// the field is null, no Hours element is written.
	@XmlElement(name = "Hours")
	protected java.math.BigDecimal hours;

	public String getLaborCode() {
		return laborCode;
	}

	public void setLaborCode(String value) {
		this.laborCode = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}

	public java.math.BigDecimal getHours() {
		return hours;
	}

	public void setHours(java.math.BigDecimal value) {
		this.hours = value;
	}
}
