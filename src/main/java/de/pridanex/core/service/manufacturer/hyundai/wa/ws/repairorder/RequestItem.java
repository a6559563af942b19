/*
 * Describes one requested job in a repair order. It has a line number, a type, a free-text
 * description, its own service and work type, and nested lists of descriptions and service
 * packages. RepairOrder holds these through its RequestItems wrapper, and each ServicePackage
 * holds the OP codes and parts. JAXB maps the fields directly in propOrder order, and the
 * accessors just pass references.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RequestItem", propOrder = { "serviceLineNumber", "requestItemType", "requestDescription", "serviceType", "workType", "descriptions", "servicePackages" })
public class RequestItem {

	// Kept as a string, so the number's format stays exactly as sent; a leading zero in 01
	// survives.
	@XmlElement(name = "ServiceLineNumber")
	protected String serviceLineNumber;

	@XmlElement(name = "RequestItemType")
	protected String requestItemType;

	@XmlElement(name = "RequestDescription")
	protected String requestDescription;

	// ServiceType and WorkType repeat the same-named fields of RepairOrder at item level. Nothing
	// here ties the two together, so each must be set on its own.
	@XmlElement(name = "ServiceType")
	protected String serviceType;

	@XmlElement(name = "WorkType")
	protected String workType;

	// A null wrapper omits Descriptions, while a non-null empty one still writes the element.
	// ServicePackages behaves the same.
	@XmlElement(name = "Descriptions")
	protected ArrayOfDescription descriptions;

	@XmlElement(name = "ServicePackages")
	protected ArrayOfServicePackage servicePackages;

	public String getServiceLineNumber() {
		
		return serviceLineNumber;
	}

	public void setServiceLineNumber(String value) {
		
		this.serviceLineNumber = value;
	}

	public String getRequestItemType() {
		
		return requestItemType;
	}

	public void setRequestItemType(String value) {
		
		this.requestItemType = value;
	}

	public String getRequestDescription() {
		
		return requestDescription;
	}

	public void setRequestDescription(String value) {
		
		this.requestDescription = value;
	}

	public String getServiceType() {
		
		return serviceType;
	}

	public void setServiceType(String value) {
		
		this.serviceType = value;
	}

	public String getWorkType() {
		
		return workType;
	}

	public void setWorkType(String value) {
		
		this.workType = value;
	}

	public ArrayOfDescription getDescriptions() {
		
		return descriptions;
	}

	public void setDescriptions(ArrayOfDescription value) {
		
		this.descriptions = value;
	}

	public ArrayOfServicePackage getServicePackages() {
		
		return servicePackages;
	}

	public void setServicePackages(ArrayOfServicePackage value) {
		
		this.servicePackages = value;
	}
}
