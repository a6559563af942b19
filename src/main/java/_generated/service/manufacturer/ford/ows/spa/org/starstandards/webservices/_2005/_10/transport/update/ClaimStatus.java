/*
 * One entry of a ShowClaimStatus list, written as DocumentId, ClaimNumber, Status, Amount and
 * Message in that order. It has no root element, so it only appears nested in ShowClaimStatus.
 */
package _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ClaimStatus", namespace = "http://www.starstandard.org/STAR/5", propOrder = {"documentId", "claimNumber", "status", "amount", "message"})
public class ClaimStatus {

	@XmlElement(name = "DocumentId")
	protected String documentId;
	@XmlElement(name = "ClaimNumber")
	protected String claimNumber;
	// Status stays free text, and this class checks no set of allowed values.
	@XmlElement(name = "Status")
	protected String status;
	// BigDecimal keeps the amount exact, scale included: 12.30 stays 12.30 rather than becoming a
	// binary fraction. A null amount leaves the Amount element out.
	@XmlElement(name = "Amount")
	protected java.math.BigDecimal amount;
	@XmlElement(name = "Message")
	protected String message;

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String value) {
		this.documentId = value;
	}

	public String getClaimNumber() {
		return claimNumber;
	}

	public void setClaimNumber(String value) {
		this.claimNumber = value;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String value) {
		this.status = value;
	}

	public java.math.BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(java.math.BigDecimal value) {
		this.amount = value;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String value) {
		this.message = value;
	}
}
