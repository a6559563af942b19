/*
 * Wrapper for one entry of a warranty-claim Payload: any single XML element plus an optional id
 * attribute.
 */
package _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Content", propOrder = {"any", "id"})
public class Content {

	// With lax on, an element the port's context knows, such as RepairOrder or ShowClaimStatus,
	// becomes that class. Any other element remains a DOM element.
	@XmlAnyElement(lax = true)
	protected Object any;
	@XmlAttribute(name = "id")
	protected String id;

	public Object getAny() {
		return any;
	}

	public void setAny(Object value) {
		this.any = value;
	}

	public String getId() {
		return id;
	}

	public void setId(String value) {
		this.id = value;
	}
}
