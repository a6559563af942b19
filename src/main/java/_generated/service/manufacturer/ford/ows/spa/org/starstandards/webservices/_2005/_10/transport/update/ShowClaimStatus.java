/*
 * Root element ShowClaimStatus in the STAR/5 namespace, which holds a list of ClaimStatus entries.
 * When it is the element of a Content entry, it is unmarshalled into this class through the
 * package ObjectFactory.
 */
package _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update;

import java.util.ArrayList;
import java.util.List;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ShowClaimStatus", namespace = "http://www.starstandard.org/STAR/5", propOrder = {"claimStatus"})
@XmlRootElement(name = "ShowClaimStatus", namespace = "http://www.starstandard.org/STAR/5")
public class ShowClaimStatus {

	// Each ClaimStatus child becomes one list entry, kept in document order.
	@XmlElement(name = "ClaimStatus")
	protected List<ClaimStatus> claimStatus;

	public List<ClaimStatus> getClaimStatus() {
		// Created lazily, so a document without entries yields an empty list, never null.
		if (claimStatus == null) {
			claimStatus = new ArrayList<>();
		}
		return claimStatus;
	}
}
