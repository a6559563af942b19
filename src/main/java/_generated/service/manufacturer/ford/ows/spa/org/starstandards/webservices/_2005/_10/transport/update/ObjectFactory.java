/*
 * JAXB registry of the warranty-claim transport package, with one factory method per bound class.
 * Through the port's XmlSeeAlso it makes AcknowledgeRepairOrder, GetClaimStatus and
 * ShowClaimStatus known, so they can be unmarshalled from the untyped element of a Content entry.
 */
package _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory {

	public ProcessMessage createProcessMessage() {
		return new ProcessMessage();
	}

	public ProcessMessageResponse createProcessMessageResponse() {
		return new ProcessMessageResponse();
	}

	public Payload createPayload() {
		return new Payload();
	}

	public Content createContent() {
		return new Content();
	}

	public AcknowledgeRepairOrder createAcknowledgeRepairOrder() {
		return new AcknowledgeRepairOrder();
	}

	public GetClaimStatus createGetClaimStatus() {
		return new GetClaimStatus();
	}

	public ShowClaimStatus createShowClaimStatus() {
		return new ShowClaimStatus();
	}

	public ClaimStatus createClaimStatus() {
		return new ClaimStatus();
	}
}
