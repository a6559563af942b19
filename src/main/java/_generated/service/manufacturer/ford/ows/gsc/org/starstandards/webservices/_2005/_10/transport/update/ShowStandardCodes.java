/*
 * Root element ShowStandardCodes in the STAR/5 namespace, which holds a list of StandardCode
 * entries. When it is the element of a Content entry, lax unmarshalling turns it into this class
 * through the package ObjectFactory.
 */
package _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ShowStandardCodes", namespace = "http://www.starstandard.org/STAR/5", propOrder = {"standardCode"})
@XmlRootElement(name = "ShowStandardCodes", namespace = "http://www.starstandard.org/STAR/5")
public class ShowStandardCodes {

	// Each repeated StandardCode child becomes one list entry, kept in document order.
	@XmlElement(name = "StandardCode")
	protected List<StandardCode> standardCode;

	public List<StandardCode> getStandardCode() {
		// Created lazily, so the getter never returns null; a document without codes gives an
		// empty list.
		if (standardCode == null) {
			standardCode = new ArrayList<>();
		}
		return standardCode;
	}
}
