/*
 * Holds the head of a workshop order and converts it both ways: parse reads fourteen consecutive
 * columns from a start index into typed fields, and toRecord writes them back in the same order
 * under the type KOPF. The two methods share one column order, which must be kept in step when a
 * field is added or moved. Only roNumber and kmStandEroeffnung can be changed after parsing; the
 * other fields have getters only.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.bean.auftrag;

import de.pridanex.core.service.manufacturer.hyundai.wa.bean.DMSRecord;
import de.pridanex.core.utils.CobolUtils;
import java.text.ParseException;
import java.time.LocalDateTime;

/**
 * The head of a workshop order (record KOPF).
 */
public class AuftragKopfBean {

	private String roNumber;
	private String status;
	private LocalDateTime openDateTime;
	private LocalDateTime closeDateTime;
	private LocalDateTime estimatedDateTime;
	private LocalDateTime deliveryDateTime;
	private LocalDateTime lastModifiedDateTime;
	private String workType;
	private String serviceType;
	/**
	 * kmStandEroeffnung and employeeId are primitive ints, so a bean built with the constructor
	 * reports 0 for them, while its other fields are null.
	 */
	private int kmStandEroeffnung;
	private int employeeId;
	private String employeeName;
	private String paymentMethod;
	private String dmsAppointmentNo;

	public AuftragKopfBean() {
	}

	/**
	 * The bean of the KOPF record whose columns start at start.
	 */
	public static AuftragKopfBean parse(String[] values, int start) throws ParseException, CobolUtils.TransformationException {
		
		AuftragKopfBean bean = new AuftragKopfBean();
		// i advances once per field; with start = 1, roNumber is column 1, the five date-times are
		// columns 3 to 7 and dmsAppointmentNo is column 14.
		int i = start;
		bean.roNumber = DMSRecord.text(values, i++);
		bean.status = DMSRecord.text(values, i++);
		// The five timestamps are parsed with the date-time helper; a ParseException or
		// TransformationException from it ends parse without a bean.
		bean.openDateTime = DMSRecord.dateTime(values, i++);
		bean.closeDateTime = DMSRecord.dateTime(values, i++);
		bean.estimatedDateTime = DMSRecord.dateTime(values, i++);
		bean.deliveryDateTime = DMSRecord.dateTime(values, i++);
		bean.lastModifiedDateTime = DMSRecord.dateTime(values, i++);
		bean.workType = DMSRecord.text(values, i++);
		bean.serviceType = DMSRecord.text(values, i++);
		// The two int columns come from the integer helper and are stored as primitives.
		bean.kmStandEroeffnung = DMSRecord.integer(values, i++);
		bean.employeeId = DMSRecord.integer(values, i++);
		bean.employeeName = DMSRecord.text(values, i++);
		bean.paymentMethod = DMSRecord.text(values, i++);
		bean.dmsAppointmentNo = DMSRecord.text(values, i++);
		
		return bean;
	}

	/**
	 * The KOPF record of this bean (as parse reads it).
	 */
	public String toRecord() {
		
		// Same field order as parse; the two int fields are passed boxed and the timestamps as
		// LocalDateTime objects.
		return DMSRecord.join("KOPF", roNumber, status, openDateTime, closeDateTime, estimatedDateTime, deliveryDateTime, lastModifiedDateTime, workType, serviceType, kmStandEroeffnung, employeeId, employeeName, paymentMethod, dmsAppointmentNo);
	}

	public String getRoNumber() {
		
		return roNumber;
	}

	public void setRoNumber(String roNumber) {
		
		this.roNumber = roNumber;
	}

	public String getStatus() {
		
		return status;
	}

	public LocalDateTime getOpenDateTime() {
		
		return openDateTime;
	}

	public LocalDateTime getCloseDateTime() {
		
		return closeDateTime;
	}

	public LocalDateTime getEstimatedDateTime() {
		
		return estimatedDateTime;
	}

	public LocalDateTime getDeliveryDateTime() {
		
		return deliveryDateTime;
	}

	public LocalDateTime getLastModifiedDateTime() {
		
		return lastModifiedDateTime;
	}

	public String getWorkType() {
		
		return workType;
	}

	public String getServiceType() {
		
		return serviceType;
	}

	public int getKmStandEroeffnung() {
		
		return kmStandEroeffnung;
	}

	public void setKmStandEroeffnung(int kmStandEroeffnung) {
		
		this.kmStandEroeffnung = kmStandEroeffnung;
	}

	public int getEmployeeId() {
		
		return employeeId;
	}

	public String getEmployeeName() {
		
		return employeeName;
	}

	public String getPaymentMethod() {
		
		return paymentMethod;
	}

	public String getDmsAppointmentNo() {
		
		return dmsAppointmentNo;
	}
}
