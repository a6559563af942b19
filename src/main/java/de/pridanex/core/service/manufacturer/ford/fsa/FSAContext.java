/*
 * Forwards vehicle queries by VIN from generic client requests to the central server, and manages
 * the client certificate used for signed SOAP calls. start registers this object as a generic
 * message receiver and shutdown removes it; genericServletRequest then dispatches to certificate
 * status, certificate upload or the vehicle query. The query path, proxyFSA, checks the company
 * and employee setup and sends a JSON request through the central server engine. When the request
 * asks for it, it also writes the result or the error into the DMS by calling a COBOL program. The
 * upload path imports key and certificate into the key management service and reloads keyStore and
 * certError, which getFSAPort reads when it lazily builds the signed port; fsaPort is cleared
 * after each import so the next build uses the new key.
 */
package de.pridanex.core.service.manufacturer.ford.fsa;

import _generated.service.manufacturer.ford.fsa.com.ford.etis.oasis.vinresult.jaws.FSA;
import _generated.service.manufacturer.ford.fsa.com.ford.etis.services.fsa._1_0.FSAService;
import _generated.service.manufacturer.ford.fsa.com.ford.etis.services.fsa._1_0.FSAService_Service;
import _generated.service.manufacturer.ford.fsa.com.ford.etis.services.fsa._1_0.VehicleNotFoundException_Exception;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.cobol.CobolParameter;
import de.pridanex.api.cobol.CobolRuntimeException;
import de.pridanex.api.cobol.CobolRuntimeTimoutException;
import de.pridanex.api.cobol.CobolString;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.utils.KeyUtils;
import de.pridanex.api.utils.LoggerUtils;
import de.pridanex.central.shared.generic.manufacturer.ford.FSARequest;
import de.pridanex.central.shared.generic.manufacturer.ford.FSAResponse;
import de.pridanex.core.central.CentralServerException;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.generic.JSONMethodResponse;
import de.pridanex.core.service.DynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.service.manufacturer.ford.fordstar.CleartextLogger;
import de.pridanex.core.utils.Utils;
import de.pridanex.core.utils.cxf_fork.LoggingInInterceptorFork;
import de.pridanex.core.utils.cxf_fork.LoggingOutInterceptorFork;
import de.pridanex.shared.security.UserRole;
import de.fernausoft.commons.FileUtils;
import de.fernausoft.commons.JSONUtils;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.kfz3000plus.shared.service.manufacturer.ford.ProxyFSARequest;
import de.kfz3000plus.shared.service.manufacturer.ford.ProxyFSAResponse;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.stream.XMLStreamException;
import javax.xml.ws.Service;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.codec.binary.Base64;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Endpoint;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.headers.Header;
import org.apache.cxf.ws.security.wss4j.WSS4JOutInterceptor;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * FSA-Schnittstelle zu Ford
 */
public class FSAContext extends AbstractWSClient implements DynamicSubService, GenericServlet {

	private static Logger logger = Logger.getLogger(FSAContext.class);

	/**
	 * Width of the data field passed to the DMS program, used both for the joined success list in
	 * sendSuccessToDMS and for the error text in sendErrorToDMS.
	 */
	private static final int FSAMessageLength = 10000;
	private static final String CobolFSAProgram = "001FSAR6.cob";
	/**
	 * loadKeyfilesFromPath stores the imported key pair under this alias, and loadKeyStore asks
	 * the key management service for a store built from the same alias, so both must agree.
	 */
	private static final String KeyAlias = "de.pridanex.plugin.ford.fsa"; // Alias des Zertifikats im globalen Keystore
	/**
	 * Alias of the entry inside the local key store returned by getKeyStore; loadKeyStore reads
	 * both certificate and private key under it.
	 */
	static final String LocalKeyStoreAlias = "fsa";
	/**
	 * Password given when the local key store is requested and again when its private key is read
	 * in loadKeyStore.
	 */
	static final char[] LocalKeyPassword = {'c', 'h', 'a', 'n', 'g', 'e', 'i', 't'};
	private static final SimpleDateFormat df_ddMMyyyy_HHmmss = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	
	private FordService fordService;
	/**
	 * Null when the key management service returns no store for KeyAlias; reassigned on every
	 * loadKeyStore call, including after each certificate upload.
	 */
	private KeyStore keyStore;

	/**
	 * Created on first use by getService and then kept for the lifetime of this object.
	 */
	private FSAService_Service service;
	/**
	 * Cached by getFSAPort together with its interceptors; replaceCertificate sets it to null so
	 * the next getFSAPort call rebuilds it against the newly loaded key store.
	 */
	private FSAService fsaPort;

	/** Das Zertifikat wurde geladen, ist noch gültig und es steht ein Keystore bereit */
	public static final int CERT_NO_ERROR = 0;

	/* Zustand des Zertifikats; CERT_NO_ERROR, wenn Abfragen durchgeführt werden können */
	private int certError = 1;

	/**
	 * Loading the store in the constructor means certError already reflects any previously stored
	 * certificate before the first request arrives.
	 */
	public FSAContext(FordService fordService) {
		this.fordService = fordService;
		loadKeyStore();
	}

	@Override
	public void start() throws ServiceException {
		// Requests sent under this receiver name reach genericServletRequest; shutdown removes the
		// same name, so the two strings must stay identical.
		fordService.getServerContext().getGenericMessageReceiverContext().setGenericServerMessageReceiver("Ford::FSA", this);
	}

	@Override
	public void shutdown() {
		fordService.getServerContext().getGenericMessageReceiverContext().removeGenericServerMessageReceiver("Ford::FSA");
	}

	/**
	 * Dispatches on the method name; params, clientSession and loginSession are read up front even
	 * though only the upload and query branches use them.
	 */
	@Override
	public GenericServletResponse genericServletRequest(final String method, final GenericServletParameter parameter) throws GenericException {
		final JSONObject params = parameter.getRequestParameter();
		final ClientSession clientSession = parameter.getClientSession();
		final LoginSession loginSession = parameter.getLoginSession();

		// A stored timestamp that cannot be parsed is logged and reported as null instead of
		// failing the whole status request.
		if("getCertificateState".equals(method)) {
			JSONMethodResponse info = new JSONMethodResponse();
			// Only tests whether a store was loaded, not certError: a store whose certificate has
			// expired still reports true here while getFSAPort would refuse it with code 3.
			info.put("certificate-loaded", keyStore != null);
			LocalDateTime lastCertificateUpload = null;
			// Written by the upload branch with LocalDateTime.toString, which is the ISO text form
			// that LocalDateTime.parse reads back.
			String lastClaimStatusStr = fordService.getSettings().getString("fsa.last-certificate-upload");
			if(lastClaimStatusStr != null) {
				try {
					lastCertificateUpload = LocalDateTime.parse(lastClaimStatusStr);
				} catch(DateTimeParseException e) {
					logger.warn("Das Datum des letzten Zertifikat-Uploads scheint fehlerhaft zu sein", e);
				}
			}
			JSONUtils.putValueOrNull(info, "last-certificate-upload", lastCertificateUpload != null ? lastCertificateUpload.toString() : null);
			return info;
		} else if("uploadCertificate".equals(method)) {
			// The upload carries the zip archive base64-encoded in the certificate parameter; a
			// missing parameter is rejected before any file is created.
			JSONUtils.requireParameterNonNull(params, "certificate");
			File zipFile = null;
			String b64File = params.getString("certificate");
			try {
				// The temp file gets a .zip suffix because replaceCertificate rejects any file
				// name not ending in .zip.
				zipFile = File.createTempFile("cert", ".zip", fordService.getServiceContext().getTempDirectory());
				Utils.writeBytesToFile(zipFile, Base64.decodeBase64(b64File));
				replaceCertificate(zipFile);
				// Stored only after replaceCertificate returned without an exception, so a failed
				// upload keeps the previous timestamp.
				fordService.getSettings().setString("fsa.last-certificate-upload", LocalDateTime.now().toString());
			} catch(IOException e) {
				throw new GenericException("Fehler beim Empfang der ZIP-Datei", e);
			} catch(FSAException e) {
				throw new GenericException("Fehler beim Einspielen des Zertifikats", e);
			} finally {
				// Runs on success and on every failure, so the decoded archive never stays in the
				// temp directory.
				if(zipFile != null)
					zipFile.delete();
			}
			return GenericServletResponse.VOID;
		} else if("getFSA".equals(method)) {
			// Exceptions from proxyFSA are already GenericExceptions and pass straight to the
			// caller.
			ProxyFSARequest proxyRequest = ProxyFSARequest.parse(params);
			return proxyFSA(clientSession, loginSession, proxyRequest);
		} else {
			throw new GenericException(ErrorCode.NO_SUCH_METHOD, "Gesuchte Methode nicht gefunden");
		}
	}

	/**
	 * For every company of the DMS engine, fsa.enable is accepted unconditionally and
	 * goasis.enable is checked against dealer-number. Example: enabling it for company 3 with an
	 * empty dealer number marks the goasis.enable entry as Error with a message naming company 3;
	 * disabling it is always Ok.
	 */
	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		List<Firma> firmen = fordService.getServerContext().getDmsEngine().getFirmen();
		for(Firma f : firmen) {
			event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].fsa.enable").setTestResult(ConfigurationChangeEntry.Result.Ok);

			// Prüfung GOASIS aktiv -> dealer-number muss gesetzt sein
			ConfigurationChangeEntry entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].goasis.enable");
			if(entry.getNewValue().getBoolean()) {
				ConfigurationChangeEntry checkParam = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].dealer-number");
				if(!checkParam.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "GOASIS in Firma "+f.getFirmenNr()+" benötigt die Händlernummer");
				} else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				}
			} else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
		}
	}

	/**
	 * Each early exit and each caught failure writes an error record to the DMS first when
	 * isWriteToDMS is set, then throws, so the DMS order sees either a result or an error. The
	 * company is found from the logged-in employee's company code, not from the request.
	 */
	private ProxyFSAResponse proxyFSA(ClientSession clientSession, LoginSession loginSession, ProxyFSARequest proxyRequest) throws GenericException {
		// Firma (für den Mitarbeiter) holen
		CompanyConfiguration companyConfiguration = fordService.findCompanyConfiguration(loginSession.getMitarbeiter().getCompanyCode());
		if(!companyConfiguration.isGoasisEnabled()) {
			if(proxyRequest.isWriteToDMS())
				sendErrorToDMS(companyConfiguration.getFirma().getFirmenNr(), proxyRequest.getOrderNr(), proxyRequest.getVin(), "Schnittstelle GOASIS nicht aktiviert");
			throw new GenericException("Für die angegebene Firma "+companyConfiguration.getFirma().getFirmenNr()+" wurde die Schnittstelle 'GOASIS' nicht aktiviert!");
		}
		// CDS-ID des Mitarbeiters ermitteln
		String cdsId = loginSession.getMitarbeiter().getManufacturerFordCDSId();
		// The SuperAdmin override runs before the null check, so a SuperAdmin passes even when
		// their employee record has no CDS ID.
		if(loginSession.getUser().getUserRole() == UserRole.SuperAdmin) {
			logger.warn("Setze CDS-ID auf internen Wert für SuperAdmin Abfragen");
			cdsId = "i-cps";
		}
		if(cdsId == null) {
			LoggerUtils.warn(logger, "[proxyFSA] companyCode:{0}, employeeId:{1}. Die GOASIS Abfrage kann nicht durchgeführt werden, da im Stammsatz dieses Mitarbeiters keine CDS-ID gepflegt wurde",
					loginSession.getMitarbeiter().getCompanyCode(), loginSession.getMitarbeiter().getId()
			);
			if(proxyRequest.isWriteToDMS())
				sendErrorToDMS(companyConfiguration.getFirma().getFirmenNr(), proxyRequest.getOrderNr(), proxyRequest.getVin(), "GOASIS konnte nicht durchgeführt werden: Keine CDS-ID im Mitarbeiterstammsatz");
			throw new GenericException("Die Ford CDS-ID wurde im Mitarbeiterstamm noch nicht gepflegt. Diese Angabe ist obligatorisch und muss zuvor eingetragen werden");
		}
		LoggerUtils.info(logger, "[proxyFSA] companyCode:{0}, employeeId:{1}. Abfrage der VIN {2} auf vorliegende FSAs",
				loginSession.getMitarbeiter().getCompanyCode(), loginSession.getMitarbeiter().getId(), proxyRequest.getVin()
		);
		// GOASIS
		FSARequest request = new FSARequest();
		// The central request combines the VIN from the client with the employee ID, the resolved
		// CDS ID and the company's dealer number as PA code.
		request.setVin(proxyRequest.getVin());
		request.setEmployeeId(loginSession.getMitarbeiter().getId());
		request.setUserId(cdsId);
		request.setPaCode(companyConfiguration.getDealerNumber());
		ProxyFSAResponse proxyResponse = new ProxyFSAResponse();
		try {
			// The central server answers with JSON, which is parsed into FSAResponse and then
			// copied into the proxy response by a second JSON round trip.
			FSAResponse response = FSAResponse.parse(fordService.getServerContext().getCentralServerEngine().genericRequest("Ford::WebGOASIS", "getFSA", request.toJSON()));
			proxyResponse.parseJSON(response.toJSON());
			// An error reported inside the response is not thrown: the proxy response carrying
			// that error is returned to the client, and only the DMS record is marked as failed.
			if(response.isError()) {
				LoggerUtils.error(logger, "[proxyFSA] companyCode:{0}, employeeId:{1}. Die Abfrage führe zu einem Fehler. Fehlercode: {2}, Fehlernachricht: {3}", 
						loginSession.getMitarbeiter().getCompanyCode(), 
						loginSession.getMitarbeiter().getId(),
						response.getErrorCode(), response.getErrorMessage()
				);
				if(proxyRequest.isWriteToDMS())
					sendErrorToDMS(companyConfiguration.getFirma().getFirmenNr(), proxyRequest.getOrderNr(), request.getVin(), response.getErrorMessage());
			} else {
				LoggerUtils.info(logger, "[proxyFSA] companyCode:{0}, employeeId:{1}. Die Abfrage ergab {2} Treffer",
					loginSession.getMitarbeiter().getCompanyCode(), 
					loginSession.getMitarbeiter().getId(),
					response.getFsaList().size()
				);
				// Only a response without an error reaches sendSuccessToDMS with its list of
				// entries.
				if(proxyRequest.isWriteToDMS())
					sendSuccessToDMS(companyConfiguration.getFirma().getFirmenNr(), proxyRequest.getOrderNr(), request.getVin(), response.getFsaList());
			}
			return proxyResponse;
		} catch(GenericException e) {
			// Every catch branch writes the exception message to the DMS and rethrows it wrapped
			// in a GenericException with a fixed text; only the RuntimeException branch prefixes
			// the DMS message.
			if(proxyRequest.isWriteToDMS())
				sendErrorToDMS(companyConfiguration.getFirma().getFirmenNr(), proxyRequest.getOrderNr(), proxyRequest.getVin(), e.getMessage());
			throw new GenericException("Fehler bei der Ausführung der Funktion auf dem Central-Server", e);
		} catch(CentralServerException e) {
			if(proxyRequest.isWriteToDMS())
				sendErrorToDMS(companyConfiguration.getFirma().getFirmenNr(), proxyRequest.getOrderNr(), proxyRequest.getVin(), e.getMessage());
			throw new GenericException("Kommunikationsfehler", e);
		} catch(IOException e) {
			if(proxyRequest.isWriteToDMS())
				sendErrorToDMS(companyConfiguration.getFirma().getFirmenNr(), proxyRequest.getOrderNr(), proxyRequest.getVin(), e.getMessage());
			throw new GenericException("Kommunikationsfehler", e);
		} catch(RuntimeException e) {
			if(proxyRequest.isWriteToDMS())
				sendErrorToDMS(companyConfiguration.getFirma().getFirmenNr(), proxyRequest.getOrderNr(), proxyRequest.getVin(), "Unbekannter Fehler: "+e.getMessage());
			throw new GenericException("Unbekannter Fehler", e);
		}
	}

	/**
	 * Fills the six named COBOL parameters with type FO, the company number as decimal text, the
	 * order number, the VIN as a 17-wide string, okstate ok and the joined list. A failing or
	 * timed-out program call is only logged, so proxyFSA still returns its response.
	 */
	private void sendSuccessToDMS(int firma, int orderNr, String vin, List<FSAResponse.FSA> list) {
		CobolParameter params = new CobolParameter("typ", "firma", "auftrag", "vin", "okstate", "data");	
		
		// Pads to at least five digits: order 42 becomes 00042, while 123456 stays six digits.
		DecimalFormat f = new DecimalFormat("00000");
		String auftrag = f.format(orderNr);
		
		params.setParameter("typ", new CobolString(2, "FO"));
		params.setParameter("firma", ""+firma);
		params.setParameter("auftrag", auftrag);
		params.setParameter("vin", new CobolString(17, vin));
		
		CobolString fsaString = new CobolString(FSAMessageLength);
		StringBuffer buf = new StringBuffer();
		boolean next = false;
		// Trennzeichen ist | 123## | 456##
		for(FSAResponse.FSA fsa : list) {
			if(next)
				buf.append('|');
			buf.append(fsa.getCampNbr());
			buf.append('|');
			buf.append(fsa.getCampMsgText());
			next = true;
		}
		fsaString.setString(buf.toString());
		
		params.setParameter("okstate", "ok");
		params.setParameter("data", fsaString);
		try {
			fordService.getServerContext().getDmsEngine().getCobolEngine().callProgram(CobolFSAProgram, params);
		} catch(CobolRuntimeTimoutException e) {
			logger.error("Fehler bei der Ausführung des Programms '"+CobolFSAProgram+"'. Ein Timeout ist aufgetreten! "+e.getLocalizedMessage(), e);
		} catch(CobolRuntimeException e) {
			logger.error("Fehler bei der Ausführung des Programms '"+CobolFSAProgram+"': "+e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Uses the same parameter layout as sendSuccessToDMS but sets okstate to fe and puts the error
	 * text into the data field; a null message becomes a fixed fallback text.
	 */
	private void sendErrorToDMS(int firma, int orderNr, String vin, String errorMessage) {
		if(errorMessage == null)
			errorMessage = "Unbekannter Fehler";
		
		CobolParameter params = new CobolParameter("typ", "firma", "auftrag", "vin", "okstate", "data");	
		
		DecimalFormat f = new DecimalFormat("00000");
		String auftrag = f.format(orderNr);
		
		params.setParameter("typ", new CobolString(2, "FO"));
		params.setParameter("firma", ""+firma);
		params.setParameter("auftrag", auftrag);
		params.setParameter("vin", new CobolString(17, vin));
		
		CobolString errorString = new CobolString(FSAMessageLength, errorMessage);
		params.setParameter("okstate", "fe");
		params.setParameter("data", errorString);
		try {
			fordService.getServerContext().getDmsEngine().getCobolEngine().callProgram(CobolFSAProgram, params);
		} catch(CobolRuntimeTimoutException e) {
			logger.error("Fehler bei der Ausführung des Programms '"+CobolFSAProgram+"'. Ein Timeout ist aufgetreten! "+e.getLocalizedMessage(), e);
		} catch(CobolRuntimeException e) {
			logger.error("Fehler bei der Ausführung des Programms '"+CobolFSAProgram+"': "+e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Scans only the direct entries of the directory, matching names by suffix; if several files
	 * match, the last one listed wins. It returns false when the path is not a directory or either
	 * file is missing. Otherwise it reads a PKCS8 private key and a DER X.509 certificate and
	 * stores them as one entry under KeyAlias.
	 */
	private boolean loadKeyfilesFromPath(File path) throws NoSuchAlgorithmException, InvalidKeySpecException, IOException, CertificateException, KeyStoreException {
		if(!path.isDirectory())
			return false; 
		File certFile = null;
		File keyFile = null;
		for (final File fileEntry : path.listFiles()) {
			if (fileEntry.getName().endsWith("certificate.x509")) {
				logger.trace("Certificate gefunden: "+fileEntry.getAbsolutePath());
				certFile = fileEntry;
			} else if (fileEntry.getName().endsWith("private.key")) {
				logger.trace("Private-Key gefunden: "+fileEntry.getAbsolutePath());
				keyFile = fileEntry;
			}
		}
		if(certFile == null || keyFile == null)
			return false;

		final PrivateKey loadedKey = KeyUtils.readPrivateKey(keyFile, KeyUtils.Format.PKCS8);
		final Certificate loadedCert = KeyUtils.readCertificate(certFile, KeyUtils.Format.X509_DER);
		// Schlüssel importieren
		fordService.getServerContext().getKeyManagementService().setKeyEntry(KeyAlias, loadedKey, new Certificate[] {loadedCert});

		return true;
	}

	public void replaceCertificate(File file) throws FSAException {
		if(file == null)
			throw new FSAException("Es wurde keine datei angegeben");
		
		// Only the file name is checked, case-insensitively; the contents are first examined when
		// the archive is extracted.
		if(!file.getName().toLowerCase().endsWith(".zip"))
			throw new FSAException("Die übergebene Datei ist kein ZIP-Archiv");

		// The archive is extracted into a fixed subfolder of the service temp directory, which the
		// finally block removes whether the import succeeds or fails.
		File tmpPath = new File(fordService.getServiceContext().getTempDirectory(), "fsacerts");
		try {
			FileUtils.extractArchive(file, tmpPath);
			// Nun sind die Zertifikate im angegebenen Ordner hinterlegt und sie können importiert werden
			if(!loadKeyfilesFromPath(tmpPath))
				throw new FSAException("Die übergebene ZIP-Datei enthielt nicht alle nötigen Dateien");

			// Reloading before clearing fsaPort makes sure keyStore and certError describe the new
			// entry when getFSAPort next builds a port.
			loadKeyStore();
			
			fsaPort = null;
		} catch(IOException e) {
			logger.error("Beim Entpacken kam es zu einem Fehler: "+e.getLocalizedMessage(), e);
			throw new FSAException("Das ZIP-Archiv konnte nicht entpackt werden");
		} catch(NoSuchAlgorithmException e) {
			logger.error("Beim Importieren des Zertifikats oder des privaten Schlüssels trat ein Fehler auf: "+e.getLocalizedMessage(), e);
			throw new FSAException("Fehler beim importieren der Daten: "+e.getLocalizedMessage());
		} catch(InvalidKeySpecException e) {
			logger.error("Beim Importieren des Zertifikats oder des privaten Schlüssels trat ein Fehler auf: "+e.getLocalizedMessage(), e);
			throw new FSAException("Fehler beim importieren der Daten: "+e.getLocalizedMessage());
		} catch(CertificateException e) {
			logger.error("Beim Importieren des Zertifikats oder des privaten Schlüssels trat ein Fehler auf: "+e.getLocalizedMessage(), e);
			throw new FSAException("Fehler beim importieren der Daten: "+e.getLocalizedMessage());
		} catch(KeyStoreException e) {
			logger.error("Beim Importieren der Keys in den globalen Keystore kam es zu einem Fehler: "+e.getLocalizedMessage(), e);
			throw new FSAException("Fehler beim importieren der Daten: "+e.getLocalizedMessage());
		} catch(Exception e) {
			logger.error("Unbekannter Fehler während der Verarbeitung der Uploaddatei: "+e.getLocalizedMessage(), e);
			throw new FSAException("Unbekannter Fehler während der Verarbeitung der Daten: "+e.getLocalizedMessage());
		} finally {
			FileUtils.delete(tmpPath);
		}
	}
	
	
	/**
	 * Builds the generated service object only once; getFSAPort and enableDebuglog both use this
	 * instance.
	 */
	private FSAService_Service getService() {
		if(service == null)
			service = new FSAService_Service();
		return service;
	}
	
	
	/**
	 * Sets certError in a fixed order: no store first, then expiry, then a missing private key,
	 * then CERT_NO_ERROR; any key store access error gives 6. An expired certificate without a key
	 * therefore reports 3, not 5.
	 */
	private void loadKeyStore() {
		keyStore = fordService.getServerContext().getKeyManagementService().getKeyStore(KeyAlias, null, LocalKeyStoreAlias, LocalKeyPassword);
		if(keyStore != null) {
			try {
				X509Certificate cert = (X509Certificate)keyStore.getCertificate(LocalKeyStoreAlias);
				// Gültigkeit prüfen
				Date notAfter = cert.getNotAfter();
				// Compares the certificate's end of validity with the current time; a certificate
				// that expired one second ago already counts as expired.
				if(notAfter.before(new Date())) {
					logger.warn("Das FSA-Zertifikat ist abgelaufen!");
					certError = 3; // Zertifikat abgelaufen
				} else {
					Key key = keyStore.getKey(LocalKeyStoreAlias, LocalKeyPassword);
					if(key == null) {
						logger.error("Der private Schlüssel zum FSA-Zertifikat existiert nicht im geladenen Keystore!");
						certError = 5; // Keystore ohne privaten Schlüssel
					} else {
						certError = CERT_NO_ERROR;
						logger.info("Das FSA-Zertifikat wurde geladen und hat eine Gültigkeit bis "+FSAContext.df_ddMMyyyy_HHmmss.format(notAfter));
					}
				}
			} catch (KeyStoreException e) {
				logger.error("Fehler beim Zugriff auf den Keystore: "+e.getLocalizedMessage());
				certError = 6; // Keystore fehlerhaft
			} catch (UnrecoverableKeyException e) {
				logger.error("Fehler beim Zugriff auf den Keystore: "+e.getLocalizedMessage());
				certError = 6;
			} catch (NoSuchAlgorithmException e) {
				logger.error("Fehler beim Zugriff auf den Keystore: "+e.getLocalizedMessage());
				certError = 6;
			}
		} else {
			logger.warn("Es wurde kein Zertifikat für die FSA-Abfrage gefunden. Es können keine FSA-Abfragen durchgeführt werden.");
			certError = 2; // kein Zertifikat hochgeladen
		}
	}

	
	/**
	 * Builds the port only while fsaPort is null, so logging and signature interceptors are
	 * attached once per port. Any certError other than CERT_NO_ERROR is thrown with its code
	 * before a port exists.
	 */
	private FSAService getFSAPort() throws FSAException {
		if(fsaPort == null) {
			if(certError != CERT_NO_ERROR)
				throw new FSAException(certError, "Die Abfrage kann nicht durchgeführt werden");

			fsaPort = getService().getFSAServicePort();
			
			// Add Logging
			Client client = ClientProxy.getClient(fsaPort);
			enableLog(client);
			// WS-Security Signatur
			final Endpoint cxfEndpoint = client.getEndpoint();
			Map<String, Object> outProps = new HashMap<String, Object>();
			// WSS4J signs each outgoing message; the user value must match LocalKeyStoreAlias, and
			// DirectReference makes the signature refer to a binary security token that carries
			// the certificate.
			outProps.put("action", "Signature");
        	outProps.put("user", "fsa"); // alias name in keystore
        	outProps.put("signatureKeyIdentifier", "DirectReference");
			// WSS4J creates ClientPasswordCallback by class name when it needs the key password
			// for signing.
			outProps.put("passwordCallbackClass", ClientPasswordCallback.class.getName());

			// Hands the loaded store to FSAMerlin, the crypto provider named in the properties
			// below, so signing uses the certificate loaded by loadKeyStore.
			FSAMerlin.setMemoryKeyStore(keyStore);

			Properties sigProps = new Properties();
			sigProps.put("org.apache.ws.security.crypto.provider", FSAMerlin.class.getName());
			outProps.put("cryptoProperties", sigProps);
			// for additional ref-id in configuration
			outProps.put("signaturePropRefId", "cryptoProperties");
			WSS4JOutInterceptor wssOut = new WSS4JOutInterceptor(outProps);
			cxfEndpoint.getOutInterceptors().add(wssOut);
			// Extra message logging is added only when service debugging is enabled, and
			// enableDebuglog further requires TRACE on the logger.
			if(fordService.isDebuggingEnabled()) {
				// Ausgangsnachrichten mitprotokollieren
				FSAContext.enableDebuglog(logger, client, service, true);
			}
		}
		return fsaPort;
	}

	
	/**
	 * Schaltet die CXF Logs in {@link Level#TRACE} wenn der {@link Logger} auf {@link Level#TRACE} geschaltet ist.
	 * 
	 * @param serviceClass Die Klasse des Service, also zB <i>AuthenticationService</i>
	 * @param withCleartext <i>true</i> um die Klartextnachrichten zur Fehlersuche mitzuschneiden, <i>false</i> um nur WS-Protokoll zu protokollieren
	 */
	protected static void enableDebuglog(Logger logger, Client client, Service serviceClass, boolean withCleartext) {
		// Does nothing unless the given logger is at TRACE. Otherwise it raises the CXF service
		// logger to TRACE and adds pretty-printing in and out interceptors, plus a pair of
		// cleartext loggers when withCleartext is set. Each call adds new interceptors, so calling
		// it twice on one client logs every message twice.
		if(logger.isTraceEnabled()) {
			// The CXF logger name is built from the runtime class of the Service instance passed
			// in, which in getFSAPort is the cached service field.
			Logger apacheLogger = Logger.getLogger("org.apache.cxf.services."+serviceClass.getClass().getName());
			apacheLogger.setLevel(Level.TRACE);
			
			//define logger
			LoggingInInterceptorFork loggingInInterceptor = new LoggingInInterceptorFork();
			loggingInInterceptor.setPrettyLogging(true);
			LoggingOutInterceptorFork loggingOutInterceptor = new LoggingOutInterceptorFork();
			loggingOutInterceptor.setPrettyLogging(true);

			client.getOutInterceptors().add(loggingOutInterceptor);
			client.getInInterceptors().add(loggingInInterceptor);

			if(withCleartext) {
				// Klartext mitprotokollieren
				CleartextLogger clearOutputLogger = new CleartextLogger("post-protocol", Header.Direction.DIRECTION_OUT, logger);
				CleartextLogger clearInputLogger = new CleartextLogger("post-protocol", Header.Direction.DIRECTION_IN, logger);
				client.getOutInterceptors().add(clearOutputLogger);
				client.getInInterceptors().add(clearInputLogger);
			}
		}
	}


	/**
	 * Synchronized, so concurrent callers run one at a time. The try block throws FSAException
	 * with code 7 on every call, and the finally block still traces the last outgoing and incoming
	 * messages.
	 */
	public synchronized List<FSA> getFsa(String vin) throws FSAException, VehicleNotFoundException_Exception {
		logger.info("Abfrage der VIN '"+vin+"' auf vorliegende FSAs");
		
		ClassLoader previousContextClassloader = null;
		try {
			logger.warn("Die alte FSA-Schnittstelle wurde seitens Ford deaktiviert. Sende generische Fehlernachricht an den Anwender");
			throw new FSAException(7, "Diese Schnittstelle wird von Ford nicht mehr unterstützt. Bitte bestellen Sie die neue GOASIS-Schnittstelle über unseren Support (siehe Newsletter vom 07.01.2022.");
		} catch(SOAPFaultException e) {
			logger.error("Die Abfrage führte zu einem Fehler", e);
			if(e.getMessage().equals("Found element String_1 but could not find matching RPC/Literal part"))
				throw new FSAException(4, "Das Zertifikat wurde abgelehnt. Bitte die Registrierung erneut durchführen");
			if(e.getMessage().contains("Unexpected EOF in attribute value"))
				throw new FSAException(4, "Das Zertifikat wurde abgelehnt. Bitte die Registrierung erneut durchführen");
			else if(e.getCause() != null) {
				if((e.getCause() instanceof XMLStreamException) && e.getCause().getMessage().startsWith("java.net.UnknownHostException"))
					throw new FSAException(7, "Konnte den Hostnamen nicht auflösen: "+e.getCause().getLocalizedMessage());
				else if(e.getCause() instanceof NoRouteToHostException)
					throw new FSAException(7, "Verbindungsfehler: "+e.getCause().getLocalizedMessage());
				else if(e.getCause() instanceof ConnectException)
					throw new FSAException(7, "Verbindungsfehler: "+e.getCause().getLocalizedMessage());
				else
					throw new FSAException("Fehler während der FSA-Abfrage: "+e.getLocalizedMessage(), e);
			} else
				throw new FSAException("Fehler während der FSA-Abfrage: "+e.getLocalizedMessage(), e);
		} catch(RuntimeException e) {
			logger.error("Die Abfrage führte zu einem Fehler", e);
			throw new FSAException("Fehler während der FSA-Abfrage: "+e.getLocalizedMessage(), e);
		} finally {
			if(previousContextClassloader != null)
				Thread.currentThread().setContextClassLoader(previousContextClassloader);
			
			// The base class may hold no message log, so null is replaced with an empty XML
			// element before tracing.
			String outputLog = getLastOutputLog();
			String inputLog = getLastInputLog();
			if(outputLog == null)
				outputLog = "<empty/>";
			if(inputLog == null)
				inputLog = "<empty/>";
			logger.trace(outputLog);
			logger.trace(inputLog);
		}
    }

}
