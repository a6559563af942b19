package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import de.pridanex.api.cobol.CobolParameter;
import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.cobol.CobolString;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.shared.JAXBContextLoader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.ws.BindingProvider;

import org.apache.cxf.binding.soap.SoapHeader;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.headers.Header;
import org.w3c.dom.Node;

/**
 * Common part of the OWS workers: the Fordstar port of a dealer (address from the server settings,
 * dealer identity header) and the hand-over of a result file to the DMS (001OWSR6.cob).
 */
abstract class OWSWorker {

	private static final String SECURITY_NAMESPACE = "urn:ford/star/security/v1.0";

	protected final FordService fordService;
	protected final OWSContext owsContext;

	OWSWorker(FordService fordService, OWSContext owsContext) {
		this.fordService = fordService;
		this.owsContext = owsContext;
	}

	void start() throws JAXBException {
	}

	void shutdown() {
	}

	/**
	 * The companies with OWS switched on and a dealer number.
	 */
	protected List<CompanyConfiguration> getOwsCompanies() {
		List<CompanyConfiguration> companies = new ArrayList<>();
		for (CompanyConfiguration configuration : fordService.getCompanyConfigurations()) {
			if (configuration.isOwsEnabled() && configuration.getDealerNumber() != null && !configuration.getDealerNumber().isEmpty()) {
				companies.add(configuration);
			}
		}
		return companies;
	}

	/**
	 * Points the port at the address of the server setting (default: the address of the service)
	 * and sets the Fordstar dealer identity (site code "DEU" and dealer number) for its next calls.
	 */
	protected void prepare(Object port, String addressSetting, String defaultAddress, CompanyConfiguration configuration) throws OWSException {
		Map<String, Object> ctx = ((BindingProvider) port).getRequestContext();
		ctx.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, fordService.getServerContext().getServerProperties().getProperty(addressSetting, defaultAddress));
		try {
			SOAPFactory sf = SOAPFactory.newInstance();
			SOAPElement identity = sf.createElement(new QName(SECURITY_NAMESPACE, "FordDealerIdentity", "fordID"));
			SOAPElement siteCode = sf.createElement(new QName(SECURITY_NAMESPACE, "SiteCode", "fordID"));
			siteCode.setTextContent("DEU" + configuration.getDealerNumber());
			identity.addChildElement(siteCode);
			List<Header> headers = new ArrayList<>();
			headers.add(new SoapHeader(new QName(SECURITY_NAMESPACE, "FordDealerIdentity"), identity));
			ctx.put(Header.HEADER_LIST, headers);
		}
		catch (SOAPException e) {
			throw new OWSException("Der Fordstar-Header konnte nicht erstellt werden", e);
		}
	}

	/**
	 * Whether the last answer of the port said that more data are waiting (header MoreData).
	 */
	protected static boolean isMoreDataAvailable(Object port) {
		List<?> headers = (List<?>) ClientProxy.getClient(port).getResponseContext().get(Header.HEADER_LIST);
		if (headers == null) {
			return false;
		}
		for (Object header : headers) {
			if (header instanceof SoapHeader && ((SoapHeader) header).getObject() instanceof Node) {
				Node element = (Node) ((SoapHeader) header).getObject();
				if ("MoreData".equals(element.getLocalName())) {
					return Boolean.parseBoolean(element.getTextContent().trim());
				}
			}
		}
		return false;
	}

	/**
	 * Writes the answer as XML (ISO-8859-1) into a new file of the DMS tmp folder and hands the file
	 * to 001OWSR6.cob (typ, firma, data = file name).
	 */
	protected void handToDMS(String typ, int companyCode, JAXBContextLoader loader, Object answer) throws OWSException {
		File file = null;
		try {
			file = File.createTempFile("ows" + typ.toLowerCase(), ".xml", fordService.getServerContext().getDmsEngine().getDmsTmpPath());
			Marshaller marshaller = loader.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_ENCODING, "ISO-8859-1");
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.marshal(answer, file);

			CobolParameter params = new CobolParameter("typ", "firma", "data");
			params.setParameter("typ", new CobolString(2, typ));
			params.setParameter("firma", "" + companyCode);
			params.setParameter("data", new CobolString(250, file.getName()));
			fordService.getServerContext().getDmsEngine().getCobolEngine().callProgram(OWSContext.COBOL_PROGRAM, params);
		}
		catch (IOException | JAXBException e) {
			if (file != null) {
				file.delete();
			}
			throw new OWSException("Das Ergebnis konnte nicht f\u00fcr das DMS geschrieben werden: " + e.getLocalizedMessage(), e);
		}
		catch (CobolRuntimeException e) {
			if (file != null) {
				file.delete();
			}
			throw new OWSException("Fehler bei der Ausf\u00fchrung des Programms '" + OWSContext.COBOL_PROGRAM + "': " + e.getLocalizedMessage(), e);
		}
	}
}
