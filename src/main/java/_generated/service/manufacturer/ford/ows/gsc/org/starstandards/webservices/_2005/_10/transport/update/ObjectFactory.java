/*
 * JAXB registry for the standard-codes package, with one factory method per bound class, each
 * returning a new empty instance. GetStandardCodes and ShowStandardCodes are reached only through
 * Content's untyped element, so their entries here are what let lax unmarshalling turn them into
 * objects.
 */
package _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update;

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

	public GetStandardCodes createGetStandardCodes() {
		return new GetStandardCodes();
	}

	public ShowStandardCodes createShowStandardCodes() {
		return new ShowStandardCodes();
	}

	public StandardCode createStandardCode() {
		return new StandardCode();
	}
}
