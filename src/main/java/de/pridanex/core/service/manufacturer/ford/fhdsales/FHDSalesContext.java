/*
 * Connects the DMS to the remote FHD sales SOAP service (ServiceCustomer) with WS-Security signing
 * and encryption, and turns its answers into ISO-8859-1 XML text or files. The constructor
 * prepares JAXB marshallers and an in-memory trust store that holds the service certificate.
 * getPort lazily builds one configured port that all query methods share; certificateUpdated
 * discards it so the next call rebuilds it with the current own key store. Each remote call first
 * registers a trace handler on the port, so SOAP request and response end up as trace files in the
 * database. The generic servlet entry exposes only insertCustomer, which reads a DMS request file
 * from the DMS temp folder and writes the reply next to it.
 */
package de.pridanex.core.service.manufacturer.ford.fhdsales;

import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn.ArrayOfFinancePlan;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn.ArrayOfVehicleOption;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn.Customer;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn.Vehicle;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.calculation_reference_dearborn.VehicleOption;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.configurator.common.DMSEnhancement;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.ArrayOfContract;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.ArrayOfOffer;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.ContractResponse;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.ObjectFactory;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.OfferResponse;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.WorksheetData;
import _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.model.HeaderType;
import _generated.service.manufacturer.ford.fhdsales.org.tempuri.Contract;
import _generated.service.manufacturer.ford.fhdsales.org.tempuri.IServiceCustomer;
import _generated.service.manufacturer.ford.fhdsales.org.tempuri.IServiceCustomerInsertCustomerValidationErrorFaultFaultMessage;
import _generated.service.manufacturer.ford.fhdsales.org.tempuri.Offer;
import _generated.service.manufacturer.ford.fhdsales.org.tempuri.ServiceCustomer;
import _generated.service.manufacturer.ford.fhdsales.org.tempuri.Success;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.http.ws.WSLoggingEvent;
import de.pridanex.api.utils.LoggerUtils;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.generic.JSONMethodResponse;
import de.pridanex.core.service.DynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.ford.FordCertificateListener;
import de.pridanex.core.service.manufacturer.ford.FordKeystorePasswordCallback;
import de.pridanex.core.service.manufacturer.ford.FordService;
import de.pridanex.core.utils.DateUtils;
import de.pridanex.core.utils.Utils;
import de.pridanex.core.utils.cxf_fork.LoggingInInterceptorFork;
import de.pridanex.core.utils.cxf_fork.LoggingOutInterceptorFork;
import de.fernausoft.commons.JSONUtils;
import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Interface;
import de.kfz3000plus.shared.db.file.DatabaseFileBuilder;
import de.kfz3000plus.shared.db.file.DatabaseFileException;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.db.file.metadata.Metadata;
import de.kfz3000plus.shared.db.file.metadata.MetadataBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.Month;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;
import org.quartz.SchedulerException;

/**
 * Acts as a startable sub-service, as a listener for certificate changes on fordService, and as a
 * generic servlet receiver that is registered only between start and shutdown.
 */
public class FHDSalesContext implements DynamicSubService, FordCertificateListener, GenericServlet {
	
	/**
	 * Alias des Zertifikats im Truststore
	 */
	final static String FHDKeyStoreAlias = "fhd";
	
	private static Logger logger = Logger.getLogger(FHDSalesContext.class);
	
	/**
	 * Created lazily by getService and kept for the object's lifetime; port rebuilds reuse it.
	 */
	private ServiceCustomer fhdService;
	/**
	 * Cached configured port; null means getPort must build and configure a new one, and
	 * certificateUpdated sets it back to null.
	 */
	private IServiceCustomer processPort = null;
	
	/**
	 * Writes DMSInterface types; used for the offer and contract lists, which are wrapped in a
	 * JAXBElement with an explicit element name before marshalling.
	 */
	private Marshaller dmsinterfaceMarshaller;
	/**
	 * Reads the DMS worksheet file in insertCustomer; use is serialized by locking on the instance
	 * itself, since JAXB unmarshallers are not thread-safe.
	 */
	private Unmarshaller tempuriUnmarshaller;
	/**
	 * Writes the Success reply of insertCustomer, also under a lock on itself.
	 */
	private Marshaller tempuriMarshaller;
	/**
	 * Writes the combined offer or contract body built by the single-item queries.
	 */
	private Marshaller offerOrContractMarshaller;
	
	/**
	 * Holds only the service certificate, under the alias FHDKeyStoreAlias; it is handed to
	 * FHDSalesMerlin as trust store whenever a port is built.
	 */
	private KeyStore trustStore;

	private FordService fordService;
	/**
	 * Used by debug to store the DMS request file; attachTraceHandler fetches the same server
	 * again itself.
	 */
	private DatabaseFileServer databaseFileServer;
	
	/**
	 * Sets up everything that does not depend on the own key store, so a certificate change needs
	 * only a new port, not a new context. Any JAXB or trust store failure is thrown as
	 * FHDSalesException, so construction either completes or yields no object.
	 */
	public FHDSalesContext(FordService fordService) throws FHDSalesException {
		this.fordService = fordService;
		this.databaseFileServer = fordService.getServerContext().getDatabaseEngine().getFileServer();
		try {
			JAXBContext context;
			// Three separate JAXB contexts, one per generated package or class, because a
			// marshaller can only handle types known to its own context; all three marshallers
			// write formatted ISO-8859-1.
			context = JAXBContext.newInstance(ObjectFactory.class);
			dmsinterfaceMarshaller = context.createMarshaller();
			dmsinterfaceMarshaller.setProperty(Marshaller.JAXB_ENCODING, "ISO-8859-1");
			dmsinterfaceMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			
			context = JAXBContext.newInstance(_generated.service.manufacturer.ford.fhdsales.org.tempuri.ObjectFactory.class);
			tempuriUnmarshaller = context.createUnmarshaller();
			tempuriMarshaller = context.createMarshaller();
			tempuriMarshaller.setProperty(Marshaller.JAXB_ENCODING, "ISO-8859-1");
			tempuriMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			
			context = JAXBContext.newInstance(GetOfferOrContractByOfferOrContractIDResponse.class);
			offerOrContractMarshaller = context.createMarshaller();
			offerOrContractMarshaller.setProperty(Marshaller.JAXB_ENCODING, "ISO-8859-1");
			offerOrContractMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
		}
		catch (PropertyException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Erstellung des JAXB-Contextes", e);
		}
		catch (JAXBException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Erstellung des JAXB-Contextes", e);
		}
		
		// Default certificate file; it is replaced below while the cutover day has not yet been
		// reached.
		String certificate = "fhdsales.dealerconnection.com.p7b";
		// The day is checked only here at construction, so a context built before the cutover
		// keeps the older certificate in its trust store for its whole lifetime; the job scheduled
		// below fires at the cutover.
		if (LocalDate.of(2022, Month.NOVEMBER, 11).isAfter(LocalDate.now())) {
			logger.warn("Verwende das Zertifikat fhdsales.dealerconnection.com_until-20221110.p7b f\u00fcr die FHD Kommunikation");
			certificate = "fhdsales.dealerconnection.com_until-20221110.p7b";
			// Planen des Neustarts bei Tausch des Zertifikates
			try {
				// Adds a Quartz job of class RestartForNewCertificate with the given cron
				// expression; the returned next fire time is only logged, and a SchedulerException
				// is logged without stopping construction.
				Date nextFire = fordService.getServerContext().getCronEngine().addQuarzCronJob(RestartForNewCertificate.class, "0 0 5 11 NOV ? 2022");
				logger.info("Neustart vorgeplant f\u00fcr " + DateUtils.createDateFormat_DefaultFullDateWithTime().format(nextFire));
			}
			catch (SchedulerException e) {
				logger.error("Konnte den Neustart-Job nicht hinzuf\u00fcgen", e);
			}
		}

		// Bundled resource path of the selected certificate file.
		String resourcePath = "/res/service/manufacturer/ford/fhdsales/" + certificate;
		
		// Erzeugen vorbereiteter Truststore mit Zertifikat
		try {
			// Loading with a null stream creates an empty store of the default type, so the empty
			// password has no effect here.
			trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			trustStore.load(null, "".toCharArray());
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			
			
			Collection<?> c;
			// try-with-resources closes the resource stream once the certificates have been parsed
			// into the collection.
			try (InputStream resourceStream = Utils.getResourceAsStream(resourcePath)) {
				c = cf.generateCertificates(resourceStream);
			}
			// Only the first certificate of the bundle is stored; any further ones are ignored,
			// and a bundle without certificates stops construction.
			Iterator<?> i = c.iterator();
			if (!i.hasNext()) {
				throw new FHDSalesException("Der FHDSales-Zertifikatsspeicher '" + resourcePath + "' enthielt kein Zertifikat");
			}
	        X509Certificate cert509 = (X509Certificate)i.next();
			// A certificate entry is a trusted certificate without a private key.
			trustStore.setCertificateEntry(FHDKeyStoreAlias, cert509);
		}
		catch (KeyStoreException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend des Einlades des mitgelieferten Truststores f\u00fcr FHDSales", e);
		}
		catch (NoSuchAlgorithmException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend des Einlades des mitgelieferten Truststores f\u00fcr FHDSales", e);
		}
		catch (CertificateException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend des Einlades des mitgelieferten Truststores f\u00fcr FHDSales", e);
		}
		catch (IOException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend des Einlades des mitgelieferten Truststores f\u00fcr FHDSales", e);
		}
	}

	@Override
	public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
		JSONMethodResponse response;
		try {
			switch (method) {
				case "insertCustomer": {
					JSONObject requestParameter = parameter.getRequestParameter();
					// Stops before any work when one of the three keys is missing or null.
					JSONUtils.requireParametersNonNull(requestParameter, "company-code", "dealer-code", "filename");
					// The narrowing cast wraps values outside the short range, e.g. 70000 becomes
					// 70000 - 65536 = 4464, and insertCustomer and its trace files then receive
					// that value.
					short companyCode = (short) requestParameter.getInt("company-code");
					String dealerCode = requestParameter.getString("dealer-code");
					String filename = requestParameter.getString("filename");
					File file = insertCustomer(companyCode, dealerCode, filename);
					// Only the bare name is returned; the file lies in the DMS temp folder, where
					// the caller's input file also had to be.
					response = JSONMethodResponse.newBuilder()
							.put("filename", file.getName())
							.build();
					break;
				}
				default: {
					throw new GenericException(ErrorCode.NO_SUCH_METHOD, method);
				}
			}
			return response;
		}
		catch (JSONException e) {
			// A non-numeric company-code makes getInt throw a JSONException, which ends up here.
			throw new GenericException(e);
		}
		catch (FHDSalesException e) {
			throw new GenericException(e);
		}
	}

	@Override
	public void start() throws ServiceException {
		// Registering as certificate listener is what lets certificateUpdated reset the port; the
		// receiver name must match the one removed in shutdown.
		this.fordService.addFordCertificateListener(this);
		this.fordService.getServerContext().getGenericMessageReceiverContext().setGenericServerMessageReceiver("Ford::FHDSales", this);
	}
	
	@Override
	public void shutdown() {
		// Undoes both registrations of start, in the same order.
		this.fordService.removeFordCertificateListener(this);
		this.fordService.getServerContext().getGenericMessageReceiverContext().removeGenericServerMessageReceiver("Ford::FHDSales");
	}
	
	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		// For each company of the DMS with FHDSales enabled, the global certificate dealer number
		// must be non-empty, otherwise that company's enable entry gets an Error result; companies
		// with the feature off always get Ok. Example: company 2 enabled with an empty dealer
		// number gives Error with "Firma 2" in the text.
		List<Firma> firmen = this.fordService.getServerContext().getDmsEngine().getFirmen();
		ConfigurationChangeEntry entry = null;
		for (Firma f : firmen) {
			entry = event.getConfigurationChangeEntry(f.getFirmenNr(), "company[{company}].fhdsales.enable");
			if (entry.getNewValue().getBoolean()) {
				// Im Zertifikat muss die Händlernummer gesetzt sein
				ConfigurationChangeEntry checkGlobalDealerNumber = event.getConfigurationChangeEntry("certificate.dealer-number");
				if (checkGlobalDealerNumber.getNewValue().isNotEmpty()) {
					entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
				}
				else {
					entry.setTestResult(ConfigurationChangeEntry.Result.Error, "FHDS@les in Firma " + f.getFirmenNr() + " ben\u00f6tigt die Zertifikats-H\u00e4ndlernummer");
				}
			}
			else {
				entry.setTestResult(ConfigurationChangeEntry.Result.Ok);
			}
		}
	}
	
	/**
	 * Bei Einspielen eines neuen Zertifikates muss die Verbindung zum FHD neu
	 * aufgebaut werden.
	 */
	@Override
	synchronized public void certificateUpdated() {
		// Only the reference is dropped; the next getPort builds a fresh port that reads
		// fordService.getOwnKeyStore() again.
		this.processPort = null;
	}
	
	/**
	 * Lazily creates the generated service client once and returns the same instance afterwards.
	 */
	private ServiceCustomer getService() {
		if (fhdService == null) {
			fhdService = new ServiceCustomer();
		}
		return fhdService;
	}
	
	/**
	 * Returns the cached port or builds one: it adds the optional logging interceptors, the
	 * mustUnderstand interceptor, the crypto settings and the endpoint, and only then publishes
	 * the port in the field. Because the port is built in a local variable, a failure part-way
	 * leaves the field null, so the next call starts over instead of using a half-configured port.
	 */
	private IServiceCustomer getPort() throws FHDSalesException {
		IServiceCustomer processPort = this.processPort;
		try {
			if (processPort == null) {				
				processPort = getService().getCustomBindingIServiceCustomer();
				Client client = ClientProxy.getClient(processPort);
				// Message logging is added only when log4j trace is on for this class and
				// fordService has debugging enabled; both are checked only while building, so a
				// later change needs a new port.
				if (logger.isTraceEnabled() && fordService.isDebuggingEnabled()) {
					// Aktivieren der Debug- und Logging-Ausgaben
					// Logging-Mechanismus aktivieren
					org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger("org.apache.cxf.services.ServiceCustomer");
					logger.setLevel(org.apache.log4j.Level.TRACE);
					LoggingInInterceptorFork loggingInInterceptor = new LoggingInInterceptorFork();
					loggingInInterceptor.setPrettyLogging(true);
					LoggingOutInterceptorFork loggingOutInterceptor = new LoggingOutInterceptorFork();
					loggingOutInterceptor.setPrettyLogging(true);
					client.getOutInterceptors().add(loggingOutInterceptor);
					client.getInInterceptors().add(loggingInInterceptor);
					
					
					PreEncryptionOutputLogger clearOutputLogger = new PreEncryptionOutputLogger();
					PostDecryptionInputLogger clearInputLogger = new PostDecryptionInputLogger();
					client.getOutInterceptors().add(clearOutputLogger);
					client.getInInterceptors().add(clearInputLogger);
				}
				
				// Korrektur des mustUnderstand-Attributs am verschlüsselten Header
				final EncryptedHeaderMustUnderstandFix encryptedHeaderMustUnderstandFix = new EncryptedHeaderMustUnderstandFix();
				// Added to every port, whether or not debug logging is on.
				client.getOutInterceptors().add(encryptedHeaderMustUnderstandFix);
				
				// The crypto provider is named only by its class in the properties below, so the
				// key stores reach FHDSalesMerlin through static setters and must be set before
				// the port signs or encrypts anything. The own key store is fetched anew on each
				// rebuild, which is how certificateUpdated takes effect.
				FHDSalesMerlin.setMemoryKeyStore(fordService.getOwnKeyStore());
				FHDSalesMerlin.setMemoryTrustStore(trustStore);

				// Signature and encryption each get their own Properties object, both naming the
				// same provider class.
				Properties propenc = new Properties();

				propenc.put("org.apache.ws.security.crypto.provider", FHDSalesMerlin.class.getName());
				
				Properties propsig = new Properties();
				propsig.put("org.apache.ws.security.crypto.provider", FHDSalesMerlin.class.getName());
				
				@SuppressWarnings("unchecked")
				Map<String, Object> ctx = ((BindingProvider)processPort).getRequestContext();
				ctx.put("security.signature.properties", propsig);
				ctx.put("security.encryption.properties", propenc);
				// The encryption user is the trust store alias, so messages are encrypted for the
				// service certificate stored by the constructor.
				ctx.put("security.encryption.username", FHDKeyStoreAlias);
				// Given as a class name; the WS-Security layer instantiates it to obtain key
				// passwords.
				ctx.put("security.callback-handler", FordKeystorePasswordCallback.class.getName());
				// Die Adresse des FHD kommt aus den Servereinstellungen (Vorgabe: die Adresse des Dienstes)
				ctx.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, fordService.getServerContext().getServerProperties().getProperty("ford.fhdsales.url", ServiceCustomer.ADDRESS));
				
				// Timestamp lifetimes in seconds: a message timestamp is accepted for 600 seconds,
				// and timestamps up to 300 seconds in the future are tolerated.
				ctx.put("ws-security.timestamp.timeToLive", "600");
				ctx.put("ws-security.timestamp.futureTimeToLive", "300");
				
				// Published only after every setting is in place.
				this.processPort = processPort;
			}
			
			return processPort;
		}
		catch (KeyStoreException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikationsvorbereitung: " + e.getLocalizedMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikationsvorbereitung: " + e.getLocalizedMessage(), e);
		} catch (CertificateException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikationsvorbereitung: " + e.getLocalizedMessage(), e);
		} catch (FileNotFoundException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikationsvorbereitung: " + e.getLocalizedMessage(), e);
		} catch (InvalidKeySpecException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikationsvorbereitung: " + e.getLocalizedMessage(), e);
		} catch (IOException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikationsvorbereitung: " + e.getLocalizedMessage(), e);
		}
	}
	
	/**
	 * Fetches all offers of a customer as DMSInterface XML. A null answer yields an empty string
	 * rather than an error; JAXB errors become preparation errors, and runtime failures of the
	 * call become communication errors.
	 */
	public String getOffersByCustomerID(int companyCode, String dealerNumber, String customerNumber) throws FHDSalesException {
		LoggerUtils.debug(logger, "getOffersByCustomerID(dealerNumber={0}, customerNumber={1})", dealerNumber, customerNumber);
		StringWriter resultXml = new StringWriter();
		try {
			IServiceCustomer port = getPort();
			// Logger
			attachTraceHandler(port, companyCode, 0, MessageFormat.format("Abfrage aller Angebote des Kunden mit der Kundennummer {0}", customerNumber));
			ArrayOfOffer arrayOfOffer = port.getOffersByCustomerID(customerNumber, dealerNumber);
			
			if (arrayOfOffer != null) {
				// The list type is wrapped in a JAXBElement with an explicit namespace and local
				// name, so the marshaller has a root element to write.
				dmsinterfaceMarshaller.marshal(new JAXBElement<ArrayOfOffer>(new QName("http://schemas.datacontract.org/2004/07/DMSInterface", "ArrayOfOffer"), ArrayOfOffer.class, arrayOfOffer), resultXml);
			}
		}
		catch (JAXBException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikationsvorbereitung: " + e.getLocalizedMessage(), e);
		}
		catch (RuntimeException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikation mit dem FHD: " + e.getLocalizedMessage(), e);
		}
		return resultXml.toString();
	}
	
	/**
	 * Fetches one offer by id: the port fills six Holder out-parameters, which are joined into one
	 * GetOfferOrContractByOfferOrContractIDResponse and marshalled.
	 */
	public String getOfferByOfferID(int companyCode, String dealerNumber, int offerId) throws FHDSalesException {
		LoggerUtils.debug(logger, "getOfferByOfferID(dealerNumber={0}, offerId={1})", dealerNumber, offerId);
		StringWriter resultXml = new StringWriter();
		try {
			IServiceCustomer port = getPort();
			
			_generated.service.manufacturer.ford.fhdsales.org.tempuri.ObjectFactory of = new _generated.service.manufacturer.ford.fhdsales.org.tempuri.ObjectFactory();
			Offer parameters = of.createOffer();
			parameters.setOfferID(offerId);
			parameters.setDealerNumber(of.createOfferDealerNumber(dealerNumber));
			
			Holder<OfferResponse> offerField = new Holder<OfferResponse>();
			Holder<Customer> customerField = new Holder<Customer>();
			Holder<Vehicle> vehicleField = new Holder<Vehicle>();
			Holder<ArrayOfFinancePlan> financePlansField = new Holder<ArrayOfFinancePlan>();
			Holder<DMSEnhancement> dmsEnhancementField = new Holder<DMSEnhancement>();
			Holder<ContractResponse> contractField = new Holder<ContractResponse>();
			
			// Logger
			attachTraceHandler(port, companyCode, 0, MessageFormat.format("Abfrage des Angebots mit der Angebotsnummer {0}", String.valueOf(offerId)));
			
			// null is passed for ten further out-parameters, so their results are not collected.
			port.getOfferByOfferID(parameters, offerField, customerField, vehicleField, financePlansField, dmsEnhancementField, contractField, null, null, null, null, null, null, null, null, null, null);
			
			// Any holder the service left unset stays null in the body.
			GetOfferOrContractByOfferOrContractIDResponse body = new GetOfferOrContractByOfferOrContractIDResponse(offerField.value, customerField.value, vehicleField.value, financePlansField.value, dmsEnhancementField.value, contractField.value);
			offerOrContractMarshaller.marshal(body, resultXml);
			
			// Cleans the option texts in place inside the vehicle object that body refers to, so
			// the next marshal carries the cleaned texts.
			expandLongDescription(vehicleField.value);
			
			// A fresh writer, so the returned text holds only the cleaned document and not both.
			resultXml = new StringWriter();
			offerOrContractMarshaller.marshal(body, resultXml);
		}
		catch (JAXBException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikationsvorbereitung: " + e.getLocalizedMessage(), e);
		}
		catch (RuntimeException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikation mit dem FHD: " + e.getLocalizedMessage(), e);
		}
		return resultXml.toString();
	}
	
	/**
	 * Same flow as getOffersByCustomerID, for contracts; a null answer again yields an empty
	 * string.
	 */
	public String getContractsByCustomerID(int companyCode, String dealerNumber, String customerNumber) throws FHDSalesException {
		LoggerUtils.debug(logger, "getContractsByCustomerID(dealerNumber={0}, customerNumber={1})", dealerNumber, customerNumber);
		StringWriter resultXml = new StringWriter();
		try {
			IServiceCustomer port = getPort();
			
			// Logger
			attachTraceHandler(port, companyCode, 0, MessageFormat.format("Abfrage aller Vertr\u00e4ge des Kunden mit der Kundennummer {0}", customerNumber));
			ArrayOfContract arrayOfContract = port.getContractsByCustomerID(customerNumber, dealerNumber);

			if (arrayOfContract != null) {
				dmsinterfaceMarshaller.marshal(new JAXBElement<ArrayOfContract>(new QName("http://schemas.datacontract.org/2004/07/DMSInterface", "ArrayOfContract"), ArrayOfContract.class, arrayOfContract), resultXml);
			}
		}
		catch (JAXBException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikationsvorbereitung: " + e.getLocalizedMessage(), e);
		}
		catch (RuntimeException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikation mit dem FHD: " + e.getLocalizedMessage(), e);
		}
		return resultXml.toString();
	}
	
	/**
	 * Same flow as getOfferByOfferID, but with a Contract request; the combined response type is
	 * shared.
	 */
	public String getContractByContractID(int companyCode, String dealerNumber, int contractId) throws FHDSalesException {
		LoggerUtils.debug(logger, "getContractByContractID(dealerNumber={0}, contractId={1})", dealerNumber, contractId);
		StringWriter resultXml = new StringWriter();
		try {
			IServiceCustomer port = getPort();
			
			_generated.service.manufacturer.ford.fhdsales.org.tempuri.ObjectFactory of = new _generated.service.manufacturer.ford.fhdsales.org.tempuri.ObjectFactory();
			Contract parameters = of.createContract();
			parameters.setContractID(contractId);
			parameters.setDealerNumber(of.createContractDealerNumber(dealerNumber));
			
			Holder<OfferResponse> offerField = new Holder<OfferResponse>();
			Holder<Customer> customerField = new Holder<Customer>();
			Holder<Vehicle> vehicleField = new Holder<Vehicle>();
			Holder<ArrayOfFinancePlan> financePlansField = new Holder<ArrayOfFinancePlan>();
			Holder<DMSEnhancement> dmsEnhancementField = new Holder<DMSEnhancement>();
			Holder<ContractResponse> contractField = new Holder<ContractResponse>();
			
			// Logger
			attachTraceHandler(port, companyCode, 0, MessageFormat.format("Abfrage eines Vertrags mi der Vertragsnummer {0}", String.valueOf(contractId)));
			
			port.getContractByContractID(parameters, offerField, customerField, vehicleField, financePlansField, dmsEnhancementField, contractField, null, null, null, null, null, null, null, null, null, null);
			
			GetOfferOrContractByOfferOrContractIDResponse body = new GetOfferOrContractByOfferOrContractIDResponse(offerField.value, customerField.value, vehicleField.value, financePlansField.value, dmsEnhancementField.value, contractField.value);
			offerOrContractMarshaller.marshal(body, resultXml);

			// Must run before the final marshal, for the same reason as in getOfferByOfferID.
			expandLongDescription(vehicleField.value);
			
			resultXml = new StringWriter();
			offerOrContractMarshaller.marshal(body, resultXml);
		}
		catch (JAXBException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikationsvorbereitung: " + e.getLocalizedMessage(), e);
		}
		catch (RuntimeException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikation mit dem FHD: " + e.getLocalizedMessage(), e);
		}
		return resultXml.toString();
	}
	
	@SuppressWarnings("unchecked")
	public File insertCustomer(int companyCode, String dealerNumber, String fileName) throws FHDSalesException {
		LoggerUtils.debug(logger, "insertCustomer(dealerNumber={0}, fileName={1})", dealerNumber, fileName);
		OutputStreamWriter outputStream = null;
		InputStreamReader inputStream = null;
		try {
			File tmpPath = fordService.getServerContext().getDmsEngine().getDmsTmpPath();
			File inputFile = new File(tmpPath, fileName);
			// The canonical-path check rejects names that leave the folder: with temp folder
			// /dms/tmp, "../x.xml" resolves to /dms/x.xml and fails; Path.startsWith compares
			// whole name elements, so /dms/tmp2/x.xml fails as well.
			if (!isInsideFolder(tmpPath, inputFile) || !inputFile.canRead()) {
				throw new FHDSalesException("Die angegebene Datei '" + fileName + "' konnte nicht im TMP-Ordner gefunden werden");
			}
			
			// The request file is stored as a trace before anything is sent, so it is kept even if
			// the call fails.
			debug(inputFile, Metadata.Direction.Local, "Vom DMS erstellte 'insertCustomer'-Anfrage", (short) companyCode);
			
			// Created before the call, with prefix "fhd" and suffix "_response.xml"; its name is
			// what the servlet returns.
			File outputFile = File.createTempFile("fhd", "_response.xml", fordService.getServerContext().getDmsEngine().getDmsTmpPath());
			
			inputStream = new InputStreamReader(new FileInputStream(inputFile), "ISO8859-1");
			outputStream = new OutputStreamWriter(new FileOutputStream(outputFile), "ISO8859-1");

			WorksheetData worksheetData = null;
			try {
				synchronized (tempuriUnmarshaller) {
					// The cast assumes the root element maps to WorksheetData; any other root
					// causes a ClassCastException, which ends in the runtime branch below.
					worksheetData = ((JAXBElement<WorksheetData>)tempuriUnmarshaller.unmarshal(inputStream)).getValue();
				}
			}
			catch (JAXBException e) {
				throw new FHDSalesException("Fehler beim Einladen der DMS-\u00dcbergabedatei: " + e.getLocalizedMessage(), e);
			}
			
			_generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.model.ObjectFactory dmsinterfaceModelObjectFactory = new _generated.service.manufacturer.ford.fhdsales.org.datacontract.schemas._2004._07.dmsinterface.model.ObjectFactory();
			HeaderType ffeHeader = dmsinterfaceModelObjectFactory.createHeaderType();
			// The dealer number travels in the header, not in the worksheet.
			ffeHeader.setFfeDealerCode(dealerNumber);
			
			IServiceCustomer port = getPort();
			
			// Logger
			attachTraceHandler(port, companyCode, 0, MessageFormat.format("\u00dcbertragen des Kunden mit der Kundennummer {0}", dealerNumber));
			
			// A validation fault from the service arrives as the checked fault message and is
			// reported as a preparation error.
			Success success = port.insertCustomer(worksheetData, ffeHeader);

			synchronized (tempuriMarshaller) {
				tempuriMarshaller.marshal(success, outputStream);
			}
			return outputFile;
		}
		catch (IOException e) {
			throw new FHDSalesException("Fehler beim Starten des externen FHD-Aufrufs: " + e.getLocalizedMessage(), e);
		} catch (IServiceCustomerInsertCustomerValidationErrorFaultFaultMessage e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikationsvorbereitung: " + e.getLocalizedMessage(), e);
		}
		catch (JAXBException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikationsvorbereitung: " + e.getLocalizedMessage(), e);
		}
		catch (RuntimeException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikation mit dem FHD: " + e.getLocalizedMessage(), e);
		}
		finally {
			// Close errors are ignored; closing the writer also flushes what the marshaller wrote.
			if (inputStream != null) {
				try { inputStream.close(); } catch (IOException e) {}
			}
			if (outputStream != null) {
				try { outputStream.close(); } catch (IOException e) {}
			}
		}
	}
	
	
	/**
	 * Reports an offer as sold and returns the service's Integer result; amounts and net flags are
	 * passed through unchanged, and only customerId is converted.
	 */
	public Integer offerSold(int companyCode, String dealerNumber, int offerID, String cdsUserId, String customerId, String soldDate, int valueHauspreis, int valueDiscBase, int valueDiscOpt, int valueTransport, int valueRegistration, boolean valueConfigIsNettoFlag, int valueUpfrontPaym, boolean valueUpfrontPaymIsNetto, int valueGWTreadeIn, boolean valueGWTreadInIsNetto, int valueTransferFee, boolean valueTransferFeeIsNetto) throws FHDSalesException {
		LoggerUtils.debug(logger, "offerSold(dealerNumber={0}, offerID={1}, ...)", dealerNumber, offerID);
		try {
			IServiceCustomer port = getPort();
			// Logger
			attachTraceHandler(port, companyCode, 0, MessageFormat.format("Angebot wird Kaufvertrag. Angebotsnummer {0}", offerID));
			// Integer.parseInt turns customerId into the numeric id the service expects; "12a"
			// throws a NumberFormatException, which is caught below with the id in the message.
			return port.offerSold(dealerNumber, offerID, cdsUserId, Integer.parseInt(customerId), soldDate, valueHauspreis, valueDiscBase, valueDiscOpt, valueTransport, valueRegistration, valueConfigIsNettoFlag, valueUpfrontPaym, valueUpfrontPaymIsNetto, valueGWTreadeIn, valueGWTreadInIsNetto, valueTransferFee, valueTransferFeeIsNetto);
		}
		catch (NumberFormatException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikationsvorbereitung: Die angegebene customerId war nicht numerisch. Die customerId lautet '" + customerId + "'", e);
		}
		catch (RuntimeException e) {
			throw new FHDSalesException("Fehler w\u00e4hrend der Kommunikation mit dem FHD: " + e.getLocalizedMessage(), e);
		}
	}
	

	/**
	 * Setzt einen Handler, der die SOAP-Nachrichten des Ports als Tracedateien in der Datenbank ablegt
	 * 
	 * @param port Der betroffene Port des Service
	 * @param companyCode Die Firmennummer, zu der die Nachricht gehört
	 * @param processId Die Prozessnummer des aufrufenden Prozesses
	 * @param description Die Beschreibung der Tracedatei
	 */
	protected void attachTraceHandler(Object port, int companyCode, int processId, String description) {
		// Captured for the lambda, which runs later, whenever a message on this port is logged.
		final DatabaseFileServer databaseFileServer = this.fordService.getServerContext().getDatabaseEngine().getFileServer();
		this.fordService.getServerContext().getHttpServerEngine().setWSLoggingHandler(port, evt -> {
			// Only decrypted messages and exceptions are stored, so other log phases create no
			// trace files.
			if (evt.getLogPhase() == WSLoggingEvent.LogPhase.DECRYPTED || evt.isException()) {
				String prefix = null;
				Metadata.Direction direction = null;
				// OUT is the sent request and IN the received response; any other chain is
				// skipped.
				switch (evt.getChain()) {
					case OUT:
						prefix = "Request";
						direction = Metadata.Direction.Outgoing;
						break;
					case IN:
						prefix = "Response";
						direction = Metadata.Direction.Incoming;
						break;
					default:
						// Unbekannte Quelle, nicht loggen
						return;
				}
				
				DatabaseFileBuilder databaseFileBuilder = databaseFileServer.createDatabaseFileBuilder();
				
				MetadataBuilder metadataBuilder = databaseFileServer.createMetadataBuilder();
				metadataBuilder
						.setDirection(direction)
						.isTraceFile()
						.setInterface(Interface.ID0248)
						.setBrand(Brand.FORD)
						.withDescription(description)
						.setErrorFile(evt.isException());
				
				// Every caller in this class passes 0, so for them no process id is stored.
				if (processId > 0) {
					metadataBuilder.setProcessId(processId);
				}
				
				// The names repeat for every call: soapRequest.xml for each request and
				// soapResponse.xml for each response.
				final String virtualFileName = "soap" + prefix + ".xml";
				try {
					// The log text is stored as UTF-8 bytes; a storage failure is only logged, so
					// the SOAP call itself is not affected.
					databaseFileBuilder
							.from(evt.getLog().getBytes("UTF-8"))
							.setName(virtualFileName)
							.setCompanyCode(companyCode)
							.setMediaType("text/xml")
							.withMetadata(metadataBuilder.build())
							.build();
				}
				catch (DatabaseFileException | UnsupportedEncodingException e) {
					logger.warn("Konnte keine Tracedaten in der Datenabk speichern", e);
				}
			}
		});
	}
	
	
	/**
	 * Bereinigt die Langbeschreibungen der Fahrzeugoptionen (HTML-Entities, Tags, Aufzählungszeichen)
	 */
	private void expandLongDescription(Vehicle vehicle) {
		// Returns quietly when the vehicle holder was left empty.
		if (vehicle == null) return;
		
		ArrayOfVehicleOption arrayOfVehicleOption = vehicle.getVehicleOptionsField();
		if (arrayOfVehicleOption != null) {
			List<VehicleOption> vehicleOptions = arrayOfVehicleOption.getVehicleOption();
			if (vehicleOptions != null) {
				for (VehicleOption vehicleOption : vehicleOptions) {
					// Options whose text is null or empty are left untouched.
					if (vehicleOption.getLongDescriptionField() != null && vehicleOption.getLongDescriptionField().length() > 0) {
						// Entities are decoded first, so tags sent as "&lt;b&gt;" become real tags
						// before the tag patterns run.
						String longDescription = StringEscapeUtils.unescapeHtml(vehicleOption.getLongDescriptionField());
						// Removes every tag, so "<b>Sitz</b>" becomes "Sitz".
						longDescription = longDescription.replaceAll("\\<[^\\>]*\\>", "");
						longDescription = longDescription.replaceAll("\\</[^\\>]*\\>", "");
						// Each middle dot, plus one optional following space, becomes the two
						// characters backslash and n, not a real line break: "· A · B" becomes
						// "\nA \nB".
						longDescription = longDescription.replaceAll("\u00b7 ?", "\\\\n");
						vehicleOption.setLongDescriptionField(longDescription);
					}
				}
			}
		}
	}
	
	
	/**
	 * Resolves both paths canonically, which follows symbolic links and removes "." and ".."
	 * parts, then compares them element by element; resolving can throw IOException.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		return file.getCanonicalFile().toPath().startsWith(folder.getCanonicalFile().toPath());
	}
	
	
	/**
	 * Stores a whole file as a trace for the company; unlike attachTraceHandler it sets no file
	 * name and no error flag, and a failure is only logged.
	 */
	private void debug(File file, Metadata.Direction direction, String description, short companyCode) {
		DatabaseFileBuilder databaseFileBuilder = databaseFileServer.createDatabaseFileBuilder();
		
		MetadataBuilder metadataBuilder = databaseFileServer.createMetadataBuilder();
		metadataBuilder
				.setDirection(direction)
				.isTraceFile()
				.setInterface(Interface.ID0248)
				.setBrand(Brand.FORD)
				.withDescription(description);
		
		try {
			databaseFileBuilder
					.from(file)
					.setCompanyCode(companyCode)
					.setMediaType("text/xml")
					.withMetadata(metadataBuilder.build())
					.build();
		}
		catch (DatabaseFileException e) {
			logger.warn("Konnte keine Tracedaten in der Datenabk speichern", e);
		}
	}

}
