/*
 * Fetches claim statuses from OWS for each OWS company, page by page, and merges them into one
 * ShowClaimStatus. It writes each status and message onto the stored repair orders with the same
 * claim number, then passes the merged result to the DMS as typ CS. ClaimStatus asks only about
 * document ids of orders that have a claim number and an unsettled status, while Reconciliation
 * sends no document ids. start must build the port first. A failure for one company is logged, and
 * the next company follows.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.ClaimStatus;
import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.Content;
import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.GetClaimStatus;
import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.Payload;
import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.ProcessMessage;
import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.ShowClaimStatus;
import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.StarTransport;
import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.StarTransportPortType;

import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBElement;

import org.apache.log4j.Logger;

/**
 * Asks Fordstar OWS for the status of the claims: ClaimStatus for the claims of the sent repair
 * orders that are not settled yet, Reconciliation for all claims of the dealer. The answers (one or
 * more pages, header MoreData) update the stored repair orders and go to the DMS (typ "CS").
 */
public class RequestClaimStatus extends OWSWorker {

	/**
	 * The constant names are sent as the claim type, so renaming a constant changes the request.
	 */
	public enum ClaimType {
		Reconciliation, ClaimStatus
	}

	private static Logger logger = Logger.getLogger(RequestClaimStatus.class);

	/** Settled claims: no further status request */
	private static final String SETTLED = "'PAID', 'REJECTED'";

	/**
	 * Null until start runs and after shutdown.
	 */
	private StarTransportPortType port;

	public RequestClaimStatus(FordService fordService, OWSContext owsContext) {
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

	void executeClaimStatusRequest(ClaimType claimType) {
		for (CompanyConfiguration configuration : getOwsCompanies()) {
			int companyCode = configuration.getFirma().getFirmenNr();
			try (Connection connection = fordService.getServerContext().getDatabaseEngine().getConnection()) {
				GetClaimStatus request = new GetClaimStatus();
				request.setClaimType(claimType.name());
				if (claimType == ClaimType.ClaimStatus) {
					PreparedStatement statement = connection.prepareStatement("SELECT document_id FROM ford_ows_repair_order WHERE company_number = ? AND claim_number IS NOT NULL AND status NOT IN (" + SETTLED + ")");
					statement.setInt(1, companyCode);
					ResultSet rs = statement.executeQuery();
					List<String> documentIds = new ArrayList<>();
					while (rs.next()) {
						documentIds.add(rs.getString(1));
					}
					// With no open claim, this company sends no request at all and nothing goes to
					// the DMS.
					if (documentIds.isEmpty()) {
						continue;
					}
					request.getDocumentId().addAll(OWSContext.stripDocumentId(documentIds));
				}

				ShowClaimStatus result = new ShowClaimStatus();
				// Starts true so the first page is always requested. For example, if page 1
				// answers MoreData true and page 2 answers false, exactly two requests go out.
				boolean moreData = true;
				for (int page = 1; moreData; page++) {
					// prepare is repeated for every page and uses the warranty-claim address
					// setting of ProcessRepairOrder.
					prepare(port, ProcessRepairOrder.ADDRESS_SETTING, StarTransport.ADDRESS, configuration);
					// The same request object is reused for every page, and only its page number
					// changes.
					request.setPage(page);
					Content content = new Content();
					content.setId("1");
					content.setAny(request);
					ProcessMessage message = new ProcessMessage();
					message.setPayload(new Payload());
					message.getPayload().getContent().add(content);
					for (Content answer : port.processMessage(message).getPayload().getContent()) {
						Object any = answer.getAny() instanceof JAXBElement ? ((JAXBElement<?>) answer.getAny()).getValue() : answer.getAny();
						if (any instanceof ShowClaimStatus) {
							result.getClaimStatus().addAll(((ShowClaimStatus) any).getClaimStatus());
						}
					}
					// Read from the response context of the call just made. A missing header, or a
					// value other than true, ends the loop.
					moreData = isMoreDataAvailable(port);
				}

				// A claim number with no stored row for this company updates nothing, but that
				// claim still goes to the DMS in the merged result.
				PreparedStatement update = connection.prepareStatement("UPDATE ford_ows_repair_order SET status = ?, message = ? WHERE company_number = ? AND claim_number = ?");
				for (ClaimStatus claimStatus : result.getClaimStatus()) {
					update.setString(1, claimStatus.getStatus());
					update.setString(2, claimStatus.getMessage());
					update.setInt(3, companyCode);
					update.setString(4, claimStatus.getClaimNumber());
					update.executeUpdate();
				}
				// The updates are committed before the DMS hand-over, so a failing hand-over keeps
				// the new statuses.
				connection.commit();
				handToDMS("CS", companyCode, owsContext.getSpaTransportJAXBContextLoader(), result);
			}
			catch (SQLException | OWSException | RuntimeException e) {
				// An error on any page ends this company before the update loop, so partial pages
				// are neither stored nor handed over.
				logger.error("Der Status der Garantieantr\u00e4ge (" + claimType + ") der Firma " + companyCode + " konnte nicht abgefragt werden", e);
			}
		}
	}
}
