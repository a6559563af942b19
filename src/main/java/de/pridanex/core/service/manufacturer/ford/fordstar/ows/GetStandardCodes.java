/*
 * Requests the standard codes from OWS once for each OWS-enabled company and passes each answer to
 * the DMS as typ SC. start creates the port and shutdown drops it, so executeGetStandardCodes
 * needs start to have run first. Every company uses the same port, which prepare re-points and
 * gives the dealer header before each call. A failure for one company is logged, and the loop goes
 * on with the next.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.Content;
import _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.Payload;
import _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.ProcessMessage;
import _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.ShowStandardCodes;
import _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.StarTransport;
import _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.StarTransportPortType;

import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;

import javax.xml.bind.JAXBElement;

import org.apache.log4j.Logger;

/**
 * Fetches the standard codes (labour and condition codes) of Fordstar OWS for each dealer and hands
 * them to the DMS (typ "SC").
 */
public class GetStandardCodes extends OWSWorker {

	private static Logger logger = Logger.getLogger(GetStandardCodes.class);

	static final String ADDRESS_SETTING = "ford.ows.standard-codes.url";

	/**
	 * Null until start runs and again after shutdown.
	 */
	private StarTransportPortType port;

	public GetStandardCodes(FordService fordService, OWSContext owsContext) {
		super(fordService, owsContext);
	}

	@Override
	void start() {
		port = new StarTransport().getStarTransportPort();
	}

	@Override
	void shutdown() {
		port = null;
	}

	void executeGetStandardCodes() {
		for (CompanyConfiguration configuration : getOwsCompanies()) {
			try {
				prepare(port, ADDRESS_SETTING, StarTransport.ADDRESS, configuration);
				Content content = new Content();
				content.setId("1");
				// The request payload is an empty GetStandardCodes element. The fully qualified
				// name avoids a clash with this class's own name.
				content.setAny(new _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.GetStandardCodes());
				ProcessMessage message = new ProcessMessage();
				message.setPayload(new Payload());
				message.getPayload().getContent().add(content);
				ShowStandardCodes codes = null;
				for (Content answer : port.processMessage(message).getPayload().getContent()) {
					// The any content may arrive wrapped in a JAXBElement or as the bound object,
					// and unwrapping lets both match. If several ShowStandardCodes come back, the
					// last one wins.
					Object any = answer.getAny() instanceof JAXBElement ? ((JAXBElement<?>) answer.getAny()).getValue() : answer.getAny();
					if (any instanceof ShowStandardCodes) {
						codes = (ShowStandardCodes) any;
					}
				}
				// An answer without codes counts as a failure for this company only.
				if (codes == null) {
					throw new OWSException("Die Antwort von OWS enthielt keine Standardcodes");
				}
				handToDMS("SC", configuration.getFirma().getFirmenNr(), owsContext.getGscTransportJAXBContextLoader(), codes);
			}
			catch (OWSException | RuntimeException e) {
				// RuntimeException is caught as well, so a web-service fault for one dealer does
				// not stop the remaining dealers.
				logger.error("Die Standardcodes der Firma " + configuration.getFirma().getFirmenNr() + " konnten nicht abgerufen werden", e);
			}
		}
	}
}
