/*
 * Shared base of the three Workshop Automation SOAP endpoints that WorkshopAutomation publishes,
 * supplying the steps an operation needs: checking the login with auth, mapping a dealer id to a
 * company with getConfigurationForDealerId, storing the received request with attachTraceHandler,
 * calling the DMS through cobolCall, and reporting results as MessageHeader entries. getRemoteHost
 * and attachTraceHandler read CXF's current message, so they only work on the thread that is
 * processing the request. Each generated SOAP package has its own ObjectFactory and MessageHeader
 * types, hence one overload per response type; the two repair-order responses come from the same
 * package and share one header builder.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa;

import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.message.Message;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.apache.cxf.transport.http.AbstractHTTPDestination;
import org.apache.log4j.Logger;

import de.kfz3000plus.shared.config.Configuration;
import de.kfz3000plus.shared.db.file.DatabaseFileException;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.db.file.metadata.Metadata;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.DMSDAO;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode.OPCodeGetResponse;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.part.PartsGetResponse;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.RepairOrderCreateChangeResponse;
import de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.RepairOrderGetResponse;

/**
 * Base of the Workshop Automation endpoints: checks the caller's login and dealer id, calls the DMS
 * (kfzHyundaiWA.cob), keeps the received requests as trace files and writes the result headers
 * (MessageHeader: ResultStatus SUCCESS or ERROR, Message, Code, Detail) of the answers.
 */
public abstract class AbstractWAService {

	/**
	 * Written into ResultStatus by its name(), so the constant names are the literal values the
	 * caller receives.
	 */
	public enum ErrorCode {
		SUCCESS,
		ERROR
	}

	/**
	 * The publishing owner; through it the endpoint reaches the HyundaiService configuration and
	 * its file server.
	 */
	protected final WorkshopAutomation workshopAutomation;
	/**
	 * Server context and DMS DAO are resolved once here, so the DMS engine must already exist when
	 * the endpoints are constructed.
	 */
	protected final ServerContext serverContext;
	protected final DMSDAO dmsdao;
	/**
	 * Serves both as the address segment under WorkshopAutomation.PATH and, upper-cased, as the
	 * tag on trace files.
	 */
	private final String serviceName;

	protected AbstractWAService(WorkshopAutomation context, String serviceName) {
		
		this.workshopAutomation = context;
		this.serverContext = context.getHyundaiService().getServerContext();
		this.dmsdao = serverContext.getDmsEngine().getDmsDAO();
		this.serviceName = serviceName;
	}

	/** The name of the endpoint (its path below WorkshopAutomation.PATH). */
	public String getServiceName() {
		
		return serviceName;
	}

	/**
	 * True when user and password are the configured wa.username and wa.password.
	 */
	protected boolean auth(String user, String password) {
		
		// The configuration is read on every call, so changed credentials take effect without
		// restarting the endpoints.
		Configuration configuration = workshopAutomation.getHyundaiService().getConfiguration();
		String configuredUser = configuration.getString("wa.username");
		
		// An empty or unset wa.username rejects every login; a null password never matches, and if
		// wa.password is unset, any non-null password fails because equals(null) is false.
		return configuredUser != null && !configuredUser.isEmpty() && configuredUser.equals(user) && password != null && password.equals(configuration.getString("wa.password"));
	}

	/** The address of the caller of the running request. */
	protected String getRemoteHost() {
		
		// The servlet request is taken from CXF's thread-bound current message, so calling this
		// outside a request being processed has no request to read.
		HttpServletRequest request = (HttpServletRequest) PhaseInterceptorChain.getCurrentMessage().get(AbstractHTTPDestination.HTTP_REQUEST);
		
		return request.getRemoteHost();
	}

	/**
	 * The configuration of the enabled company whose dealer id this is; null (logged) if there is none.
	 */
	protected WAConfiguration getConfigurationForDealerId(String dealerId, Logger logger) {
		
		Configuration configuration = workshopAutomation.getHyundaiService().getConfiguration();
		
		// Companies are checked in the order the DMS engine returns them and the first enabled
		// match wins, so if two companies share a dealer id, only the first is ever used.
		for(Firma firma : serverContext.getDmsEngine().getFirmen()) {
			
			int company = firma.getFirmenNr();
			
			// A null dealer id never matches and falls through to the logged null result; disabled
			// companies are skipped even when their dealer id matches.
			if(configuration.getBoolean(company, "company[{company}].wa.enabled") && dealerId != null && dealerId.equals(configuration.getString(company, "company[{company}].wa.dealer-id"))) {
				
				String bereich = configuration.getString(company, "company[{company}].wa.bereich-stundensatz");
				
				// Only the hourly-rate area is trimmed and defaulted, so unset becomes "" while a
				// missing manufacturer code is passed on as null.
				return new WAConfiguration(company, configuration.getString(company, "company[{company}].wa.hersteller-code"), bereich == null ? "" : bereich.trim());
			}
		}
		
		logger.error("Keine für die Workshop Automation aktivierte Firma mit der DealerID '" + dealerId + "'");
		
		return null;
	}

	/**
	 * Stores the received SOAP request of the running call as trace file of the process.
	 */
	protected void attachTraceHandler(String operation, int firma, int processId, String description) throws DatabaseFileException {
		
		Message message = PhaseInterceptorChain.getCurrentMessage();
		// The bytes were put on the incoming message by WorkshopAutomation's RECEIVE-phase
		// interceptor under REQUEST_CONTENT; the exchange is used because the current message may
		// be the outgoing one.
		byte[] content = (byte[]) message.getExchange().getInMessage().get(WorkshopAutomation.REQUEST_CONTENT);
		
		// Without captured bytes the trace is skipped silently instead of failing the call.
		if(content == null) {
			
			return;
		}
		
		DatabaseFileServer fileServer = workshopAutomation.getHyundaiService().getServiceFileServer();
		// The file is named "<operation>-request.xml", linked to the process id, marked incoming
		// and as trace file, and tagged with the upper-cased service name; e.g. operation "Get" on
		// service "parts" gives "Get-request.xml" tagged "PARTS".
		fileServer.createDatabaseFileBuilder().from(content).setName(operation + "-request.xml").setCompanyCode(firma).setMediaType("text/xml")
				.withMetadata(fileServer.createMetadataBuilder().setDirection(Metadata.Direction.Incoming).withDescription(description).setProcessId(processId)
						.setInterface(Interface.ID0429).setBrand(Brand.HYUNDAI).addTag(serviceName.toUpperCase()).isTraceFile().build())
				.build();
	}

	/**
	 * Calls the DMS program of the Workshop Automation with the action; its answer (an export file name or
	 * a result).
	 */
	protected String cobolCall(String action, int firma, String data) throws CobolRuntimeException {
		
		// Thin delegation to the DAO; a DMS failure surfaces as CobolRuntimeException, which
		// callers can turn into an ERROR header via createResultMessage.
		return dmsdao.hyundaiWorkshopAutomationCall(action, firma, data);
	}

	protected String getStringOrDefault(String value, String defaultValue) {
		
		// Only null is replaced; an empty string is returned unchanged.
		return value == null ? defaultValue : value;
	}

	/**
	 * Builds one header and appends it, creating the header array on first use, so repeated calls
	 * accumulate several headers on the same response.
	 */
	protected void appendMessageHeaders(de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode.ObjectFactory objectFactory, OPCodeGetResponse response, ErrorCode errorCode, String message, String code, String detail) {
		
		de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode.MessageHeader header = objectFactory.createMessageHeader();
		header.setResultStatus(errorCode.name());
		header.setMessage(message);
		header.setCode(code);
		header.setDetail(detail);
		
		if(response.getMessageHeaders() == null) {
			
			response.setMessageHeaders(objectFactory.createArrayOfMessageHeader());
		}
		
		response.getMessageHeaders().getMessageHeader().add(header);
	}

	protected void appendMessageHeaders(de.pridanex.core.service.manufacturer.hyundai.wa.ws.part.ObjectFactory objectFactory, PartsGetResponse response, ErrorCode errorCode, String message, String code, String detail) {
		
		de.pridanex.core.service.manufacturer.hyundai.wa.ws.part.MessageHeader header = objectFactory.createMessageHeader();
		header.setResultStatus(errorCode.name());
		header.setMessage(message);
		header.setCode(code);
		header.setDetail(detail);
		
		if(response.getMessageHeaders() == null) {
			
			response.setMessageHeaders(objectFactory.createArrayOfMessageHeader());
		}
		
		response.getMessageHeaders().getMessageHeader().add(header);
	}

	/**
	 * Same append logic as the other overloads, with header construction moved into
	 * createMessageHeader because both repair-order responses use this package's types.
	 */
	protected void appendMessageHeaders(de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.ObjectFactory objectFactory, RepairOrderGetResponse response, ErrorCode errorCode, String message, String code, String detail) {
		
		if(response.getMessageHeaders() == null) {
			
			response.setMessageHeaders(objectFactory.createArrayOfMessageHeader());
		}
		
		response.getMessageHeaders().getMessageHeader().add(createMessageHeader(objectFactory, errorCode, message, code, detail));
	}

	protected void appendMessageHeaders(de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.ObjectFactory objectFactory, RepairOrderCreateChangeResponse response, ErrorCode errorCode, String message, String code, String detail) {
		
		if(response.getMessageHeaders() == null) {
			
			response.setMessageHeaders(objectFactory.createArrayOfMessageHeader());
		}
		
		response.getMessageHeaders().getMessageHeader().add(createMessageHeader(objectFactory, errorCode, message, code, detail));
	}

	private static de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.MessageHeader createMessageHeader(de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.ObjectFactory objectFactory, ErrorCode errorCode, String message, String code, String detail) {
		
		de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.MessageHeader header = objectFactory.createMessageHeader();
		header.setResultStatus(errorCode.name());
		header.setMessage(message);
		header.setCode(code);
		header.setDetail(detail);
		
		return header;
	}

	/**
	 * Message, code and detail of a DMS error: the code is the COBOL status (-1 when the runtime gave none).
	 */
	private static String[] resultMessage(Throwable t) {
		
		// Any other throwable gets status -1; e.g. a CobolRuntimeException with status 35 yields
		// message "Fehler im DMS (Status 35)", code "35" and its localized message as detail,
		// which may be null.
		int status = t instanceof CobolRuntimeException ? ((CobolRuntimeException) t).getStatusCode() : -1;
		
		return new String[] { "Fehler im DMS (Status " + status + ")", "" + status, t.getLocalizedMessage() };
	}

	/**
	 * The error code is passed in by the caller rather than fixed to ERROR.
	 */
	protected void createResultMessage(de.pridanex.core.service.manufacturer.hyundai.wa.ws.opcode.ObjectFactory objectFactory, OPCodeGetResponse response, ErrorCode errorCode, Throwable t) {
		
		String[] result = resultMessage(t);
		appendMessageHeaders(objectFactory, response, errorCode, result[0], result[1], result[2]);
	}

	protected void createResultMessage(de.pridanex.core.service.manufacturer.hyundai.wa.ws.part.ObjectFactory objectFactory, PartsGetResponse response, ErrorCode errorCode, Throwable t) {
		
		String[] result = resultMessage(t);
		appendMessageHeaders(objectFactory, response, errorCode, result[0], result[1], result[2]);
	}

	protected void createResultMessage(de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.ObjectFactory objectFactory, RepairOrderGetResponse response, ErrorCode errorCode, Throwable t) {
		
		String[] result = resultMessage(t);
		appendMessageHeaders(objectFactory, response, errorCode, result[0], result[1], result[2]);
	}

	protected void createResultMessage(de.pridanex.core.service.manufacturer.hyundai.wa.ws.repairorder.ObjectFactory objectFactory, RepairOrderCreateChangeResponse response, ErrorCode errorCode, Throwable t) {
		
		String[] result = resultMessage(t);
		appendMessageHeaders(objectFactory, response, errorCode, result[0], result[1], result[2]);
	}
}
