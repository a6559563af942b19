/*
 * Groups the OP codes and parts of a request item under a sequence number and a ContainerYN value
 * stored as a string. OPCodes and Parts are list wrappers: null leaves the element out, while a
 * non-null empty wrapper still writes it. JAXB binds the fields directly in propOrder order.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ServicePackage", propOrder = { "sequenceNumber", "containerYN", "oPCodes", "parts" })
public class ServicePackage {

	@XmlElement(name = "SequenceNumber")
	protected String sequenceNumber;

	@XmlElement(name = "ContainerYN")
	protected String containerYN;

	// The field is named oPCodes to match propOrder, while the accessors are getOPCodes and
	// setOPCodes.
	@XmlElement(name = "OPCodes")
	protected ArrayOfOPCode oPCodes;

	@XmlElement(name = "Parts")
	protected ArrayOfPart parts;

	public String getSequenceNumber() {
		
		return sequenceNumber;
	}

	public void setSequenceNumber(String value) {
		
		this.sequenceNumber = value;
	}

	public String getContainerYN() {
		
		return containerYN;
	}

	public void setContainerYN(String value) {
		
		this.containerYN = value;
	}

	public ArrayOfOPCode getOPCodes() {
		
		return oPCodes;
	}

	public void setOPCodes(ArrayOfOPCode value) {
		
		this.oPCodes = value;
	}

	public ArrayOfPart getParts() {
		
		return parts;
	}

	public void setParts(ArrayOfPart value) {
		
		this.parts = value;
	}
}
