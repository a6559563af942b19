/*
 * Sends DMS warranty repair orders to OWS and records each acknowledgement. pushRepairOrder reads
 * the XML file, stores it as a row of ford_ows_repair_order and sends it at once. execute resends,
 * in id order, every stored row of each OWS company whose sent_time is still null. send posts the
 * order, writes the acknowledgement's claim number, status and message together with sent_time
 * into the row, then hands the acknowledgement to the DMS as typ RO. start must run before either
 * entry point, because it checks the DMS unmarshaller and builds the port.
 */
package de.pridanex.core.service.manufacturer.ford.fordstar.ows;

import _generated.service.manufacturer.ford.ows.pro.ford.warrantyclaim.extended.repairorder.v1_0.RepairOrder;
import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.AcknowledgeRepairOrder;
import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.Content;
import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.Payload;
import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.ProcessMessage;
import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.ProcessMessageResponse;
import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.StarTransport;
import _generated.service.manufacturer.ford.ows.spa.org.starstandards.webservices._2005._10.transport.update.StarTransportPortType;

import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.ws.WebServiceException;

import org.apache.log4j.Logger;

/**
 * Sends the warranty repair orders of the DMS to Fordstar OWS. A pushed repair order is stored
 * (table ford_ows_repair_order) and sent at once; one that could not be sent goes with the next
 * regular run. Fordstar's acknowledgement (claim number or refusal) goes to the DMS (typ "RO").
 */
public class ProcessRepairOrder extends OWSWorker {

	private static Logger logger = Logger.getLogger(ProcessRepairOrder.class);

	static final String ADDRESS_SETTING = "ford.ows.warranty-claim.url";

	/**
	 * Null until start runs and after shutdown. One port serves all companies and is re-pointed by
	 * prepare before each send.
	 */
	private StarTransportPortType port;

	public ProcessRepairOrder(FordService fordService, OWSContext owsContext) {
		super(fordService, owsContext);
	}

	/**
	 * A JAXBException from the unmarshaller check ends start before the port is built.
	 */
	@Override
	void start() throws JAXBException {
		// Die DMS-Auftr\u00e4ge m\u00fcssen sich lesen lassen
		owsContext.getDmsJAXBContextLoader().createUnmarshaller();
		port = new StarTransport().getStarTransportPort();
	}

	@Override
	void shutdown() {
		port = null;
	}

	/**
	 * Stores the repair order of the file and sends it.
	 */
	void pushRepairOrder(CompanyConfiguration configuration, int employeeId, File file) throws OWSException {
		int companyCode = configuration.getFirma().getFirmenNr();
		// Checked only on this path. execute takes its companies from getOwsCompanies, which also
		// requires a dealer number.
		if (!configuration.isOwsEnabled()) {
			throw new OWSException("OWS ist in Firma " + companyCode + " nicht aktiviert");
		}
		String xml;
		RepairOrder repairOrder;
		try {
			// Kept as raw ISO-8859-1 text because it is stored unchanged in the table and parsed
			// again by execute on a resend.
			xml = Files.readString(file.toPath(), StandardCharsets.ISO_8859_1);
			Unmarshaller unmarshaller = owsContext.getDmsJAXBContextLoader().createUnmarshaller();
			repairOrder = (RepairOrder) unmarshaller.unmarshal(new StringReader(xml));
		}
		catch (Exception e) {
			// Any failure to read or parse lands here as OWSException naming the file, including a
			// root element that is not a RepairOrder (ClassCastException).
			throw new OWSException("Der Reparaturauftrag " + file.getName() + " konnte nicht gelesen werden: " + e.getLocalizedMessage(), e);
		}
		int id;
		// The row is committed before the send. A failed send therefore leaves the order stored
		// with sent_time null, and execute picks it up later.
		try (Connection connection = fordService.getServerContext().getDatabaseEngine().getConnection()) {
			// RETURNING id yields the generated key in the same statement. send later uses that id
			// to update this row.
			PreparedStatement statement = connection.prepareStatement("INSERT INTO ford_ows_repair_order (company_number, employee_id, document_id, repair_order, create_time) VALUES (?, ?, ?, ?, NOW()) RETURNING id");
			statement.setInt(1, companyCode);
			statement.setInt(2, employeeId);
			statement.setString(3, repairOrder.getDocumentId());
			statement.setString(4, xml);
			ResultSet rs = statement.executeQuery();
			rs.next();
			id = rs.getInt(1);
			connection.commit();
		}
		catch (SQLException e) {
			throw new OWSException("Der Reparaturauftrag konnte nicht gespeichert werden: " + e.getLocalizedMessage(), e);
		}
		try {
			send(configuration, id, repairOrder);
		}
		catch (WebServiceException e) {
			// Only a WebServiceException is reported as a scheduled retry. An OWSException from
			// send, such as a missing acknowledgement, reaches the caller unchanged, and the row
			// stays unsent as well.
			logger.warn("Der Reparaturauftrag " + repairOrder.getDocumentId() + " konnte nicht gesendet werden", e);
			// The retry time is the next fire time of the regular cron job, formatted HH:mm. For
			// example, a next fire at 10:35 yields "er wird um 10:35 Uhr erneut gesendet".
			throw new OWSException("Der Reparaturauftrag " + repairOrder.getDocumentId() + " konnte nicht an OWS gesendet werden (" + e.getLocalizedMessage() + "); er wird um "
					+ new SimpleDateFormat("HH:mm").format(owsContext.getRegularlyCronNextFireTime()) + " Uhr erneut gesendet", e);
		}
	}

	/**
	 * Sends the stored repair orders that are not sent yet.
	 */
	void execute() {
		for (CompanyConfiguration configuration : getOwsCompanies()) {
			try (Connection connection = fordService.getServerContext().getDatabaseEngine().getConnection()) {
				// ORDER BY id resends the orders in the order they were stored.
				PreparedStatement statement = connection.prepareStatement("SELECT id, repair_order FROM ford_ows_repair_order WHERE company_number = ? AND sent_time IS NULL ORDER BY id");
				statement.setInt(1, configuration.getFirma().getFirmenNr());
				ResultSet rs = statement.executeQuery();
				while (rs.next()) {
					RepairOrder repairOrder = (RepairOrder) owsContext.getDmsJAXBContextLoader().createUnmarshaller().unmarshal(new StringReader(rs.getString(2)));
					// A failure on one row jumps to the catch and ends this company's run. The
					// remaining rows wait for the next run, while the other companies still go
					// ahead.
					send(configuration, rs.getInt(1), repairOrder);
				}
			}
			catch (SQLException | JAXBException | OWSException | RuntimeException e) {
				logger.error("Die Reparaturauftr\u00e4ge der Firma " + configuration.getFirma().getFirmenNr() + " konnten nicht gesendet werden", e);
			}
		}
	}

	/**
	 * Needs the row id of a stored order. The row is only marked as sent once an acknowledgement
	 * has arrived.
	 */
	private void send(CompanyConfiguration configuration, int id, RepairOrder repairOrder) throws OWSException {
		prepare(port, ADDRESS_SETTING, StarTransport.ADDRESS, configuration);
		Content content = new Content();
		content.setId("1");
		content.setAny(repairOrder);
		ProcessMessage request = new ProcessMessage();
		request.setPayload(new Payload());
		request.getPayload().getContent().add(content);

		ProcessMessageResponse response = port.processMessage(request);
		AcknowledgeRepairOrder acknowledge = null;
		for (Content answer : response.getPayload().getContent()) {
			// Unwraps a JAXBElement so both forms of the any content match. If several
			// acknowledgements come back, the last one wins.
			Object any = answer.getAny() instanceof JAXBElement ? ((JAXBElement<?>) answer.getAny()).getValue() : answer.getAny();
			if (any instanceof AcknowledgeRepairOrder) {
				acknowledge = (AcknowledgeRepairOrder) any;
			}
		}
		// Without an acknowledgement the row keeps sent_time null, so the order is sent again on
		// the next run.
		if (acknowledge == null) {
			throw new OWSException("Die Antwort von OWS enthielt keine Best\u00e4tigung des Reparaturauftrags " + repairOrder.getDocumentId());
		}

		try (Connection connection = fordService.getServerContext().getDatabaseEngine().getConnection()) {
			PreparedStatement statement = connection.prepareStatement("UPDATE ford_ows_repair_order SET sent_time = ?, claim_number = ?, status = ?, message = ? WHERE id = ?");
			// A non-null sent_time is what keeps execute from picking this row up again.
			statement.setTimestamp(1, new java.sql.Timestamp(new Date().getTime()));
			statement.setString(2, acknowledge.getClaimNumber());
			statement.setString(3, acknowledge.getStatus());
			statement.setString(4, acknowledge.getMessage());
			statement.setInt(5, id);
			statement.executeUpdate();
			connection.commit();
		}
		catch (SQLException e) {
			throw new OWSException("Die Antwort zum Reparaturauftrag " + repairOrder.getDocumentId() + " konnte nicht gespeichert werden: " + e.getLocalizedMessage(), e);
		}
		// The DMS hand-over comes after the commit. A failing hand-over therefore still leaves the
		// row marked as sent, and the order is not sent again.
		handToDMS("RO", configuration.getFirma().getFirmenNr(), owsContext.getSpaTransportJAXBContextLoader(), acknowledge);
	}
}
