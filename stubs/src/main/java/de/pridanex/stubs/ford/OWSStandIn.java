package de.pridanex.stubs.ford;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.io.IOUtils;
import org.apache.cxf.binding.soap.SoapHeader;
import org.apache.cxf.headers.Header;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import _generated.service.manufacturer.ford.ows.pro.ford.warrantyclaim.extended.repairorder.v1_0.Job;
import _generated.service.manufacturer.ford.ows.pro.ford.warrantyclaim.extended.repairorder.v1_0.RepairOrder;
import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.AcknowledgeRepairOrder;
import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.ClaimStatus;
import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.GetClaimStatus;
import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.ShowClaimStatus;
import _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.ShowStandardCodes;
import _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.StandardCode;

/**
 * Stand-in for Fordstar OWS (Online Warranty System): two STAR transport endpoints on loopback,
 * warranty claims (/ows/WarrantyClaim) and standard codes (/ows/StandardCodes). The dealer comes from
 * the header FordDealerIdentity/SiteCode. A repair order becomes a claim when its VIN has 17
 * characters and its jobs name known labour codes (stubs/ford/ows-data.json); its amount is hours
 * times the labour rate. Each status request moves an open claim one step on (SUBMITTED, IN_REVIEW,
 * PAID); answers come in pages of two claims (header MoreData). Like Fordstar, it keeps document IDs
 * without a leading 0.
 */
public class OWSStandIn {

	private static final int PAGE_SIZE = 2;
	private static final String[] STEPS = {"SUBMITTED", "IN_REVIEW", "PAID"};

	private final JSONObject data;
	/** Claims by dealer site code */
	private final Map<String, List<ClaimStatus>> claims = new ConcurrentHashMap<>();
	private SoapStandInServer server;
	private String warrantyClaimAddress;
	private String standardCodesAddress;

	public OWSStandIn() throws Exception {
		try (InputStream in = OWSStandIn.class.getResourceAsStream("/stubs/ford/ows-data.json")) {
			data = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
		}
	}

	public void start() throws Exception {
		server = new SoapStandInServer();
		warrantyClaimAddress = server.publish("/ows/WarrantyClaim", new WarrantyClaim(), "/stubs/ford/ows.p12", "ford");
		standardCodesAddress = server.publish("/ows/StandardCodes", new StandardCodes(), "/stubs/ford/ows.p12", "ford");
	}

	public void stop() throws Exception {
		server.close();
	}

	public String getWarrantyClaimAddress() {
		return warrantyClaimAddress;
	}

	public String getStandardCodesAddress() {
		return standardCodesAddress;
	}

	/** The claims of the dealer (site code "DEU" + dealer number) */
	private List<ClaimStatus> getClaims(String siteCode) {
		return claims.computeIfAbsent(siteCode, k -> new ArrayList<>());
	}

	private static String siteCode(WebServiceContext context) {
		List<?> headers = (List<?>) context.getMessageContext().get(Header.HEADER_LIST);
		for (Object header : headers == null ? List.of() : headers) {
			if (header instanceof SoapHeader && ((SoapHeader) header).getObject() instanceof Element) {
				Element element = (Element) ((SoapHeader) header).getObject();
				if ("FordDealerIdentity".equals(element.getLocalName()) && element.getFirstChild() != null) {
					return element.getTextContent().trim();
				}
			}
		}
		throw new IllegalArgumentException("Header FordDealerIdentity/SiteCode fehlt");
	}

	private static Object unwrap(Object any) {
		return any instanceof JAXBElement ? ((JAXBElement<?>) any).getValue() : any;
	}

	private synchronized AcknowledgeRepairOrder claim(String siteCode, RepairOrder order) {
		AcknowledgeRepairOrder answer = new AcknowledgeRepairOrder();
		String documentId = order.getDocumentId() != null && order.getDocumentId().startsWith("0") ? order.getDocumentId().substring(1) : order.getDocumentId();
		answer.setDocumentId(documentId);
		List<String> problems = new ArrayList<>();
		if (order.getVin() == null || order.getVin().length() != 17) {
			problems.add("VIN '" + order.getVin() + "' hat nicht 17 Zeichen");
		}
		if (order.getJob().isEmpty()) {
			problems.add("Auftrag ohne Arbeitsposition");
		}
		BigDecimal amount = BigDecimal.ZERO;
		for (Job job : order.getJob()) {
			if (!data.getJSONObject("standardCodes").has(String.valueOf(job.getLaborCode()))) {
				problems.add("Arbeitscode '" + job.getLaborCode() + "' unbekannt");
			}
			else if (job.getHours() != null) {
				amount = amount.add(job.getHours().multiply(new BigDecimal(data.getString("laborRate"))));
			}
		}
		if (!problems.isEmpty()) {
			answer.setStatus("REJECTED");
			answer.setMessage(String.join("; ", problems));
			return answer;
		}
		List<ClaimStatus> dealerClaims = getClaims(siteCode);
		ClaimStatus claim = new ClaimStatus();
		claim.setDocumentId(documentId);
		claim.setClaimNumber(siteCode + "-" + (dealerClaims.size() + 1));
		claim.setStatus(STEPS[0]);
		claim.setAmount(amount);
		dealerClaims.add(claim);
		answer.setClaimNumber(claim.getClaimNumber());
		answer.setStatus(claim.getStatus());
		answer.setMessage("Garantieantrag angelegt, Betrag " + amount);
		return answer;
	}

	private synchronized ShowClaimStatus status(String siteCode, GetClaimStatus request, List<Header> responseHeaders) throws Exception {
		List<ClaimStatus> selected = new ArrayList<>();
		for (ClaimStatus claim : getClaims(siteCode)) {
			if ("Reconciliation".equals(request.getClaimType()) || request.getDocumentId().contains(claim.getDocumentId())) {
				selected.add(claim);
			}
		}
		ShowClaimStatus answer = new ShowClaimStatus();
		int from = Math.max(0, request.getPage() - 1) * PAGE_SIZE;
		for (ClaimStatus claim : selected.subList(Math.min(from, selected.size()), Math.min(from + PAGE_SIZE, selected.size()))) {
			int step = List.of(STEPS).indexOf(claim.getStatus());
			if (step >= 0 && step < STEPS.length - 1) {
				claim.setStatus(STEPS[step + 1]);
			}
			claim.setMessage("Status " + claim.getStatus());
			answer.getClaimStatus().add(claim);
		}
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element moreData = document.createElementNS("http://www.starstandard.org/STAR/5", "MoreData");
		moreData.setTextContent(String.valueOf(from + PAGE_SIZE < selected.size()));
		responseHeaders.add(new SoapHeader(new QName("http://www.starstandard.org/STAR/5", "MoreData"), moreData));
		return answer;
	}

	@WebService(endpointInterface = "_generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.StarTransportPortType", serviceName = "StarTransport", portName = "StarTransportPort", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport")
	public class WarrantyClaim implements _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.StarTransportPortType {

		@Resource
		private WebServiceContext context;

		@Override
		public _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.ProcessMessageResponse processMessage(_generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.ProcessMessage parameters) {
			String siteCode = siteCode(context);
			List<Header> responseHeaders = new ArrayList<>();
			_generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.Payload payload = new _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.Payload();
			for (_generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.Content content : parameters.getPayload().getContent()) {
				Object bod = unwrap(content.getAny());
				_generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.Content answer = new _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.Content();
				answer.setId(content.getId());
				try {
					if (bod instanceof RepairOrder) {
						answer.setAny(claim(siteCode, (RepairOrder) bod));
					}
					else if (bod instanceof GetClaimStatus) {
						answer.setAny(status(siteCode, (GetClaimStatus) bod, responseHeaders));
					}
					else {
						throw new IllegalArgumentException("Unbekannter Inhalt " + (bod instanceof Node ? ((Node) bod).getLocalName() : bod));
					}
				}
				catch (RuntimeException e) {
					throw e;
				}
				catch (Exception e) {
					throw new IllegalStateException(e);
				}
				payload.getContent().add(answer);
			}
			context.getMessageContext().put(Header.HEADER_LIST, responseHeaders);
			_generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.ProcessMessageResponse response = new _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.ProcessMessageResponse();
			response.setPayload(payload);
			return response;
		}
	}

	@WebService(endpointInterface = "_generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.StarTransportPortType", serviceName = "StarTransport", portName = "StarTransportPort", targetNamespace = "http://www.starstandards.org/webservices/2005/10/transport")
	public class StandardCodes implements _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.StarTransportPortType {

		@Resource
		private WebServiceContext context;

		@Override
		public _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.ProcessMessageResponse processMessage(_generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.ProcessMessage parameters) {
			siteCode(context);
			ShowStandardCodes codes = new ShowStandardCodes();
			JSONObject standardCodes = data.getJSONObject("standardCodes");
			for (String code : new java.util.TreeSet<>(standardCodes.keySet())) {
				StandardCode standardCode = new StandardCode();
				standardCode.setCode(code);
				standardCode.setDescription(standardCodes.getString(code));
				codes.getStandardCode().add(standardCode);
			}
			_generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.Content answer = new _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.Content();
			answer.setId("1");
			answer.setAny(codes);
			_generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.ProcessMessageResponse response = new _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.ProcessMessageResponse();
			response.setPayload(new _generated.service.manufacturer.ford.ows.gsc.org.starstandards.webservices._2005._10.transport.update.Payload());
			response.getPayload().getContent().add(answer);
			return response;
		}
	}
}
