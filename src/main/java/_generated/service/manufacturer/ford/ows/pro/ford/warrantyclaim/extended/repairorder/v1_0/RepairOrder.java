/*
 * Root element RepairOrder of the repair-order namespace. The warranty-claim port's JAXB context
 * knows it through this package's ObjectFactory, so it can sit in a Content entry. Child elements
 * follow the order DocumentId, VIN, Mileage, RepairDate, Job.
 */
package _generated.service.manufacturer.ford.ows.pro.ford.warrantyclaim.extended.repairorder.v1_0;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Warranty repair order as the DMS writes it for OWS.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RepairOrder", propOrder = {"documentId", "vin", "mileage", "repairDate", "job"})
@XmlRootElement(name = "RepairOrder")
public class RepairOrder {

	@XmlElement(name = "DocumentId")
	protected String documentId;
	@XmlElement(name = "VIN")
	protected String vin;
	// Mileage is a primitive int, so the element is always marshalled and can never be absent; if
	// it was never set it is written as 0.
	@XmlElement(name = "Mileage")
	protected int mileage;
	// Held as plain text; this class neither checks nor applies any date format.
	@XmlElement(name = "RepairDate")
	protected String repairDate;
	@XmlElement(name = "Job")
	protected List<Job> job;

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String value) {
		this.documentId = value;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String value) {
		this.vin = value;
	}

	public int getMileage() {
		return mileage;
	}

	public void setMileage(int value) {
		this.mileage = value;
	}

	public String getRepairDate() {
		return repairDate;
	}

	public void setRepairDate(String value) {
		this.repairDate = value;
	}

	public List<Job> getJob() {
		// Created lazily, so the getter never returns null. There is no setter, so job lines are
		// added to the returned list itself, in output order.
		if (job == null) {
			job = new ArrayList<>();
		}
		return job;
	}
}
