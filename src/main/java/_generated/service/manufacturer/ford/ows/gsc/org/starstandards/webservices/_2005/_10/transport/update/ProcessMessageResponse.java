/*
 * Response root element of the transport namespace, returned by
 * StarTransportPortType.processMessage. Like the request, it wraps a single Payload of Content
 * entries.
 */
package _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ProcessMessageResponse", propOrder = {"payload"})
@XmlRootElement(name = "ProcessMessageResponse")
public class ProcessMessageResponse {

	// Null when the answer has no payload element, so check it before calling getContent.
	@XmlElement(name = "payload")
	protected Payload payload;

	public Payload getPayload() {
		return payload;
	}

	public void setPayload(Payload value) {
		this.payload = value;
	}
}
