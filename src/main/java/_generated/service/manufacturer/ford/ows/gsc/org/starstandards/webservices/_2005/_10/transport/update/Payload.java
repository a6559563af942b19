/*
 * Ordered list of Content entries carried by a ProcessMessage or its response.
 */
package _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Payload", propOrder = {"content"})
public class Payload {

	@XmlElement(name = "content")
	protected List<Content> content;

	public List<Content> getContent() {
		// Created on first access, so the getter never returns null. There is no setter, so
		// callers add entries to the returned list itself.
		if (content == null) {
			content = new ArrayList<>();
		}
		return content;
	}
}
