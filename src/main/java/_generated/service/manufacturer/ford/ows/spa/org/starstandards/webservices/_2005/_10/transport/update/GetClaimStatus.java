/*
 * Root element GetClaimStatus in the STAR/5 namespace: a query made of a ClaimType, a Page number
 * and any number of DocumentId values, written in that order.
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
@XmlType(name = "GetClaimStatus", namespace = "http://www.starstandard.org/STAR/5", propOrder = {"claimType", "page", "documentId"})
@XmlRootElement(name = "GetClaimStatus", namespace = "http://www.starstandard.org/STAR/5")
public class GetClaimStatus {

	@XmlElement(name = "ClaimType")
	protected String claimType;
	// Page is a primitive int, so it is always marshalled; if it was never set it is written as 0.
	@XmlElement(name = "Page")
	protected int page;
	// Each string becomes one repeated DocumentId element, and an empty list writes none.
	@XmlElement(name = "DocumentId")
	protected List<String> documentId;

	public String getClaimType() {
		return claimType;
	}

	public void setClaimType(String value) {
		this.claimType = value;
	}

	public int getPage() {
		return page;
	}

	public void setPage(int value) {
		this.page = value;
	}

	public List<String> getDocumentId() {
		// Created lazily, so the getter never returns null. There is no setter, so callers add ids
		// to the returned list itself.
		if (documentId == null) {
			documentId = new ArrayList<>();
		}
		return documentId;
	}
}
