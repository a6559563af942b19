/*
 * Carries one repair order as exchanged with the service. It holds the DMS identifiers and status;
 * the open, close, estimated and actual delivery timestamps; work and service type; intake
 * mileage; SA employee data; payment method; last change time; and the nested customers, vehicle
 * and request items. It is the payload of RepairOrderCreateChangeRequest. JAXB binds the fields
 * directly in propOrder sequence, and the accessors only copy references, so nested objects are
 * shared between whoever sets them and this order.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import java.math.BigDecimal;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * propOrder entries must equal the field names, such as dMSDealerID with its lower-case first
 * letter, not the element names like DMSDealerID. Otherwise building the JAXB context fails.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RepairOrder", propOrder = { "dMSDealerID", "dMSRONo", "dMSROStatus", "openDateTimeLocal", "closeDateTimeLocal", "estimatedDeliveryDateTimeLocal", "deliveryDateTimeLocal", "workType", "serviceType", "inMileage", "sAEmployeeID", "sAEmployeeName", "paymentMethod", "lastModifiedDateTimeUTC", "dMSAppointmentNo", "customers", "vehicle", "requestItems" })
public class RepairOrder {

	@XmlElement(name = "DMSDealerID")
	protected String dMSDealerID;

	@XmlElement(name = "DMSRONo")
	protected String dMSRONo;

	@XmlElement(name = "DMSROStatus")
	protected String dMSROStatus;

	// The dateTime schema type makes JAXB write exactly the fields and offset set on the
	// XMLGregorianCalendar. No time zone is imposed here, so a calendar without a zone is written
	// without an offset.
	@XmlElement(name = "OpenDateTimeLocal")
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar openDateTimeLocal;

	@XmlElement(name = "CloseDateTimeLocal")
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar closeDateTimeLocal;

	@XmlElement(name = "EstimatedDeliveryDateTimeLocal")
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar estimatedDeliveryDateTimeLocal;

	@XmlElement(name = "DeliveryDateTimeLocal")
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar deliveryDateTimeLocal;

	@XmlElement(name = "WorkType")
	protected String workType;

	@XmlElement(name = "ServiceType")
	protected String serviceType;

	// BigDecimal, so a fractional reading survives unrounded. A null leaves the InMileage element
	// out.
	@XmlElement(name = "InMileage")
	protected BigDecimal inMileage;

	@XmlElement(name = "SAEmployeeID")
	protected String sAEmployeeID;

	@XmlElement(name = "SAEmployeeName")
	protected String sAEmployeeName;

	@XmlElement(name = "PaymentMethod")
	protected String paymentMethod;

	// Mapped like the other timestamps. Any conversion to UTC is up to whoever fills the calendar,
	// because nothing here adjusts it.
	@XmlElement(name = "LastModifiedDateTimeUTC")
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar lastModifiedDateTimeUTC;

	@XmlElement(name = "DMSAppointmentNo")
	protected String dMSAppointmentNo;

	// A null wrapper omits the Customers element entirely, while a non-null empty wrapper still
	// writes it. The same holds for Vehicle and RequestItems below.
	@XmlElement(name = "Customers")
	protected ArrayOfCustomer customers;

	@XmlElement(name = "Vehicle")
	protected Vehicle vehicle;

	@XmlElement(name = "RequestItems")
	protected ArrayOfRequestItem requestItems;

	public String getDMSDealerID() {
		
		return dMSDealerID;
	}

	public void setDMSDealerID(String value) {
		
		this.dMSDealerID = value;
	}

	public String getDMSRONo() {
		
		return dMSRONo;
	}

	public void setDMSRONo(String value) {
		
		this.dMSRONo = value;
	}

	public String getDMSROStatus() {
		
		return dMSROStatus;
	}

	public void setDMSROStatus(String value) {
		
		this.dMSROStatus = value;
	}

	public XMLGregorianCalendar getOpenDateTimeLocal() {
		
		return openDateTimeLocal;
	}

	public void setOpenDateTimeLocal(XMLGregorianCalendar value) {
		
		this.openDateTimeLocal = value;
	}

	public XMLGregorianCalendar getCloseDateTimeLocal() {
		
		return closeDateTimeLocal;
	}

	public void setCloseDateTimeLocal(XMLGregorianCalendar value) {
		
		this.closeDateTimeLocal = value;
	}

	public XMLGregorianCalendar getEstimatedDeliveryDateTimeLocal() {
		
		return estimatedDeliveryDateTimeLocal;
	}

	public void setEstimatedDeliveryDateTimeLocal(XMLGregorianCalendar value) {
		
		this.estimatedDeliveryDateTimeLocal = value;
	}

	public XMLGregorianCalendar getDeliveryDateTimeLocal() {
		
		return deliveryDateTimeLocal;
	}

	public void setDeliveryDateTimeLocal(XMLGregorianCalendar value) {
		
		this.deliveryDateTimeLocal = value;
	}

	public String getWorkType() {
		
		return workType;
	}

	public void setWorkType(String value) {
		
		this.workType = value;
	}

	public String getServiceType() {
		
		return serviceType;
	}

	public void setServiceType(String value) {
		
		this.serviceType = value;
	}

	public BigDecimal getInMileage() {
		
		return inMileage;
	}

	public void setInMileage(BigDecimal value) {
		
		this.inMileage = value;
	}

	public String getSAEmployeeID() {
		
		return sAEmployeeID;
	}

	public void setSAEmployeeID(String value) {
		
		this.sAEmployeeID = value;
	}

	public String getSAEmployeeName() {
		
		return sAEmployeeName;
	}

	public void setSAEmployeeName(String value) {
		
		this.sAEmployeeName = value;
	}

	public String getPaymentMethod() {
		
		return paymentMethod;
	}

	public void setPaymentMethod(String value) {
		
		this.paymentMethod = value;
	}

	public XMLGregorianCalendar getLastModifiedDateTimeUTC() {
		
		return lastModifiedDateTimeUTC;
	}

	public void setLastModifiedDateTimeUTC(XMLGregorianCalendar value) {
		
		this.lastModifiedDateTimeUTC = value;
	}

	public String getDMSAppointmentNo() {
		
		return dMSAppointmentNo;
	}

	public void setDMSAppointmentNo(String value) {
		
		this.dMSAppointmentNo = value;
	}

	// Returns the stored wrapper itself, so changes made through it alter this order.
	public ArrayOfCustomer getCustomers() {
		
		return customers;
	}

	public void setCustomers(ArrayOfCustomer value) {
		
		this.customers = value;
	}

	public Vehicle getVehicle() {
		
		return vehicle;
	}

	public void setVehicle(Vehicle value) {
		
		this.vehicle = value;
	}

	public ArrayOfRequestItem getRequestItems() {
		
		return requestItems;
	}

	public void setRequestItems(ArrayOfRequestItem value) {
		
		this.requestItems = value;
	}
}
