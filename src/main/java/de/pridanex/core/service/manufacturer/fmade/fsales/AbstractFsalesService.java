/*
 * Serves as the shared base of a SOAP interface that exports customers, prospects, contact
 * persons, customer and sales vehicles and invoices from the DMS mirror database, and accepts
 * changes to customers and contact persons. Exports follow a count-then-page pattern: a count
 * method reports how many rows exist for the enabled companies, then list methods fetch 1-based
 * pages. For customers the count call fills a timed cache that the page calls read and release
 * after the last page. Write calls unmarshal an XML transfer document, apply each entry through
 * Hibernate sessions or the mirror engine, mark touched rows with status 'U' and answer with an
 * XML response message carrying a code. Most queries are limited to the company set in smitFirmen,
 * and the JAXB marshallers built once in the constructor are shared by every method.
 */
package de.pridanex.core.service.manufacturer.fmade.fsales;

import de.pridanex.api.db.dmsmirror.MirrorData;
import de.pridanex.api.db.dmsmirror.entity.MirrorContact;
import de.pridanex.api.db.dmsmirror.entity.MirrorCustomer;
import de.pridanex.api.db.dmsmirror.entity.MirrorProspect;
import de.pridanex.api.db.dmsmirror.entity.MirrorVehicle;
import de.pridanex.api.utils.LoggerUtils;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.db.dmsmirror.DMSMirrorEngine;
import de.pridanex.core.dms.cobol.CobolProxy;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.fmade.FmadeService;
import de.pridanex.core.service.manufacturer.fmade.fsales.entityconverter.ContactConverter;
import de.pridanex.core.service.manufacturer.fmade.fsales.entityconverter.CustomerConverter;
import de.pridanex.core.service.manufacturer.fmade.fsales.entityconverter.CustomerVehicleConverter;
import de.pridanex.core.service.manufacturer.fmade.fsales.entityconverter.InvoiceConverter;
import de.pridanex.core.service.manufacturer.fmade.fsales.entityconverter.SalesVehicleConverter;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.ChangeContactPerson;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.ChangeContactPersonResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.ChangeCustomer;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.ChangeCustomerResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.CreateNewContactPerson;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.CreateNewContactPersonResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.CreateNewCustomer;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.CreateNewCustomerResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.DeleteContactPerson;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.DeleteContactPersonResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.Exception_Exception;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetAllInvoiceCountResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetAllInvoices;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetAllInvoicesResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetContactPersonCountResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetContactPersons;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetContactPersonsResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetCustomerCountResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetCustomerVehicleCountResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetCustomerVehicles;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetCustomerVehiclesResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetCustomers;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetCustomersResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetNewInvoice;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetNewInvoiceResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetNewInvoicesCountResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetSalesVehicleDetail;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.GetSalesVehicleDetailResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.ObjectFactory;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.SearchSalesVehicles;
import de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.SearchSalesVehiclesResponse;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.ContactPersonType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.CustomerType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.FromToDateType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.FromToType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.InterfaceData;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.SalesmanType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.VehicleTypeType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.response.CustomerIdentificationType;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.response.Message;
import de.pridanex.core.service.manufacturer.fmade.fsales.xml.response.ResponseType;
import de.pridanex.core.utils.Utils;
import de.fernausoft.commons.DateUtils;
import de.lanvotix.globals.Brand;
import de.lanvotix.globals.Country;
import de.lanvotix.globals.Interface;
import de.kfz3000plus.shared.db.file.DatabaseFileException;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.db.file.metadata.Metadata;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;

import javax.annotation.Resource;
import javax.persistence.NoResultException;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.PropertyException;
import javax.xml.bind.Unmarshaller;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.namespace.QName;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.Query;

/**
 * Abstrakter Basisdienst mit allgemeinen Funktionen und Attributen
 * 
 */
abstract class AbstractFsalesService {

	// Logger
	private static Logger logger = Logger.getLogger(AbstractFsalesService.class);

	// Properties-Keys für das letzte Exportdatum
	protected static final String LAST_CUSTOMER_VEHICLE_EXPORT = "export.customerVehicles.last-export-date"; //$NON-NLS-1$

	/**
	 * Each of these keys names a value in the "M109" database configuration. getDateOfLastExport
	 * reads it back as the lower bound for incremental exports and setDateOfLastExport overwrites
	 * it, both in the dd.MM.yyyy HH:mm:ss form of dateFormat_exportDate. Within this class,
	 * _getCustomersFromCache writes LAST_CUSTOMER_EXPORT.
	 */
	protected static final String LAST_CONTACT_EXPORT = "export.contacts.last-export-date"; //$NON-NLS-1$

	protected static final String LAST_INVOICES_EXPORT = "export.invoices.last-export-date"; //$NON-NLS-1$

	protected static final String LAST_CUSTOMER_EXPORT = "export.customers.last-export-date"; //$NON-NLS-1$

	static final String DEFAULT_KUERZEL = "SMI"; //$NON-NLS-1$

	/**
	 * Kept so the sales-vehicle converters can be handed the same context; the constructor also
	 * reads the service and the database engine from it.
	 */
	private FsalesContext fsalesContext;
	/**
	 * Supplies the debugging switch and work directory used by debug, and the server context used
	 * by attachTraceHandler.
	 */
	private FmadeService fmadeService;

	/**
	 * Substitutes the company number for every "{firma}" placeholder; for example
	 * "data_{firma}.xml" with firma 3 becomes "data_3.xml". The empty-string concatenation turns
	 * the short into its decimal text.
	 */
	public static String paramReplaceFirma(String param, short firma) {
		return param.replace("{firma}", "" + firma); //$NON-NLS-1$ //$NON-NLS-2$
	}

	// Die MirrorEngine des DMS
	protected DMSMirrorEngine mirrorEngine = null;

	/**
	 * Cache für die Kundenliste, damit die Liste über mehrere Abrufe hinweg
	 * seitenweise ausgeliefert werden kann. Zusätzlich ist ein Timestamp
	 * gespeichert, wann der Export gestartet wurde; dieser wird nach dem
	 * vollständigen Abruf als Datum des letzten Exports übernommen.
	 */
	protected TemporaryCache<CustomerType> customersCache = null;

	// ObjectFactory des SOAP-Interfaces
	protected ObjectFactory soapObjectFactory = null;

	// Marshaller und Unmarshaller für die Transferdaten
	protected Unmarshaller transferUnmarshaller = null;
	/**
	 * Both transfer marshallers come from one JAXBContext built on the transfer ObjectFactory, so
	 * they read and write InterfaceData documents; the marshaller writes indented output.
	 */
	protected Marshaller transferMarshaller = null;

	/**
	 * Filled by resource injection; debug reads the current message context from it to find the
	 * servlet request, so it has to be set whenever debugging is enabled.
	 */
	@Resource
	private WebServiceContext context;

	/**
	 * Second precision only: a date written by setDateOfLastExport loses its milliseconds, and a
	 * stored value in any other layout makes getDateOfLastExport return null.
	 */
	private SimpleDateFormat dateFormat_exportDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss"); //$NON-NLS-1$

	/**
	 * Numberformat um Daten mit 9 stellen zurück zu geben
	 */
	private NumberFormat numberFormat = NumberFormat.getNumberInstance();

	// Referenz auf die Datenbankverbindung
	private DatabaseEngine databaseEngine = null;

	// ObjectFactory der definierten XML-Transferdaten
	private de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.ObjectFactory transferObjectFactory = null;

	// ObjectFactory der definierten XML-Antwortdaten
	private de.pridanex.core.service.manufacturer.fmade.fsales.xml.response.ObjectFactory responseObjectFactory = null;

	// Marshaller für die Debugausgabe der SOAP-Objekte
	private Marshaller soapMarshaller = null;

	// Marshaller, um die Response-Message zu generieren
	private Marshaller responseMarshaller = null;

	// TimerObjekt für den Cache
	private Timer cacheTimer;

	/**
	 * Liste mit Firmen, für welche die Schnittstelle aktiviert wurde.
	 */
	protected Set<Short> smitFirmen = new HashSet<>();

	/**
	 * Erzeugt ein neues {@link AbstractFsalesService}.
	 * 
	 * @throws ServiceException
	 */
	AbstractFsalesService(FsalesContext fsalesContext) throws ServiceException {
		// The context must already carry a service with a server context, because the service and
		// the database engine are read from it before any check runs.
		this.fsalesContext = fsalesContext;
		this.fmadeService = fsalesContext.getService();
		this.databaseEngine = fsalesContext.getService().getServerContext().getDatabaseEngine();

		// Without a reachable mirror server the service cannot work, so construction fails with a
		// ServiceException instead of leaving the mirror engine, factories and marshallers null.
		if (databaseEngine.isDMSMirrorServerAvailable()) {
			this.mirrorEngine = databaseEngine.getDmsMirrorEngine();

			this.soapObjectFactory = new ObjectFactory();
			this.transferObjectFactory = new de.pridanex.core.service.manufacturer.fmade.fsales.xml.datatransfer.ObjectFactory();
			this.responseObjectFactory = new de.pridanex.core.service.manufacturer.fmade.fsales.xml.response.ObjectFactory();

			// Nine minimum integer digits without grouping pad numbers with leading zeros; for
			// example 4711 is formatted as "000004711", while 1234567890 keeps all ten digits.
			this.numberFormat.setMinimumIntegerDigits(9);
			this.numberFormat.setGroupingUsed(false);

			try {
				// JAXBContext, Marshaller und Unmarshaller werden nur einmal
				// instanziiert
				JAXBContext context = JAXBContext.newInstance(transferObjectFactory.getClass());
				// Building a JAXBContext is costly, so each context is created here once and the
				// resulting marshallers are kept in fields for every later request.
				this.transferMarshaller = context.createMarshaller();
				this.transferMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);

				this.transferUnmarshaller = context.createUnmarshaller();

				// JAXBContext, Marshaller für die SOAP-Objekte
				context = JAXBContext.newInstance(soapObjectFactory.getClass());
				// JAXB_FRAGMENT suppresses the XML declaration, so debug can write two marshalled
				// objects into one log file between its own text headers.
				this.soapMarshaller = context.createMarshaller();
				this.soapMarshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
				this.soapMarshaller.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);

				// JAXBContext, Marshaller für die XML-Nachricht
				context = JAXBContext.newInstance(responseObjectFactory.getClass());
				responseMarshaller = context.createMarshaller();

				// The timer runs as a daemon thread, so it does not keep the JVM alive; the
				// customer cache receives it and shutdown cancels it.
				cacheTimer = new Timer("CacheTimer", true);
				this.customersCache = new TemporaryCache<>(cacheTimer);
			} catch (NumberFormatException e) {
				// All three failures are wrapped in ServiceException, so callers only deal with
				// one checked exception type from construction.
				throw new ServiceException(e);
			} catch (PropertyException e) {
				throw new ServiceException(e);
			} catch (JAXBException e) {
				throw new ServiceException(e);
			}
		} else {
			throw new ServiceException("Dieser Dienst benötigt die aktivierte Mirror-Engine"); //$NON-NLS-1$
		}
	}

	/**
	 * Cancels the cache timer created in the constructor; per java.util.Timer, any later attempt
	 * to schedule on it throws IllegalStateException.
	 */
	void shutdown() {
		cacheTimer.cancel();
	}

	/**
	 * Setzt die Menge der für den Zugriff freigebenen Firmen.
	 * 
	 * @param smitFirmen
	 *            Liste mit Firmennummern die Regulär behandelt werden sollen.
	 * 
	 */
	protected void setSmitFirmen(Set<Short> smitFirmen) {
		// An equal set returns early, so repeated configuration with the same companies neither
		// logs again nor replaces the stored set. An empty set is still stored after the warning,
		// and ensureSystemAvailability then refuses requests.
		if (this.smitFirmen.equals(smitFirmen)) {
			return;
		}
		if (smitFirmen.size() == 0) {
			logger.warn("Fsales Schnittstelle für keine Firma aktiviert"); //$NON-NLS-1$
		} else if (smitFirmen.size() == 1) {
			logger.info("Fsales Schnittstelle für Firma " + smitFirmen.iterator().next() + " aktiviert"); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			logger.info(
					"Fsales Schnittstelle für die Firmen " + Utils.joinArray(", ", smitFirmen) + " aktiviert"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		}
		// The given set itself is kept rather than a copy, so later changes the caller makes to it
		// change the companies used in queries.
		this.smitFirmen = smitFirmen;
	}

	/**
	 * Erzeugt ein neues InterfaceDaten-Objekt für den Datenaustausch
	 * 
	 * @return
	 */
	protected InterfaceData createInterfaceData() {
		// Each outgoing transfer document starts with the same provider name and interface version
		// 1; every export method below builds its payload on this object.
		InterfaceData interfaceData = transferObjectFactory.createInterfaceData();
		interfaceData.setDataProvider("KFZ3000PLUS"); //$NON-NLS-1$
		interfaceData.setInterfaceVersion(1);
		return interfaceData;
	}

	/**
	 * Erzeugt ein neues Message-Objekt für die Antwortnachricht
	 * 
	 * @return
	 */
	private Message createResponseMessage() {
		// Same header values as createInterfaceData, but built for the response schema that the
		// create methods marshal with responseMarshaller.
		Message message = responseObjectFactory.createMessage();
		message.setDataProvider("KFZ3000PLUS"); //$NON-NLS-1$
		message.setInterfaceVersion(1);
		return message;
	}

	/**
	 * Both overloads log at error level with the stack trace, so callers can pass either the SOAP
	 * fault type or a runtime exception directly.
	 */
	protected void logExcpetion(Exception_Exception e) {
		logger.error("Fehler während der Verarbeitung: " + e.getLocalizedMessage(), e); //$NON-NLS-1$
	}

	protected void logExcpetion(RuntimeException e) {
		logger.error("Fehler während der Verarbeitung: " + e.getLocalizedMessage(), e); //$NON-NLS-1$
	}

	/**
	 * Führt innerhalb des SOAP-Protokolls die Export- und Verarbeitungslogik
	 * des Service ab
	 * 
	 * @param parameters
	 *            SOAP-Parameter
	 * @return Das SOAP-Match-Objekt
	 */
	protected GetAllInvoicesResponse _getAllInvoices(GetAllInvoices parameters) throws Exception_Exception {
		// Full invoice export page: the null date means no date filter, so the page is taken from
		// all invoices of non-deleted customers in the enabled companies. arg0 is the 1-based
		// start row and arg1 the page size.
		GetAllInvoicesResponse response = soapObjectFactory.createGetAllInvoicesResponse();

		InterfaceData interfaceData = _getInvoicesInterfaceData(parameters.getArg0(), parameters.getArg1(), null);

		StringWriter xmlWriter = new StringWriter();

		try {
			transferMarshaller.marshal(interfaceData, xmlWriter);
			response.setReturn(xmlWriter.toString());
			return response;
		} catch (JAXBException e) {
			logger.error(e);
			// The JAXB cause is only logged; the SOAP fault carries a fixed message without it.
			throw createException("Interner Fehler während der Verarbeitung der Daten"); //$NON-NLS-1$
		}
	}

	/**
	 * Führt innerhalb des SOAP-Protokolls die Export- und Verarbeitungslogik
	 * des Service ab
	 * 
	 * @param parameters
	 *            SOAP-Parameter
	 * @return Das SOAP-Match-Objekt
	 */
	protected GetNewInvoiceResponse _getNewInvoice(GetNewInvoice parameters, Date lastExport) throws Exception_Exception {
		// Incremental variant of _getAllInvoices: lastExport becomes the lower bound on the
		// invoice date, and a null lastExport returns the same rows as the full export.
		GetNewInvoiceResponse response = soapObjectFactory.createGetNewInvoiceResponse();

		InterfaceData interfaceData = _getInvoicesInterfaceData(parameters.getArg0(), parameters.getArg1(), lastExport);

		StringWriter xmlWriter = new StringWriter();

		try {
			transferMarshaller.marshal(interfaceData, xmlWriter);
			response.setReturn(xmlWriter.toString());
			return response;
		} catch (JAXBException e) {
			logger.error(e);
			throw createException("Interner Fehler während der Verarbeitung der Daten"); //$NON-NLS-1$
		}
	}

	/**
	 * Closes whichever of the three resources is non-null and ignores close errors, so cleanup in
	 * a finally block does not replace an exception already in flight. Closing an already closed
	 * JDBC object has no effect, which lets getDBTableCount close early and still call this.
	 */
	private static void CloseDatabaseResources(Connection c, PreparedStatement ps, ResultSet rs) {
		if (ps != null) {
			try {
				ps.close();
			} catch (SQLException e) {
			}
		}
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException e) {
			}
		}
		if (c != null) {
			try {
				c.close();
			} catch (SQLException e) {
			}
		}
	}

	/**
	 * Refuses work while no company is enabled or the set is null; getSQLFirmenList would
	 * otherwise yield "()", an empty IN list.
	 */
	protected void ensureSystemAvailability() throws Exception_Exception {
		if (this.smitFirmen == null || this.smitFirmen.size() == 0) {
			throw createException(
					"Die Firmenzuordnung wurde noch nicht durchgeführt. Bitte konfiguieren Sie die Schnittstelle im Backend!"); //$NON-NLS-1$
		}
	}

	/**
	 * Builds the literal IN list that the SQL and HQL queries splice into their text: companies
	 * {1, 4} yield "(1,4)" in the set's iteration order, and the single company 7 yields "(7)".
	 * The values are Short numbers, so only digits and commas reach the query text.
	 */
	private String getSQLFirmenList() {
		if (smitFirmen.size() == 1) {
			return "(" + smitFirmen.iterator().next() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			String inString = "("; //$NON-NLS-1$
			boolean first = true;
			for (Short firma : smitFirmen) {
				if (first) {
					first = false;
				} else {
					inString += ","; //$NON-NLS-1$
				}
				inString += firma;
			}
			return inString + ")"; //$NON-NLS-1$
		}
	}

	/**
	 * Erzeugt Debugdateien des Requests/Response
	 * 
	 * @param request
	 *            Request
	 * @param response
	 *            Response
	 */
	protected void debug(String method, Object request, Object response) {
		// Writes nothing unless the service has debugging enabled; then each call creates one new
		// file in the "debug" folder of the work directory with the caller's address, the method
		// name and both SOAP objects marshalled as XML.
		if (!fmadeService.isDebuggingEnabled()) {
			return;
		}

		MessageContext ctx = context.getMessageContext();
		// The servlet request is taken from the JAX-WS message context under the "HTTP.REQUEST"
		// key; only its remote address goes into the file header.
		HttpServletRequest servletRequest = (HttpServletRequest) ctx.get("HTTP.REQUEST"); //$NON-NLS-1$

		String header = "RemoteAddr: " + servletRequest.getRemoteAddr() + "\n"; //$NON-NLS-1$ //$NON-NLS-2$
		header += "Aufgerufene Methode: " + method; //$NON-NLS-1$

		String debugFilename = Utils.createDebugFilename(Utils.toUpperCaseFirstLetter(method)) + ".log"; //$NON-NLS-1$

		File debugDir = new File(fmadeService.getServiceContext().getWorkDirectory(), "debug"); //$NON-NLS-1$
		// mkdirs also creates missing parents and just returns false when the directory already
		// exists, so it can run on every call.
		debugDir.mkdirs();

		File debugFile = new File(debugDir, debugFilename);
		try (FileWriter out = new FileWriter(debugFile)) {
			out.write(header);
			out.write("\n\nRequest:\n"); //$NON-NLS-1$
			if (request != null) {
				// Wrapping the object in a JAXBElement with its own QName lets the marshaller
				// write classes that have no root element annotation; the request appears under a
				// Request element and the response under a Response element.
				@SuppressWarnings({ "unchecked", "rawtypes" })
				JAXBElement jaxbElement = new JAXBElement(new QName("Request"), request.getClass(), request); //$NON-NLS-1$
				soapMarshaller.marshal(jaxbElement, out);
			} else {
				out.write("Der Request war leer\n"); //$NON-NLS-1$
			}
			out.write("\n\nResponse:\n"); //$NON-NLS-1$
			if (response != null) {
				@SuppressWarnings({ "unchecked", "rawtypes" })
				JAXBElement jaxbElement = new JAXBElement(new QName("Response"), response.getClass(), response); //$NON-NLS-1$
				soapMarshaller.marshal(jaxbElement, out);
			} else {
				out.write("Der Response war leer\n"); //$NON-NLS-1$
			}
		} catch (IOException e) {
			// Failures while writing the debug file are logged and swallowed here and in the two
			// handlers below, so debug output does not change the SOAP result.
			LoggerUtils.error(logger, "Debugdatei ''{0}'' konnte nicht zum schreiben eröffnet werden: {1}", //$NON-NLS-1$
					debugFile.getAbsolutePath(), e.getLocalizedMessage());
		} catch (JAXBException e) {
			logger.error("Fehler beim marshallen der JAXB-Elemente: " + e.getLocalizedMessage(), e); //$NON-NLS-1$
		} catch (RuntimeException e) {
			logger.error("Fehler beim Erzeugen der Debugdateien", e); //$NON-NLS-1$
		}
	}

	/**
	 * Liest das Datum der aktuelle Konfiguration aus, wann der letzte Export
	 * stattgefunden hat
	 * 
	 * @param configKey
	 *            Der Property-Schlüssel des zu verwendenden Wertes
	 * @return Das Datum des letzten Exports
	 */
	protected Date getDateOfLastExport(String configKey) {
		// A missing key or an unparsable value yields null. Passed as since to the count and list
		// methods here, null removes the date filter and so selects everything.
		Date lastSync = null;
		String dateString = null;
		try {
			dateString = this.databaseEngine.getDatabaseConfig("M109").getString(configKey); //$NON-NLS-1$
			if (dateString != null) {
				lastSync = this.dateFormat_exportDate.parse(dateString);
				// The parsed time is moved 310000 ms (310 seconds) earlier: a stored time of
				// 12:00:00 gives 11:54:50, so rows changed in the minutes before the recorded
				// export time are selected again by the >= comparisons.
				lastSync = new Date(lastSync.getTime() - 310000);
			}
		} catch (ParseException e) {
			logger.warn("Die Property mit dem Key '" + configKey + "' und dem Wert '" + dateString //$NON-NLS-1$ //$NON-NLS-2$
					+ "' entsprach nicht dem korrekten Format: " + e.getLocalizedMessage()); //$NON-NLS-1$
		}
		return lastSync;
	}

	/**
	 * Aktualisiert die Propery, welche das Datum des letzten Exports enthält
	 * 
	 * @param configKey
	 *            Der Property-Schlüssel des zu schreibenden Wertes
	 * @param date
	 *            Das neue Datum
	 */
	protected void setDateOfLastExport(String configKey, Date date) {
		// Stores the date, formatted to whole seconds, under configKey in the "M109"
		// configuration; the next getDateOfLastExport reads it back minus 310 seconds.
		LoggerUtils.debug(logger, "Aktualisiere letztes Exportdatum ''{0}'' auf ''{1}''", //$NON-NLS-1$
				configKey, this.dateFormat_exportDate.format(date));
		this.databaseEngine.getDatabaseConfig("M109").setString(configKey, this.dateFormat_exportDate.format(date)); //$NON-NLS-1$
	}

	/**
	 * Erzeugt ein neues {@link Exception_Exception}.
	 * 
	 * @param message
	 * @param cause
	 * @return
	 */
	public Exception_Exception createException(String message, Throwable cause) {
		// Builds the SOAP fault: the fault bean gets the message, or the cause's message when
		// message is null, while the thrown Exception_Exception keeps the message argument as
		// given. With message null and a cause reading "timeout", the bean says "timeout" and the
		// exception text stays null.
		de.pridanex.core.service.manufacturer.fmade.fsales.soap.at.fmade.Exception exception = soapObjectFactory.createException();
		if (message == null && cause != null) {
			exception.setMessage(cause.getLocalizedMessage());
		} else {
			exception.setMessage(message);
		}

		Exception_Exception exception_Exception = null;
		if (cause != null) {
			exception_Exception = new Exception_Exception(message, exception, cause);
		} else {
			exception_Exception = new Exception_Exception(message, exception);
		}

		return exception_Exception;
	}

	/**
	 * Erzeugt ein neues {@link Exception_Exception}.
	 * 
	 * @param message
	 * @return
	 */
	protected Exception_Exception createException(String message) {
		return createException(message, null);
	}

	/**
	 * Erzeugt ein neues {@link Exception_Exception}.
	 * 
	 * @param cause
	 * @return
	 */
	protected Exception_Exception createException(Throwable cause) {
		// Uses the cause's localized message for both texts; a null cause throws
		// NullPointerException here.
		return createException(cause.getLocalizedMessage(), cause);
	}

	/**
	 * Ermittelt die Anzahl der Tabelleneinträge der übergebenen Tabelle für
	 * die freigegebenen Firmen.
	 * 
	 * @param table
	 *            Die Tabelle auf welcher gezählt werden soll
	 * @param since
	 *            Ein Startdatum. Ist es gesetzt, werden nur Einträge gezählt,
	 *            deren Datumsspalte nicht davor liegt
	 * @param dateColumn
	 *            Die auszuwertende Datumsspalte
	 * 
	 * @return Die Anzahl der Elemente in der Tabelle
	 */
	protected int getDBTableCount(String table, Date since, String dateColumn) throws Exception_Exception {
		// table and dateColumn are written directly into the SQL text, so only fixed identifiers
		// (or fixed subqueries) may be passed. since is bound as a parameter. When since is null, dateColumn is not
		// used.
		int count = 0;

		Connection c = null;
		ResultSet rs = null;
		PreparedStatement ps = null;

		try {
			c = this.databaseEngine.getConnection();

			// Without a start date only the company filter applies and dateColumn is never read,
			// which is why _getAllInvoiceCount can pass null for it.
			if (since == null) {
				ps = c.prepareStatement(String.format("SELECT count(*) FROM %s WHERE firma IN %s", table, //$NON-NLS-1$
						getSQLFirmenList()));
			} else {
				// With a start date the column is compared with >= against a java.sql.Date built
				// from the same instant and bound as the only parameter.
				ps = c.prepareStatement(String.format("SELECT count(*) FROM %s WHERE firma IN %s AND %s >= ?", table, //$NON-NLS-1$
						getSQLFirmenList(), dateColumn));
				ps.setDate(1, new java.sql.Date(since.getTime()));
			}

			rs = ps.executeQuery();
			// count(*) without GROUP BY returns exactly one row; the next() check only leaves
			// count at 0 if it does not.
			if (rs.next()) {
				count = rs.getInt(1);
			}
			ps.close();
			rs.close();
		} catch (SQLException e) {
			throw createException(e);
		} finally {
			CloseDatabaseResources(c, ps, rs);
		}

		return count;
	}

	/**
	 * Ermittelt die Anzahl der Kunden- bzw. Verkaufsfahrzeuge für die
	 * freigegebenen Firmen.
	 * 
	 * 
	 * @param since
	 *            Ein Startdatum
	 * 
	 * @return Die Anzahl der Fahrzeuge
	 */
	private int getDBVehicleTableCount(Date since, boolean customerVehicles) throws Exception_Exception {
		// Counts the same rows the vehicle lists read: customerVehicles true selects storage type
		// 'K' joined to an existing customer, false selects every other storage type with no join.
		// The since bound applies to letzte_aenderung_am, and an empty company set is not checked
		// here.
		int count = 0;

		Connection c = null;
		ResultSet rs = null;
		PreparedStatement ps = null;

		try {
			c = this.databaseEngine.getConnection();

			// Customer vehicles count only with their customer, as the list joins them.
			if (since == null) {
				ps = c.prepareStatement("SELECT count(*) FROM mirror_vehicle v " //$NON-NLS-1$
						+ (customerVehicles ? "JOIN mirror_customer c ON v.firma = c.firma AND v.kdnr = c.kdnr WHERE v.lagerart = 'K'" : "WHERE v.lagerart != 'K'") + " AND v.firma IN " //$NON-NLS-1$ //$NON-NLS-2$
						+ getSQLFirmenList());
			} else {
				ps = c.prepareStatement("SELECT count(*) FROM mirror_vehicle v " //$NON-NLS-1$
						+ (customerVehicles ? "JOIN mirror_customer c ON v.firma = c.firma AND v.kdnr = c.kdnr WHERE v.lagerart = 'K'" : "WHERE v.lagerart != 'K'") + " AND v.firma IN " //$NON-NLS-1$ //$NON-NLS-2$
						+ getSQLFirmenList() + " AND v.letzte_aenderung_am >= ?"); //$NON-NLS-1$
				// the full time, as the list compares letzteAenderungAm
				ps.setTimestamp(1, new java.sql.Timestamp(since.getTime()));
			}

			rs = ps.executeQuery();
			if (rs.next()) {
				count = rs.getInt(1);
			}
			ps.close();
			rs.close();
		} catch (SQLException e) {
			throw createException(e);
		} finally {
			CloseDatabaseResources(c, ps, rs);
		}

		return count;
	}

	/**
	 * Führt innerhalb des SOAP-Protokolls die Export- und Verarbeitungslogik
	 * des Service ab
	 * 
	 * @param since
	 *            Ein Startdatum
	 * @return Das SOAP-Match-Objekt
	 */
	protected GetCustomerVehicleCountResponse _getCustomerVehicleCount(Date since) throws Exception_Exception {
		// The count pairs with _getCustomerVehicles, which pages through the same join and date
		// condition, so a caller can derive the number of pages from it.
		GetCustomerVehicleCountResponse response = soapObjectFactory.createGetCustomerVehicleCountResponse();
		response.setReturn(getDBVehicleTableCount(since, true));
		return response;
	}

	/**
	 * Baut den Cache der Kunden/Interessenten auf und liefert deren Anzahl.
	 * 
	 * @param since
	 *            Ein Startdatum. Ist es gesetzt, werden nur seitdem geänderte
	 *            Datensätze berücksichtigt
	 * 
	 * @return Die Anzahl der Elemente im Cache
	 */
	protected GetCustomerCountResponse buildCustomersCache(Date since) throws Exception_Exception {
		// Locks on the cache object, the same monitor as _getCustomersFromCache, so a rebuild and
		// a page read never interleave. Customers and prospects changed since the given date, or
		// all of them when since is null, are loaded for the enabled companies and merged into one
		// list, customers first and prospects after, which fixes the positions that page requests
		// address.
		synchronized (customersCache) {
			GetCustomerCountResponse response = soapObjectFactory.createGetCustomerCountResponse();

			List<CustomerType> selectedCustomers = new ArrayList<>();

			// Both queries run in one transaction that is committed in the finally block even when
			// a query throws, so the session's transaction is not left open.
			Session session = this.databaseEngine.getHibernateSession();
			session.beginTransaction();
			List<MirrorCustomer> customers = null;
			List<MirrorProspect> prospects = null;
			try {
				Query<MirrorCustomer> q = null;
				if (since == null) {
					q = session.createQuery("from MirrorCustomer WHERE firma IN " + getSQLFirmenList(), //$NON-NLS-1$
							MirrorCustomer.class);
				} else {
					q = session.createQuery("from MirrorCustomer WHERE firma IN " + getSQLFirmenList() //$NON-NLS-1$
							+ " AND letzte_aenderung_am >= :date", MirrorCustomer.class); //$NON-NLS-1$
					q.setParameter("date", since); //$NON-NLS-1$
				}
				customers = q.list();

				Query<MirrorProspect> q1 = null;
				if (since == null) {
					q1 = session.createQuery("from MirrorProspect WHERE firma IN " + getSQLFirmenList(), //$NON-NLS-1$
							MirrorProspect.class);
				} else {
					q1 = session.createQuery("from MirrorProspect WHERE firma IN " + getSQLFirmenList() //$NON-NLS-1$
							+ " AND letzte_aenderung_am >= :date", MirrorProspect.class); //$NON-NLS-1$
					q1.setParameter("date", since); //$NON-NLS-1$
				}
				prospects = q1.list();

			} finally {
				session.getTransaction().commit();
			}

			// Conversion happens after the commit, on the entities already loaded.
			if (customers != null) {
				selectedCustomers.addAll(CustomerConverter.FromMirrorCustomer(customers));
			}
			if (prospects != null) {
				selectedCustomers.addAll(CustomerConverter.FromMirrorProspect(prospects));
			}

			// An empty result does not start the cache; the count 0 is still returned.
			if (selectedCustomers.size() > 0) {
				this.customersCache.startCache(selectedCustomers);
			}
			response.setReturn(selectedCustomers.size());
			return response;
		}
	}

	/**
	 * Ermittelt die Anzahl der Kundenansprechpartner.
	 * 
	 * @return Die Anzahl der Elemente in der Tabelle
	 */
	protected GetContactPersonCountResponse _getContactPersonCount() throws Exception_Exception {
		GetContactPersonCountResponse response = soapObjectFactory.createGetContactPersonCountResponse();
		// The derived table t holds only contacts with a non-empty name1, the same filter
		// _getContactPersons uses, so count and pages agree. since is null, so the dateColumn
		// argument is not read.
		response.setReturn(getDBTableCount("(SELECT * FROM mirror_contact WHERE name1 IS NOT NULL AND name1 != '') t", null, "letzte_aenderung_am")); //$NON-NLS-1$ //$NON-NLS-2$
		return response;
	}

	// The invoices that the lists export: those of customers that are not deleted.
	private static final String INVOICES_OF_CUSTOMERS = "(SELECT i.* FROM mirror_invoice_header i JOIN mirror_customer c ON i.firma = c.firma AND i.kdnr = c.kdnr WHERE c.deleted = FALSE) t"; //$NON-NLS-1$

	/**
	 * Ermittelt die Anzahl der Rechnungen.
	 * 
	 * @return Die Anzahl der Elemente in der Tabelle
	 */
	protected GetAllInvoiceCountResponse _getAllInvoiceCount() throws Exception_Exception {
		// The outer query filters the derived table by firma, which comes from the invoice header
		// columns selected with i.*, and the join keeps only invoices of non-deleted customers.
		GetAllInvoiceCountResponse response = soapObjectFactory.createGetAllInvoiceCountResponse();
		response.setReturn(getDBTableCount(INVOICES_OF_CUSTOMERS, null, null));
		return response;
	}

	/**
	 * Ermittelt die Anzahl der Rechnungen ab einem Datum.
	 * 
	 * @param since
	 *            Ein Startdatum
	 * 
	 * @return Die Anzahl der Elemente in der Tabelle
	 */
	protected GetNewInvoicesCountResponse _getNewInvoiceCount(Date since) throws Exception_Exception {
		// New invoices are those with rechnungs_datum on or after since; _getNewInvoice pages with
		// the same condition through rechnungsDatum.
		GetNewInvoicesCountResponse response = soapObjectFactory.createGetNewInvoicesCountResponse();
		response.setReturn(getDBTableCount(INVOICES_OF_CUSTOMERS, since, "rechnungs_datum")); //$NON-NLS-1$
		return response;
	}

	/**
	 * Liefert einen Ausschnitt der zwischengespeicherten Kundenliste
	 * 
	 * @param parameters
	 *            SOAP-Parameter
	 * @return Das SOAP-Match-Objekt
	 */
	protected GetCustomersResponse _getCustomersFromCache(GetCustomers parameters) throws Exception_Exception {
		// Serves one page of the list built by buildCustomersCache, under the same lock. arg0 is
		// 1-based: with 120 cached entries, arg0 101 and arg1 50 give startIndex 100 and endIndex
		// 150, clamped to 120, which makes it the last page.
		synchronized (customersCache) {
			GetCustomersResponse response = null;

			// A page request without a valid cache, for example before any count call, is answered
			// with a SOAP fault.
			if (!this.customersCache.isValid()) {
				logger.error(
						"Es wurde versucht eine Ergebnisliste abzurufen, ohne zuvor einer der *Count-Methoden aufzurufen. Der Cache wurde noch nicht aufgebaut"); //$NON-NLS-1$
				throw createException("Es muss zuvor eine der Count-Methoden aufgerufen werden"); //$NON-NLS-1$
			}

			List<CustomerType> selectedCustomers = this.customersCache.getCache();

			response = soapObjectFactory.createGetCustomersResponse();
			InterfaceData interfaceData = createInterfaceData();

			int startIndex = parameters.getArg0() - 1;
			int count = parameters.getArg1();
			int endIndex = startIndex + count;

			// A start at or past the end is a fault; an arg0 of 0 or less gives a negative
			// startIndex, which subList rejects with IndexOutOfBoundsException.
			if (startIndex >= selectedCustomers.size()) {
				throw createException("StartIndex ist Größer als die Liste"); //$NON-NLS-1$
			}

			if (endIndex > selectedCustomers.size()) {
				endIndex = selectedCustomers.size();
			}

			// subList is a view of the cached list; its elements are added to the document's
			// customer list here, before the cache can be released below.
			interfaceData.getCustomer().addAll(selectedCustomers.subList(startIndex, endIndex));

			StringWriter xmlWriter = new StringWriter();

			try {
				transferMarshaller.marshal(interfaceData, xmlWriter);
				response.setReturn(xmlWriter.toString());
			} catch (JAXBException e) {
				logger.error(e);
				throw createException("Interner Fehler während der Verarbeitung der Daten"); //$NON-NLS-1$
			}

			// Only the page that reaches the end records the export date, and it records the
			// cache's start time rather than the current time, so customers changed while the
			// pages were fetched are at or after the stored date and come again in the next
			// incremental export.
			if (endIndex == selectedCustomers.size()) {
				// Letzte Kunden wurden nun exportiert
				setDateOfLastExport(LAST_CUSTOMER_EXPORT, this.customersCache.getStartTime());
				selectedCustomers = null;

				// Der Cache wird nach dem vollständigen Abruf freigegeben
				this.customersCache.releaseCache();
			} else {
				// Es wurde gerade ein Zwischenergebnis der Liste abgerufen,
				// der Cache bleibt bestehen
				this.customersCache.updateLastAccess();
			}

			return response;
		}
	}

	/**
	 * Ändert den Interessenten/Kunden
	 * 
	 * @param parameters
	 *            SOAP-Parameter
	 * @return Das SOAP-Match-Objekt
	 */
	protected ChangeCustomerResponse _changeCustomer(ChangeCustomer parameters) throws Exception_Exception {
		// Applies incoming customer and prospect changes one entry at a time, each in its own
		// transaction committed before the next entry, so a failure on a later entry leaves
		// earlier entries stored. The response holds only the message of the last processed entry,
		// or the error that stopped the loop.
		ChangeCustomerResponse response = soapObjectFactory.createChangeCustomerResponse();

		String interfaceDataStr = parameters.getArg0();

		InterfaceData interfaceData = null;
		try {
			// A document that JAXB cannot parse is answered with a SOAP fault, not with an error
			// message in the return value.
			interfaceData = (InterfaceData) transferUnmarshaller.unmarshal(new StringReader(interfaceDataStr));
		} catch (JAXBException e) {
			logger.error(e);
			throw createException("Interner Fehler während der Verarbeitung der Daten"); //$NON-NLS-1$
		}

		List<CustomerType> customers = interfaceData.getCustomer();
		// A null list is answered with error code 10; an empty list skips the loop and returns a
		// response whose return value was never set.
		if (customers == null) {
			response.setReturn(createErrorResponseMessage("10", "Es wurden keine Kundendaten von SMIT empfangen")); //$NON-NLS-1$ //$NON-NLS-2$
			logger.warn("changeCustomer: Es wurden keine Kundendaten von SMIT empfangen"); //$NON-NLS-1$
			return response;
		}

		boolean success = false;
		// When the list is empty this is the session rollbackIfActive checks in the finally block;
		// otherwise s is replaced in each iteration.
		Session s = this.databaseEngine.getHibernateSession();
		try {
			for (CustomerType customer : customers) {
				// The commit at the end of the previous customer closed the thread's session.
				s = this.databaseEngine.getHibernateSession();
				Transaction t = s.beginTransaction();
				// The company comes from the customer number's location. A 0 or a company outside
				// smitFirmen raises Exception_Exception, which none of the catch blocks below
				// handles, so it reaches the caller as a SOAP fault after finally rolls back the
				// open transaction.
				short firma = (short) customer.getCustomerNumber().getLocation();
				if (firma == 0) {
					throw createException("Es wurde keine Firma übermittelt"); //$NON-NLS-1$
				}

				if (!smitFirmen.contains(firma)) {
					throw createException("Für Firma " + firma + " wurde die Schnittstelle nicht aktiviert"); //$NON-NLS-1$ //$NON-NLS-2$
				}

				int id = customer.getCustomerNumber().getNumber();

				// A missing, empty or non-numeric extern id leaves smitExternId at 0, which
				// switches off both extern-id comparisons below.
				int smitExternId = 0;
				String externIdStr = customer.getExternId();
				if (externIdStr != null && !"".equals(externIdStr)) { //$NON-NLS-1$
					try {
						smitExternId = Integer.parseInt(externIdStr);
					} catch (NumberFormatException e) {
						logger.warn("Ungültige Kundennummer von SMIT übermittelt: " + externIdStr); //$NON-NLS-1$
					}
				}

				// The id is looked up among customers first and only then among prospects, so an
				// id found as a customer never reaches the prospect branch.
				MirrorCustomer mirrorCustomer = findMirrorCustomerByID(s, firma, id);
				if (mirrorCustomer != null) {
					// An entry sent as prospect that is already a customer is refused with code 20
					// and a text naming the DMS; nothing of it is written.
					if ("prospect".equals(customer.getCustomerType())) { //$NON-NLS-1$
						logger.error(String.format(
								"FSALES lieferte einen Interessenten mit der ID '%d' und der ExternID '%d'. Innerhalb des DMS ist dies jedoch ein Kunde mit der KDNR '%d'. Es wird angenommen das der Datensatz innerhalb von KFZ3000 bereits gewandelt wurde. Ein Update wird abgelehnt.", //$NON-NLS-1$
								id, smitExternId, mirrorCustomer.getKdnr()));
						// benutzerdefinierte Fehlermeldung an FMAde bauen
						throw new ProcessingException("20", "Es wurde ein Interessent gemeldet der innerhalb von " //$NON-NLS-1$ //$NON-NLS-2$
								+ this.fsalesContext.getService().getServerContext().getSystemInformation().getDmsName()
								+ " jedoch ein Kunde ist. Bitte Daten synchroniseren und Vorgang wiederholen"); //$NON-NLS-1$
					}

					CustomerIdentificationType customerIdentification = null;
					// A differing extern id is accepted for customers: the data is still applied,
					// and the response carries the DMS customer number in externNumber. For
					// example id 500 with extern id 1200 for a customer whose kdnr is 1300 returns
					// externNumber "1300".
					if (smitExternId != 0 && mirrorCustomer.getKdnr() != smitExternId) {
						logger.warn(String.format(
								"FSALES lieferte einen Kunden mit der ID '%d' und der ExternID '%d'. Innerhalb des DMS hat dieser Kunde jedoch die KDNR '%d'. Es wird angenommen, das der Datensatz innerhalb von KFZ3000 bereits gewandelt wurde. Die Daten werden übernommen.", //$NON-NLS-1$
								id, smitExternId, mirrorCustomer.getKdnr()));

						customerIdentification = responseObjectFactory.createCustomerIdentificationType();
						customerIdentification.setLocation(firma);
						customerIdentification.setNumber(id);
						customerIdentification.setExternNumber("" + mirrorCustomer.getKdnr()); //$NON-NLS-1$
					}

					updateMirrorCustomer(customer, mirrorCustomer);
					// Status 'U' marks the row as changed, so the updataData call in the finally
					// block treats it as an update in the DMS.
					mirrorCustomer.setStatus('U');
					s.update(mirrorCustomer);

					response.setReturn(createSuccessResponseMessage("0", "Datensatz wurde geändert", //$NON-NLS-1$ //$NON-NLS-2$
							customerIdentification));
				} else {
					MirrorProspect mirrorProspect = findMirrorProspectByID(s, firma, id);

					if (mirrorProspect == null) {
						String msg = MessageFormat.format(
								"Der angegebene Datensatz existiert weder als Kunde, noch als Interessent. Firma: {0}, ID: {1}", //$NON-NLS-1$
								firma, "" + id); //$NON-NLS-1$
						throw new ProcessingException("20", msg); //$NON-NLS-1$
					}

					// For prospects a differing extern id is a hard error with code 20, unlike the
					// customer branch above, and nothing of the entry is written.
					if (smitExternId != 0 && mirrorProspect.getNr() != smitExternId) {
						String msg = MessageFormat.format(
								"Die ExternId ''{0}'' stimmt nicht mit der Interessentennummer aus der Datenbank überein ''{1}''. Firma: {2}, ID: {3}", //$NON-NLS-1$
								"" + smitExternId, "" + mirrorProspect.getNr(), firma, "" + id); //$NON-NLS-1$
						throw new ProcessingException("20", msg); //$NON-NLS-1$
					}

					// A prospect sent with type "customer" is converted by the mirror engine
					// outside this session, and a new session and transaction are opened once the
					// conversion is done.
					if ("customer".equals(customer.getCustomerType())) { //$NON-NLS-1$

						// Zuerst die Transaction commitet, damit die nachfolgende (eigene)
						// Transaktion sicher durch gelassen wird
						if (t.isActive()) {
							t.commit();
						}

						// Es wurde ein Interessent empfangen, der nun ein Kunde
						// werden soll
						try {
							// A NoResultException from the conversion is reported as code 20 with
							// a hint that the prospect may already have been converted.
							this.mirrorEngine.convertProspectToCustomer(firma, mirrorProspect.getId(),
									XMLUtils.getLastChangedBedienerKuerzel(customer));
						} catch (NoResultException e) {
							throw new ProcessingException("20", //$NON-NLS-1$
									"Der angegebene Interessent existiert nicht. Möglicherweise wurde er bereits in einen Kunden gewandelt?"); //$NON-NLS-1$
						}

						s = this.databaseEngine.getHibernateSession();
						t = s.beginTransaction();

						// Den neu angelegten Kunden laden
						mirrorCustomer = findMirrorCustomerByID(s, firma, id);
						// The converted customer is looked up under the prospect's company and id;
						// if none is found, the null result makes updateMirrorCustomer throw,
						// which ends as error code 2000.
						updateMirrorCustomer(customer, mirrorCustomer);
						mirrorCustomer.setStatus('U');
						s.update(mirrorCustomer);

						// The response returns the new customer number in externNumber next to the
						// incoming company and id.
						CustomerIdentificationType customerIdentification = responseObjectFactory
								.createCustomerIdentificationType();
						customerIdentification.setLocation(firma);
						customerIdentification.setNumber(id);
						customerIdentification.setExternNumber("" + mirrorCustomer.getKdnr()); //$NON-NLS-1$

						response.setReturn(createSuccessResponseMessage("0", "Datensatz wurde geändert", //$NON-NLS-1$ //$NON-NLS-2$
								customerIdentification));
					} else {
						// The argument order here is entity first, the reverse of
						// updateMirrorCustomer.
						updateMirrorProspect(mirrorProspect, customer);
						mirrorProspect.setStatus('U');
						s.update(mirrorProspect);

						response.setReturn(createSuccessResponseMessage("0", "Datensatz wurde geändert")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				// Commits this entry's work; the next iteration begins its transaction on a
				// freshly fetched session.
				t.commit();
			}

			// success is set only after every entry has committed, and only then does the finally
			// block push customer and prospect data to the DMS; every error path skips that push,
			// also for entries committed before the error.
			success = true;
			return response;
		} catch (EngineException e) {
			// Engine, processing and runtime errors become error messages in the return value
			// rather than SOAP faults: code 2000 for engine and runtime errors, and the
			// exception's own code for ProcessingException.
			logger.error("changeCustomer: " + e.getLocalizedMessage(), e); //$NON-NLS-1$
			response.setReturn(createErrorResponseMessage("2000", //$NON-NLS-1$
					"Während der Verarbeitung der Daten trat ein Fehler auf: " + e.getLocalizedMessage()));
			return response;
		} catch (ProcessingException e) {
			logger.error("changeCustomer: " + e.getLocalizedMessage(), e); //$NON-NLS-1$
			response.setReturn(createErrorResponseMessage(e.getErrorCode(), e.getMessage()));
			return response;
		} catch (RuntimeException e) {
			logger.error("changeCustomer: " + e.getLocalizedMessage(), e); //$NON-NLS-1$
			response.setReturn(createErrorResponseMessage("2000", //$NON-NLS-1$
					"Während der Verarbeitung der Daten trat ein Fehler auf: " + e.getLocalizedMessage()));
			return response;
		} finally {
			// Unabhängig wie diese Methode vorher beendet wurde, muss
			// sichergestellt werden, dass die Aktualisierung der
			// Mirror-Datenbank vorgenommen wird.
			try {
				if (success) {
					try {
						this.mirrorEngine.updataData(smitFirmen, MirrorData.CUSTOMER, MirrorData.PROSPECT);
					} catch (EngineException e) {
						logger.error("Während der Aktualisierung im DMS kam es zu einem Fehler: " //$NON-NLS-1$
								+ e.getLocalizedMessage(), e);
					}
				}
			} finally {
				// Runs even if updataData throws something other than EngineException, so a
				// transaction left open by an exception is rolled back.
				rollbackIfActive(s);
			}
		}
	}

	/**
	 * Copies only the fields present in the incoming customer onto the mirror entity, passing each
	 * text through Utils.maxLengthString with the column width as second argument, for example 30
	 * for names and 15 for phone numbers. Absent fields keep their stored values, and the change
	 * author and change time are always stamped at the end.
	 */
	private void updateMirrorCustomer(CustomerType fsalesCustomer, MirrorCustomer dmsCustomer)
			throws ProcessingException {

		logger.trace("Aktualisiere Kunde mit der ID " + dmsCustomer.getId() + " in der Datenbank."); //$NON-NLS-1$ //$NON-NLS-2$

		// Names are matched by sequence: 1 goes to name1 and 2 to name2, other sequence numbers
		// are ignored, and with duplicates the last entry of a sequence wins.
		if (fsalesCustomer.getName() != null) {
			for (CustomerType.Name name : fsalesCustomer.getName()) {
				if (name.getSequence() == 1) {
					dmsCustomer.setName1(Utils.maxLengthString(name.getName(), 30, "name", logger)); //$NON-NLS-1$
				} else if (name.getSequence() == 2) {
					dmsCustomer.setName2(Utils.maxLengthString(name.getName(), 30, "name", logger)); //$NON-NLS-1$
				}
			}
		}

		if (fsalesCustomer.getMatchcode() != null) {
			dmsCustomer.setSuchbegriff(Utils.maxLengthString(fsalesCustomer.getMatchcode(), 15, "Matchcode", logger)); //$NON-NLS-1$
		}

		if (fsalesCustomer.getSalutation() != null) {
			// The incoming salutation code is one higher than the stored one, so 1 is stored as 0
			// and 2 as 1; the letter salutation id below uses the same offset.
			dmsCustomer.setAnrede(fsalesCustomer.getSalutation().intValue() - 1);
		}

		if (fsalesCustomer.getSalutationLetter() != null) {
			if (fsalesCustomer.getSalutationLetter().getId() != null) {
				dmsCustomer.setBriefanrede(fsalesCustomer.getSalutationLetter().getId().intValue() - 1);
			}
			if (fsalesCustomer.getSalutationLetter().getDescription() != null) {
				dmsCustomer.setBriefanredename(Utils.maxLengthString(fsalesCustomer.getSalutationLetter().getDescription(), 15, "Briefanredename", logger)); //$NON-NLS-1$
			}
		}

		if (fsalesCustomer.getAddress() != null) {
			CustomerType.Address address = fsalesCustomer.getAddress();
			if (address.getCity() != null) {
				dmsCustomer.setOrt(Utils.maxLengthString(fsalesCustomer.getAddress().getCity(), 30, "Ort", logger)); //$NON-NLS-1$
			}
			if (address.getCountry() != null) {
				// The short alias is written back into the incoming address object as the
				// two-letter code, so checkCountry below receives "DE".
				if (address.getCountry().equalsIgnoreCase("d")) { //$NON-NLS-1$
					// Wir wandeln das Kürzel um, da SMIT D statt DE nutzt
					address.setCountry(Country.DE.getAlpha2());
				}
				// checkCountry throws ProcessingException with code 15 for a code it cannot match,
				// which stops the update; _changeCustomer turns it into the response error.
				Country c = checkCountry(fsalesCustomer.getAddress().getCountry());
				dmsCustomer.setLand(c.getAlpha2());
			}
			if (address.getStreet() != null) {
				dmsCustomer.setStrasse(
						Utils.maxLengthString(fsalesCustomer.getAddress().getStreet(), 30, "Straße", logger)); //$NON-NLS-1$
			}
			if (address.getZip() != null) {
				dmsCustomer.setPlzStadt(
						Utils.maxLengthString(fsalesCustomer.getAddress().getZip(), 10, "PLZ", logger)); //$NON-NLS-1$
			}
		}

		if (fsalesCustomer.getPhone() != null) {
			CustomerType.Phone phone = fsalesCustomer.getPhone();

			if (phone.getBusiness() != null) {
				dmsCustomer.setTelefonGeschaeft(
						Utils.maxLengthString(phone.getBusiness(), 15, "Telefon geschäftlich", logger)); //$NON-NLS-1$
			}

			if (phone.getFax() != null) {
				dmsCustomer.setFax(Utils.maxLengthString(phone.getFax(), 15, "Telefon Fax", logger)); //$NON-NLS-1$
			}

			if (phone.getPrivate() != null) {
				dmsCustomer.setTelefonPrivat(
						Utils.maxLengthString(phone.getPrivate(), 15, "Telefon privat", logger)); //$NON-NLS-1$
			}

			// Only the first mobile number is stored; the same first-entry rule holds for e-mail
			// addresses below.
			if (phone.getMobil() != null && phone.getMobil().size() > 0) {
				dmsCustomer.setTelefonMobil(Utils.maxLengthString(phone.getMobil().get(0).getNumber(), 15,
						"Telefon mobil", logger)); //$NON-NLS-1$
			}
		}

		if (fsalesCustomer.getEmail() != null && fsalesCustomer.getEmail().size() > 0) {
			dmsCustomer.setEmail(
					Utils.maxLengthString(fsalesCustomer.getEmail().get(0).getAddress(), 60, "Email-Adresse", logger)); //$NON-NLS-1$
		}

		if (fsalesCustomer.getBirthDate() != null) {
			dmsCustomer.setGeburtsdatum(fsalesCustomer.getBirthDate().toGregorianCalendar().getTime());
		}

		if (fsalesCustomer.getNumbers() != null && fsalesCustomer.getNumbers().getVatNumber() != null) {
			dmsCustomer.setUstid(
					Utils.maxLengthString(fsalesCustomer.getNumbers().getVatNumber(), 15, "USTID", logger)); //$NON-NLS-1$
		}

		CustomerType.Marketing marketing = fsalesCustomer.getMarketing();
		if (marketing != null) {
			if (marketing.getUseData() != null) {
				dmsCustomer.setDatenschutzerklaerung(marketing.getUseData().getValue());
			}
			if (marketing.getEmailWanted() != null) {
				dmsCustomer.setDatenschutzerklaerungMail(marketing.getEmailWanted().getValue());
			}
			if (marketing.getPostWanted() != null) {
				dmsCustomer.setDatenschutzerklaerungPost(marketing.getPostWanted().getValue());
			}
			if (marketing.getPhoneWanted() != null) {
				dmsCustomer.setDatenschutzerklaerungTelefon(marketing.getPhoneWanted().getValue());
			}
			if (marketing.getSmsWanted() != null) {
				dmsCustomer.setDatenschutzerklaerungMessenger(marketing.getSmsWanted().getValue());
			}
		}

		SalesmanType salesman = fsalesCustomer.getSalesman();
		if (salesman != null) {
			String identifier = salesman.getIdentifier();
			// The salesman identifier must be numeric; text such as "M12" is logged and the stored
			// salesman number stays unchanged.
			if (Utils.ensureNotEmpty(identifier)) {
				try {
					// Die Verkäufernummer wird numerisch gespeichert
					int verkaeuferNr = Integer.parseInt(identifier);
					dmsCustomer.setVerkaeufernummer(verkaeuferNr);
				} catch (NumberFormatException e) {
					logger.error("Verkäufernummer '" + identifier + "' ist nicht numerisch und kann nicht übernmmen werden (Kunden-Id: " + dmsCustomer.getId() + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}
			}
		}

		dmsCustomer.setLetzteAenderungDurch(XMLUtils.getLastChangedBedienerKuerzel(fsalesCustomer));
		// The change time is set one second ahead of the current clock, together with the change
		// author that XMLUtils derives from the incoming record.
		dmsCustomer.setLetzteAenderungAm(new Date(System.currentTimeMillis() + 1000));
	}

	/**
	 * Null passes through as null; any other text goes to Country.matchCountry, and an
	 * IllegalArgumentException from it becomes ProcessingException code 15 that keeps the original
	 * as cause.
	 */
	private Country checkCountry(String land) throws ProcessingException {
		if (land == null) {
			return null;
		}

		try {
			return Country.matchCountry(land);
		} catch (IllegalArgumentException e) {
			throw new ProcessingException("15", //$NON-NLS-1$
					String.format("Das übergebene Länderkürzel '%s' entspricht nicht der ISO-Norm", //$NON-NLS-1$
							land),
					e);
		}
	}

	/**
	 * Prospect counterpart of updateMirrorCustomer with the same presence rules, salutation
	 * offset, country handling and salesman parsing, but it applies no length limits, leaves the
	 * VAT number untouched and stores the zip code through setPlz.
	 */
	private void updateMirrorProspect(MirrorProspect mirrorEntity, CustomerType customer) throws ProcessingException {

		logger.trace("Aktualisiere Kunde mit der ID " + mirrorEntity.getId() + " in der Datenbank."); //$NON-NLS-1$ //$NON-NLS-2$

		if (customer.getName() != null) {
			for (CustomerType.Name name : customer.getName()) {
				if (name.getSequence() == 1) {
					mirrorEntity.setName1(name.getName());
				} else if (name.getSequence() == 2) {
					mirrorEntity.setName2(name.getName());
				}
			}
		}

		if (customer.getMatchcode() != null) {
			mirrorEntity.setSuchbegriff(customer.getMatchcode());
		}

		if (customer.getSalutation() != null) {
			mirrorEntity.setAnrede(customer.getSalutation().intValue() - 1);
		}

		if (customer.getSalutationLetter() != null) {
			if (customer.getSalutationLetter().getId() != null) {
				mirrorEntity.setBriefanrede(customer.getSalutationLetter().getId().intValue() - 1);
			}
			if (customer.getSalutationLetter().getDescription() != null) {
				mirrorEntity.setBriefanredename(customer.getSalutationLetter().getDescription());
			}
		}

		if (customer.getAddress() != null) {
			CustomerType.Address address = customer.getAddress();
			if (address.getCity() != null) {
				mirrorEntity.setOrt(customer.getAddress().getCity());
			}
			if (address.getCountry() != null) {
				if (address.getCountry().equalsIgnoreCase("d")) { //$NON-NLS-1$
					// Wir wandeln das Kürzel um, da SMIT D statt DE nutzt
					address.setCountry(Country.DE.getAlpha2());
				}
				Country c = checkCountry(address.getCountry());
				// c is not null here, because the country string was checked non-null above and
				// checkCountry either matches it or throws.
				mirrorEntity.setLand(c.getAlpha2());
			}
			if (address.getStreet() != null) {
				mirrorEntity.setStrasse(customer.getAddress().getStreet());
			}
			if (address.getZip() != null) {
				mirrorEntity.setPlz(customer.getAddress().getZip());
			}
		}

		if (customer.getPhone() != null) {
			CustomerType.Phone phone = customer.getPhone();

			if (phone.getBusiness() != null) {
				mirrorEntity.setTelefonGeschaeft(phone.getBusiness());
			}

			if (phone.getFax() != null) {
				mirrorEntity.setFax(phone.getFax());
			}

			if (phone.getPrivate() != null) {
				mirrorEntity.setTelefonPrivat(phone.getPrivate());
			}

			if (phone.getMobil() != null && phone.getMobil().size() > 0) {
				mirrorEntity.setTelefonMobil(phone.getMobil().get(0).getNumber());
			}
		}

		if (customer.getEmail() != null && customer.getEmail().size() > 0) {
			mirrorEntity.setEmail(customer.getEmail().get(0).getAddress());
		}

		if (customer.getBirthDate() != null) {
			mirrorEntity.setGeburtsdatum(customer.getBirthDate().toGregorianCalendar().getTime());
		}

		CustomerType.Marketing marketing = customer.getMarketing();
		if (marketing != null) {
			if (marketing.getUseData() != null) {
				mirrorEntity.setDatenschutzerklaerung(marketing.getUseData().getValue());
			}
			if (marketing.getEmailWanted() != null) {
				mirrorEntity.setDatenschutzerklaerungMail(marketing.getEmailWanted().getValue());
			}
			if (marketing.getPostWanted() != null) {
				mirrorEntity.setDatenschutzerklaerungPost(marketing.getPostWanted().getValue());
			}
			if (marketing.getPhoneWanted() != null) {
				mirrorEntity.setDatenschutzerklaerungTelefon(marketing.getPhoneWanted().getValue());
			}
			if (marketing.getSmsWanted() != null) {
				mirrorEntity.setDatenschutzerklaerungMessenger(marketing.getSmsWanted().getValue());
			}
		}

		SalesmanType salesman = customer.getSalesman();
		if (salesman != null) {
			String identifier = salesman.getIdentifier();
			if (Utils.ensureNotEmpty(identifier)) {
				try {
					// Die Verkäufernummer wird numerisch gespeichert
					int verkaeuferNr = Integer.parseInt(identifier);
					mirrorEntity.setVerkaeufernummer(verkaeuferNr);
				} catch (NumberFormatException e) {
					logger.error(
							"Verkäufernummer '" + identifier + "' ist nicht numerisch und kann nicht übernmmen werden (Interessenten-Id: " //$NON-NLS-1$ //$NON-NLS-2$
									+ mirrorEntity.getId() + ")"); //$NON-NLS-1$
				}
			}
		}

		mirrorEntity.setLetzteAenderungDurch(XMLUtils.getLastChangedBedienerKuerzel(customer));
		mirrorEntity.setLetzteAenderungAm(new Date(System.currentTimeMillis() + 1000));
	}

	/**
	 * Creates new customers or prospects through the mirror engine, which returns the new id and
	 * number, then loads the created row in its own transaction to apply the remaining fields.
	 * Each entry ends with a success message holding company, id and number; a failure becomes
	 * error code 2000 and stops the loop, leaving earlier entries created. The finally block
	 * pushes customer and prospect data to the DMS on every exit path, errors included.
	 */
	protected CreateNewCustomerResponse _createNewCustomer(CreateNewCustomer parameters) throws Exception_Exception {
		CreateNewCustomerResponse response = soapObjectFactory.createCreateNewCustomerResponse();

		String interfaceDataStr = parameters.getArg0();

		InterfaceData interfaceData = null;
		try {
			interfaceData = (InterfaceData) transferUnmarshaller.unmarshal(new StringReader(interfaceDataStr));
		} catch (JAXBException e) {
			logger.error(e);
			throw createException("Interner Fehler während der Verarbeitung der Daten"); //$NON-NLS-1$
		}

		List<CustomerType> customers = interfaceData.getCustomer();
		if (customers == null) {
			response.setReturn(createErrorResponseMessage("10", "Es wurden keine Kundendaten von SMIT empfangen")); //$NON-NLS-1$ //$NON-NLS-2$
			logger.warn("createNewCustomer: Es wurden keine Kundendaten von SMIT empfangen"); //$NON-NLS-1$
			return response;
		}

		Session session = null;
		short firma = 0;
		try {
			for (CustomerType customer : customers) {
				// The company is the record's creation location with 0 as default; a 0 or a
				// disabled company raises Exception_Exception, which the catch-all below turns
				// into error 2000 instead of a SOAP fault.
				firma = (short) XMLUtils.getCreationLocation(customer, 0);
				if (firma == 0) {
					throw createException("Es wurde keine Firma übermittelt in welcher dieser Kunde angelegt werden soll"); //$NON-NLS-1$
				}

				if (!smitFirmen.contains(firma)) {
					throw createException("Für Firma " + firma + " wurde die Schnittstelle nicht aktiviert"); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// Only the exact text "customer" creates a customer; every other value, null
				// included, creates a prospect.
				de.pridanex.api.db.dmsmirror.CustomerType customerType = "customer".equals(customer.getCustomerType()) //$NON-NLS-1$
						? de.pridanex.api.db.dmsmirror.CustomerType.CUSTOMER
						: de.pridanex.api.db.dmsmirror.CustomerType.PROSPECT;

				String name1 = null;
				String name2 = null;
				String strasse = null;
				String plz = null;
				String ort = null;
				Country land = null;

				if (customer.getName() != null) {
					for (CustomerType.Name name : customer.getName()) {
						if (name.getSequence() == 1) {
							name1 = name.getName();
						} else if (name.getSequence() == 2) {
							name2 = name.getName();
						}
					}
				}
				// A missing or empty name1 is replaced by name2; only when both are missing is the
				// entry refused with code 15, returning at once without handling later entries.
				// The finally block still runs for that return.
				if (name1 == null || "".equals(name1)) { //$NON-NLS-1$
					if (name2 == null || "".equals(name2)) { //$NON-NLS-1$
						// es wurde nicht mal ein Name2 bekannt gemacht
						logger.error(
								"Der Kunde kann nicht angelegt werden: Es wurde kein Name angegeben"); //$NON-NLS-1$
						response.setReturn(createErrorResponseMessage("15", //$NON-NLS-1$
								"Der Kunde kann nicht angelegt werden: Es wurde kein Name1 angegeben")); //$NON-NLS-1$
						return response;
					}

					name1 = name2;
				}

				if (customer.getAddress() != null) {
					CustomerType.Address address = customer.getAddress();
					strasse = Utils.getStringOrNull(address.getStreet());
					plz = Utils.getStringOrNull(address.getZip());
					ort = Utils.getStringOrNull(address.getCity());

					if (address.getCountry() != null) {
						if (address.getCountry().equalsIgnoreCase("d")) { //$NON-NLS-1$
							// Wir wandeln das Kürzel um, da SMIT D statt DE
							// nutzt
							address.setCountry(Country.DE.getAlpha2());
						}
					}
					// An address without a country gives land null, since checkCountry passes null
					// through; without any address, street, zip, city and country all stay null.
					land = checkCountry(Utils.getStringOrNull(address.getCountry()));
				}

				// The record is created with the basic fields only; the other data is written
				// afterwards through updateMirrorCustomer or updateMirrorProspect.
				CobolProxy.CreateCustomerResult result = this.mirrorEngine.createCustomer(customerType, firma,
						customer.getMatchcode(), name1, name2, strasse, plz, ort, land,
						XMLUtils.getAnlegerBedienerKuerzel(customer));

				logger.debug(MessageFormat.format("Anlagetyp: {0}, Firma: {1}, ID: {2}, Nummer: {3}", //$NON-NLS-1$
						customerType, firma, result.getId(), result.getNummer()));

				// A session and transaction are started only after the engine has created the
				// record, and the new row is then looked up by the id the engine returned.
				session = this.databaseEngine.getHibernateSession();
				session.beginTransaction();
				{
					if (customerType == de.pridanex.api.db.dmsmirror.CustomerType.CUSTOMER) {
						MirrorCustomer mirrorCustomer = findMirrorCustomerByID(session, firma, result.getId());

						// Die weiteren Informationen zum Kunden werden nach
						// der Anlage eingeschrieben
						updateMirrorCustomer(customer, mirrorCustomer);
						mirrorCustomer.setStatus('U'); // Wird die Methode in das
														// DMS synchronisiert, so
														// muss es als 'Updaten'
														// gewertet werden da die
														// Daten SMIT bekannt
														// sind
						session.update(mirrorCustomer);

					} else {
						MirrorProspect mirrorProspect = findMirrorProspectByID(session, firma, result.getId());
						updateMirrorProspect(mirrorProspect, customer);
						mirrorProspect.setStatus('U'); // Wird die Methode in das
														// DMS synchronisiert, so
														// muss es als 'Updaten'
														// gewertet werden da die
														// Daten SMIT bekannt
														// sind
						session.update(mirrorProspect);
					}
				}
				// Committed before the response message is built, so a marshalling failure below
				// does not undo the stored fields.
				session.getTransaction().commit();

				Message responseMessage = createResponseMessage();
				ResponseType success = responseObjectFactory.createResponseType();
				responseMessage.setSuccess(success);
				success.setCode("0"); //$NON-NLS-1$
				success.setMessage("Datensatz wurde angelegt"); //$NON-NLS-1$

				CustomerIdentificationType customerIdentification = responseObjectFactory
						.createCustomerIdentificationType();
				customerIdentification.setLocation(firma);
				// The identification returns the new id as number and the engine's number as
				// externNumber.
				customerIdentification.setNumber(result.getId());
				customerIdentification.setExternNumber("" + result.getNummer()); //$NON-NLS-1$

				success.setCustomerNumber(customerIdentification);

				StringWriter xmlWriter = new StringWriter();

				try {
					responseMarshaller.marshal(responseMessage, xmlWriter);
					response.setReturn(xmlWriter.toString());
				} catch (JAXBException e) {
					logger.error(e);
					throw createException("Interner Fehler während der Verarbeitung der Daten"); //$NON-NLS-1$
				}
			}
		} catch (Exception e) {
			// Every exception, including Exception_Exception from the company checks, ends here
			// and replaces the response with code 2000 and the exception's message.
			logger.error(e.getLocalizedMessage(), e);
			response.setReturn(createErrorResponseMessage("2000", //$NON-NLS-1$
					"Während der Verarbeitung der Daten trat ein Fehler auf: " + e.getLocalizedMessage()));
		} finally {
			// Unabhängig wie diese Methode vorher beendet wurde, muss
			// sichergestellt werden, dass die Aktualisierung der
			// Mirror-Datenbank vorgenommen wird.
			rollbackIfActive(session);

			// Unlike _changeCustomer, the DMS update here runs on every exit path, after any open
			// transaction has been rolled back; a failure of the update itself is only logged.
			try {
				this.mirrorEngine.updataData(smitFirmen, MirrorData.CUSTOMER, MirrorData.PROSPECT);
			} catch (EngineException e) {
				logger.error("Während der Aktualisierung im DMS kam es zu einem Fehler: " //$NON-NLS-1$
						+ e.getLocalizedMessage(), e);
			}
		}

		return response;
	}

	/**
	 * Creates contact persons under an existing prospect or customer through the mirror engine; it
	 * opens no session of its own and triggers no DMS update afterwards. Entries whose parent
	 * record is missing set error code 20 and the loop moves on, so the response describes only
	 * the last entry handled.
	 */
	protected CreateNewContactPersonResponse _createNewContactPerson(CreateNewContactPerson parameters)
			throws Exception_Exception {
		CreateNewContactPersonResponse response = soapObjectFactory.createCreateNewContactPersonResponse();

		String interfaceDataStr = parameters.getArg0();

		InterfaceData interfaceData = null;
		try {
			interfaceData = (InterfaceData) transferUnmarshaller.unmarshal(new StringReader(interfaceDataStr));
		} catch (JAXBException e) {
			logger.error(e);
			throw createException("Interner Fehler während der Verarbeitung der Daten"); //$NON-NLS-1$
		}

		List<ContactPersonType> contactPersons = interfaceData.getContactPerson();
		if (contactPersons == null) {
			response.setReturn(createErrorResponseMessage("10", "Es wurden keine Kontaktpersonen von SMIT empfangen")); //$NON-NLS-1$ //$NON-NLS-2$
			logger.warn("createNewContactPerson: Es wurden keine Kontaktpersonen von SMIT empfangen"); //$NON-NLS-1$
			return response;
		}

		short firma = 0;
		try {
			for (ContactPersonType contactPerson : contactPersons) {
				// Company checks as in _createNewCustomer: a 0 or disabled company throws, and the
				// catch-all turns that into error 2000 and ends the loop.
				firma = (short) XMLUtils.getCreationLocation(contactPerson, 0);
				if (firma == 0) {
					throw createException("Es wurde keine Firma übermittelt"); //$NON-NLS-1$
				}

				if (!smitFirmen.contains(firma)) {
					throw createException("Für Firma " + firma + " wurde die Schnittstelle nicht aktiviert"); //$NON-NLS-1$ //$NON-NLS-2$
				}

				/*
				 * Es muss geprüft werden, ob die zugehörige Datenentity ein
				 * Interessent oder Kunde ist. Für Kunden wird die KDNR, für
				 * Interessenten die NR verwendet. Daher wird vorher gesucht,
				 * welche Art von Objekt mit der angegebenen Kundenid existiert.
				 * Erst danach wird die Anlage vorgenommen.
				 */
				de.pridanex.api.db.dmsmirror.CustomerType customerType = null;
				int nr = 0;
				// Prospects are looked up before customers here, the reverse of
				// findMirrorContactByID; passing null lets each lookup open and commit its own
				// transaction.
				MirrorProspect mirrorProspect = findMirrorProspectByID(null, firma,
						contactPerson.getCustomerNumber().getNumber());
				if (mirrorProspect == null) {
					MirrorCustomer mirrorCustomer = findMirrorCustomerByID(null, firma,
							contactPerson.getCustomerNumber().getNumber());
					if (mirrorCustomer == null) {
						logger.error("Es gab keinen Interessenten und keinen Kunden mit der angegeben ID: " //$NON-NLS-1$
								+ contactPerson.getCustomerNumber().getNumber());
						response.setReturn(createErrorResponseMessage("20", //$NON-NLS-1$
								"Es gab keinen Interessenten und keinen Kunden mit der angegeben ID: " //$NON-NLS-1$
										+ contactPerson.getCustomerNumber().getNumber()));
						continue;
					} else {
						// Es handelt sich um einen Kunden
						customerType = de.pridanex.api.db.dmsmirror.CustomerType.CUSTOMER;
						// Contacts are created under the customer number kdnr for customers and
						// the prospect number nr for prospects, not under the id sent in the
						// request.
						nr = mirrorCustomer.getKdnr();
					}
				} else {
					// Es handelt sich um einen Interessenten
					customerType = de.pridanex.api.db.dmsmirror.CustomerType.PROSPECT;
					nr = mirrorProspect.getNr();
				}

				// Only the first name entry is used, and an empty name list throws
				// IndexOutOfBoundsException, which ends in error 2000. The returned running number
				// is only logged and does not appear in the response.
				int lfdnr = this.mirrorEngine.createContactPerson(customerType, firma, nr, null,
						contactPerson.getName().get(0).getName(), XMLUtils.getPrivatePhone(contactPerson),
						XMLUtils.getBusinessPhone(contactPerson), XMLUtils.getMobilePhone(contactPerson),
						contactPerson.getBirthDate() != null ? contactPerson.getBirthDate().toGregorianCalendar().getTime() : null,
						null,
						contactPerson.getEmail().size() > 0 ? contactPerson.getEmail().get(0).getAddress() : null,
						null);

				logger.debug(MessageFormat.format("Anlagetyp: {0}, Firma: {1}, Datensatznummer: {2}, Laufende Nummer: {3}", //$NON-NLS-1$
						customerType, firma, nr, lfdnr));

				Message responseMessage = createResponseMessage();
				ResponseType success = responseObjectFactory.createResponseType();
				responseMessage.setSuccess(success);
				success.setCode("0"); //$NON-NLS-1$
				success.setMessage("Datensatz wurde angelegt"); //$NON-NLS-1$

				CustomerIdentificationType customerIdentification = responseObjectFactory
						.createCustomerIdentificationType();
				customerIdentification.setLocation(firma);
				// The identification echoes the incoming company and customer number; no extern
				// number is set.
				customerIdentification.setNumber(contactPerson.getCustomerNumber().getNumber());

				success.setCustomerNumber(customerIdentification);


				StringWriter xmlWriter = new StringWriter();

				try {
					responseMarshaller.marshal(responseMessage, xmlWriter);
					response.setReturn(xmlWriter.toString());
				} catch (JAXBException e) {
					logger.error(e);
					throw createException("Interner Fehler während der Verarbeitung der Daten"); //$NON-NLS-1$
				}
			}
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			response.setReturn(createErrorResponseMessage("2000", //$NON-NLS-1$
					"Während der Verarbeitung der Daten trat ein Fehler auf: " + e.getLocalizedMessage()));
		}

		return response;
	}

	/**
	 * Ändert die angegebenen Kontaktpersonen
	 * 
	 * @param parameters
	 *            SOAP-Parameter
	 * @return Das SOAP-Match-Objekt
	 */
	protected ChangeContactPersonResponse _changeContactPerson(ChangeContactPerson parameters)
			throws Exception_Exception {
		// Updates existing contact persons in one transaction shared by all entries: the contacts
		// of each referenced customer or prospect are loaded, and the one whose running number
		// equals contactPersonNumber receives the incoming fields and status 'U'. The transaction
		// commits and contact data is pushed to the DMS only after the loop finishes; any
		// exception rolls everything back.
		ChangeContactPersonResponse response = soapObjectFactory.createChangeContactPersonResponse();

		String interfaceDataStr = parameters.getArg0();

		InterfaceData interfaceData = null;
		try {
			interfaceData = (InterfaceData) transferUnmarshaller.unmarshal(new StringReader(interfaceDataStr));
		} catch (JAXBException e) {
			logger.error(e);
			throw createException("Interner Fehler während der Verarbeitung der Daten"); //$NON-NLS-1$
		}

		List<ContactPersonType> contactPersons = interfaceData.getContactPerson();
		if (contactPersons == null) {
			response.setReturn(createErrorResponseMessage("10", "Es wurden keine Daten von SMIT empfangen")); //$NON-NLS-1$ //$NON-NLS-2$
			logger.warn("changeContactPerson: Es wurden keine Daten von SMIT empfangen"); //$NON-NLS-1$
			return response;
		}

		short firma = 0;
		int id = 0;
		List<MirrorContact> contacts = null;

		// One session and transaction for the whole list, so either all updates of a call are
		// committed or none of them.
		Session session = this.databaseEngine.getHibernateSession();
		session.beginTransaction();
		boolean success = false;
		try {
			for (ContactPersonType contact : contactPersons) {
				firma = (short) contact.getCustomerNumber().getLocation();
				if (firma == 0) {
					throw createException("Es wurde keine Firma übermittelt"); //$NON-NLS-1$
				}

				if (!smitFirmen.contains(firma)) {
					throw createException("Für Firma " + firma + " wurde die Schnittstelle nicht aktiviert"); //$NON-NLS-1$ //$NON-NLS-2$
				}

				id = contact.getCustomerNumber().getNumber();

				// The lookup runs in the shared session; null means neither a customer nor a
				// prospect has this id, empty means it has no contacts, and both give code 20
				// while the loop continues.
				contacts = findMirrorContactByID(session, firma, id);
				if (contacts == null || contacts.size() == 0) {
					String msg = MessageFormat.format(
							"Der angegebene Datensatz existiert weder als Kunde, noch als Interessent. Firma: {0}, Nr: {1}", //$NON-NLS-1$
							firma, id);
					response.setReturn(createErrorResponseMessage("20", msg)); //$NON-NLS-1$
					logger.warn("changeContactPerson: " + msg); //$NON-NLS-1$
				} else {
					boolean found = false;
					contactLoop : for (MirrorContact mirrorContact : contacts) {
						// Only the first contact with the matching running number is updated; the
						// labelled break leaves the inner loop once it has been found.
						if (mirrorContact.getId().getLfdnr() == contact.getContactPersonNumber()) {
							List<ContactPersonType.Name> names = contact.getName();
							if (names != null && names.size() > 0) {
								mirrorContact.setName1(Utils.maxLengthString(names.get(0).getName(), 40,
										"mirrorContact.name", logger)); //$NON-NLS-1$
							}
							if (contact.getPhone() != null) {
								ContactPersonType.Phone phone = contact.getPhone();
								if (phone.getPrivate() != null) {
									mirrorContact.setTelefonPrivat(Utils.maxLengthString(phone.getPrivate(), 15, "mirrorContact.telefonPrivat", logger)); //$NON-NLS-1$
								}
								if (phone.getBusiness() != null) {
									mirrorContact.setTelefonGeschaeft(Utils.maxLengthString(phone.getBusiness(), 15,
											"mirrorContact.telefonGeschäft", logger)); //$NON-NLS-1$
								}
								if (phone.getMobil() != null && phone.getMobil().size() > 0) {
									mirrorContact.setTelefonMobil(Utils.maxLengthString(phone.getMobil().get(0).getNumber(), 15,
											"mirrorContact.telefonMobil", logger)); //$NON-NLS-1$
								}
							}
							if (contact.getEmail() != null && contact.getEmail().size() > 0) {
								mirrorContact.setEmail(
										Utils.maxLengthString(contact.getEmail().get(0).getAddress(), 60, "mirrorContact.email", logger)); //$NON-NLS-1$
							}
							if (contact.getBirthDate() != null) {
								mirrorContact.setGeburtsdatum(contact.getBirthDate().toGregorianCalendar().getTime());
							}
							// The function is written unconditionally, unlike the other fields, so
							// an absent function is passed to setBereich as well.
							mirrorContact.setBereich(Utils.maxLengthString(contact.getFunction(), 6, "mirrorContact.bereich", logger)); //$NON-NLS-1$
							mirrorContact.setStatus('U'); // Wird die Methode in
															// das DMS
															// synchronisiert, so
															// muss es als
															// 'Updaten' gewertet
															// werden da die
															// Daten SMIT bekannt
															// sind
							session.update(mirrorContact);
							found = true;
							break contactLoop;
						}
					}

					if (!found) {
						String msg = MessageFormat.format(
								"Der angegebene Datensatz existiert weder als Kunde, noch als Interessent. Firma: {0}, Nr: {1}", //$NON-NLS-1$
								firma, id);
						response.setReturn(createErrorResponseMessage("20", msg)); //$NON-NLS-1$
						logger.warn("changeCustomer: " + msg); //$NON-NLS-1$
					}
				}
			}
			// Reached after all entries, including those answered with code 20, so misses do not
			// stop the entries that were found from being committed.
			success = true;
			return response;
		} finally {
			// Unabhängig wie diese Methode vorher beendet wurde, muss
			// sichergestellt werden, dass die Aktualisierung der
			// Mirror-Datenbank vorgenommen wird.
			try {
				if (success) {
					// The changes are committed before updataData is asked to push contact data to
					// the DMS.
					session.getTransaction().commit();
					try {
						this.mirrorEngine.updataData(smitFirmen, MirrorData.CONTACT);
					} catch (EngineException e) {
						logger.error("Während der Aktualisierung im DMS kam es zu einem Fehler: " //$NON-NLS-1$
								+ e.getLocalizedMessage(), e);
					}
				} else {
					logger.warn("Die Transaction wird aufgrund eines Fehler zurück gerollt"); //$NON-NLS-1$
					// On every exception path the whole transaction is rolled back here, and the
					// exception itself continues to the caller since no catch block exists.
					session.getTransaction().rollback();
				}
			} finally {
				rollbackIfActive(session);
			}
		}
	}

	/**
	 * Rolls back only an active transaction of an open session and swallows any error from doing
	 * so, so it can run in finally blocks without masking the original exception; a null session
	 * is ignored.
	 */
	private void rollbackIfActive(Session session) {
		try {
			if (session != null && session.isOpen()) {
				if (session.getTransaction().isActive()) {
					logger.warn("Achtung: Die aktive Transaction wird zurück gerollt"); //$NON-NLS-1$
					session.getTransaction().rollback();
				}
			}
		} catch (Exception e) {
			logger.error("Es kam zu einem Fehler bei einer Rollback-Aktion: " //$NON-NLS-1$
					+ e.getLocalizedMessage(), e);
		}
	}

	/**
	 * Finds all contacts of the customer or prospect with the given id: a customer match uses
	 * contact type 1 with its kdnr, otherwise a prospect match uses type 2 with its nr, and with
	 * neither the result is null rather than an empty list. With a null session it begins its own
	 * transaction and commits it in finally, also on the early return.
	 */
	private List<MirrorContact> findMirrorContactByID(Session session, short firma, int id) {
		List<MirrorContact> mirrorCustomers = null;

		MirrorCustomer mirrorCustomer = null;
		MirrorProspect mirrorProspect = null;

		boolean sessionCreated = false;
		if (session == null) {
			session = this.databaseEngine.getHibernateSession();
			session.beginTransaction();
			sessionCreated = true;
		}

		Query<MirrorContact> q = null;
		int contactType = 0;
		int nr = 0;
		try {
			// Erst den entsprechenden tatsächlichen Kunden suchen
			mirrorCustomer = findMirrorCustomerByID(session, firma, id);
			if (mirrorCustomer != null) {
				contactType = 1;
				nr = mirrorCustomer.getKdnr();
			} else {
				mirrorProspect = findMirrorProspectByID(session, firma, id);
				if (mirrorProspect == null) {
					// Es ist kein solcher Interessent bekannt. Ein Suchen nach
					// Kontakten macht keinen Sinn
					return null;
				}
				contactType = 2;
				nr = mirrorProspect.getNr();
			}

			// Company, contact type and parent number are all bound as parameters and together
			// select the contacts of one parent record.
			q = session.createQuery("from MirrorContact WHERE firma = :firma AND ctype = :ctype AND nr = :nr", //$NON-NLS-1$
					MirrorContact.class);
			q.setParameter("firma", firma); //$NON-NLS-1$
			q.setParameter("ctype", contactType); //$NON-NLS-1$
			q.setParameter("nr", nr); //$NON-NLS-1$
			mirrorCustomers = q.list();
		} finally {
			if (sessionCreated) {
				session.getTransaction().commit();
			}
		}
		return mirrorCustomers;
	}

	/**
	 * Returns the customer with the given company and id, or null when none exists; no deleted
	 * filter is applied. A caller's session is used as is and its transaction left open; with
	 * null, a new transaction is begun here and committed in finally. More than one match surfaces
	 * as NonUniqueResultException from getSingleResult.
	 */
	private MirrorCustomer findMirrorCustomerByID(Session session, short firma, int id) {
		boolean sessionCreated = false;
		if (session == null) {
			session = this.databaseEngine.getHibernateSession();
			session.beginTransaction();
			sessionCreated = true;
		}

		try {
			Query<MirrorCustomer> q;
			q = session.createQuery("from MirrorCustomer WHERE firma = :firma AND id = :id", MirrorCustomer.class); //$NON-NLS-1$
			q.setParameter("firma", firma); //$NON-NLS-1$
			q.setParameter("id", id); //$NON-NLS-1$
			return q.getSingleResult();
		} catch (NoResultException e) {
			// Nichts tun, null wird zurück geliefert
			return null;
		} finally {
			if (sessionCreated) {
				session.getTransaction().commit();
			}
		}
	}

	/**
	 * Same session pattern as findMirrorCustomerByID, but prospects marked deleted are never
	 * returned.
	 */
	private MirrorProspect findMirrorProspectByID(Session session, short firma, int id) {
		boolean sessionCreated = false;
		if (session == null) {
			session = this.databaseEngine.getHibernateSession();
			session.beginTransaction();
			sessionCreated = true;
		}

		try {
			Query<MirrorProspect> q;
			q = session.createQuery("from MirrorProspect WHERE deleted = FALSE AND firma = :firma AND id = :id", //$NON-NLS-1$
					MirrorProspect.class);
			q.setParameter("firma", firma); //$NON-NLS-1$
			q.setParameter("id", id); //$NON-NLS-1$

			return q.getSingleResult();
		} catch (NoResultException e) {
			// Nichts tun, null wird zurück geliefert
			return null;
		} finally {
			if (sessionCreated) {
				session.getTransaction().commit();
			}
		}
	}

	/**
	 * Löscht die angegebene Kontaktperson
	 * 
	 * @param parameters
	 *            SOAP-Parameter
	 * @return Das SOAP-Match-Objekt
	 */
	protected DeleteContactPersonResponse _deleteContactPerson(DeleteContactPerson parameters)
			throws Exception_Exception {
		// Deletes contact persons through the mirror engine, matching each incoming entry to a
		// stored contact by company, parent id and running number. Lookups run in their own short
		// transactions via findMirrorContactByID with a null session, and no transaction is held
		// here. Misses give code 20 and the loop continues, exceptions give code 2000 and stop it,
		// and only the last outcome stays in the response.
		DeleteContactPersonResponse response = soapObjectFactory.createDeleteContactPersonResponse();

		String interfaceDataStr = parameters.getArg0();

		InterfaceData interfaceData = null;
		try {
			interfaceData = (InterfaceData) transferUnmarshaller.unmarshal(new StringReader(interfaceDataStr));
		} catch (JAXBException e) {
			logger.error(e);
			throw createException("Interner Fehler während der Verarbeitung der Daten"); //$NON-NLS-1$
		}

		List<ContactPersonType> contactPersons = interfaceData.getContactPerson();
		if (contactPersons == null) {
			response.setReturn(createErrorResponseMessage("10", "Es wurden keine Daten von SMIT empfangen")); //$NON-NLS-1$ //$NON-NLS-2$
			logger.warn("deleteContactPerson: Es wurden keine Daten von SMIT empfangen"); //$NON-NLS-1$
			return response;
		}

		short firma = 0;
		int id = 0;
		List<MirrorContact> contacts = null;

		try {
			for (ContactPersonType contact : contactPersons) {
				firma = (short) contact.getCustomerNumber().getLocation();
				if (firma == 0) {
					throw createException("Es wurde keine Firma übermittelt"); //$NON-NLS-1$
				}

				if (!smitFirmen.contains(firma)) {
					throw createException("Für Firma " + firma + " wurde die Schnittstelle nicht aktiviert"); //$NON-NLS-1$ //$NON-NLS-2$
				}

				id = contact.getCustomerNumber().getNumber();

				contacts = findMirrorContactByID(null, firma, id);
				if (contacts == null || contacts.size() == 0) {
					String msg = MessageFormat.format(
							"Der angegebene Datensatz existiert weder als Kunde, noch als Interessent. Firma: {0}, Nr: {1}", //$NON-NLS-1$
							firma, id);
					response.setReturn(createErrorResponseMessage("20", msg)); //$NON-NLS-1$
					logger.warn("changeContactPerson: " + msg); //$NON-NLS-1$
				} else {
					boolean found = false;
					contactLoop : for (MirrorContact mirrorContact : contacts) {
						if (mirrorContact.getId().getLfdnr() == contact.getContactPersonNumber()) {
							// Contact type 1 maps to a customer parent and any other value to a
							// prospect; the engine receives the stored key parts rather than the
							// ids from the request.
							this.mirrorEngine.deleteContactPerson(
									mirrorContact.getId().getCtype() == 1 ? de.pridanex.api.db.dmsmirror.CustomerType.CUSTOMER
											: de.pridanex.api.db.dmsmirror.CustomerType.PROSPECT,
									firma, mirrorContact.getId().getNr(), mirrorContact.getId().getLfdnr());
							found = true;
							break contactLoop;
						}
					}

					if (!found) {
						String msg = MessageFormat.format(
								"Der angegebene Datensatz existiert weder als Kunde, noch als Interessent. Firma: {0}, Nr: {1}", //$NON-NLS-1$
								firma, id);
						response.setReturn(createErrorResponseMessage("20", msg)); //$NON-NLS-1$
						logger.warn("changeCustomer: " + msg); //$NON-NLS-1$
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getLocalizedMessage(), e);
			response.setReturn(createErrorResponseMessage("2000", //$NON-NLS-1$
					"Während der Verarbeitung der Daten trat ein Fehler auf: " + e.getLocalizedMessage()));
		}

		return response;
	}

	/**
	 * Builds an XML message with one error entry; a JAXB failure is only logged and the method
	 * returns whatever the writer holds so far, so callers always receive a string.
	 */
	protected String createErrorResponseMessage(String code, String messageStr) {
		Message message = responseObjectFactory.createMessage();
		message.setDataProvider("KFZ3000PLUS"); //$NON-NLS-1$
		message.setInterfaceVersion(1);

		ResponseType error = responseObjectFactory.createResponseType();
		error.setCode(code);
		error.setMessage(messageStr);
		message.getError().add(error);

		StringWriter out = new StringWriter();

		try {
			responseMarshaller.marshal(message, out);
		} catch (JAXBException e) {
			logger.error(e.getLocalizedMessage(), e);
		}

		return out.toString();
	}

	/**
	 * Success counterpart of createErrorResponseMessage; the customer identification is included
	 * only when given, so the two-argument overload produces a message without it.
	 */
	private String createSuccessResponseMessage(String code, String messageStr,
			CustomerIdentificationType customerIdentificationType) {
		Message message = responseObjectFactory.createMessage();
		message.setDataProvider("KFZ3000PLUS"); //$NON-NLS-1$
		message.setInterfaceVersion(1);

		ResponseType success = responseObjectFactory.createResponseType();
		success.setCode(code);
		success.setMessage(messageStr);
		if (customerIdentificationType != null) {
			success.setCustomerNumber(customerIdentificationType);
		}

		message.setSuccess(success);

		StringWriter out = new StringWriter();

		try {
			responseMarshaller.marshal(message, out);
		} catch (JAXBException e) {
			logger.error(e.getLocalizedMessage(), e);
		}

		return out.toString();
	}

	protected String createSuccessResponseMessage(String code, String messageStr) {
		return createSuccessResponseMessage(code, messageStr, null);
	}

	/**
	 * Führt innerhalb des SOAP-Protokolls die Export- und Verarbeitungslogik
	 * des Service ab
	 * 
	 * @param parameters
	 *            SOAP-Parameter
	 * @param since Ergebnisse nur ab diesem Datum
	 * @return Das SOAP-Matchh-Objekt
	 */
	protected GetCustomerVehiclesResponse _getCustomerVehicles(GetCustomerVehicles parameters, Date since)
			throws Exception_Exception {
		// Pages through customer vehicles joined to their customer, optionally limited to vehicles
		// changed since the given date; each result row is an Object[] pair of vehicle and
		// customer that CustomerVehicleConverter turns into transfer entries. The join and filters
		// match getDBVehicleTableCount with customerVehicles true, so the count and the pages
		// agree.
		GetCustomerVehiclesResponse response = soapObjectFactory.createGetCustomerVehiclesResponse();

		List<Object[]> vehiclesAndCustomers = null;

		Session session = this.databaseEngine.getHibernateSession();
		session.beginTransaction();

		Query<Object[]> q = null;

		try {
			if (since == null) {
				q = session.createQuery(
						String.format("FROM MirrorVehicle as v JOIN MirrorCustomer as c ON v.firma = c.firma AND v.kdnr = c.kdnr WHERE v.lagerart = 'K' AND v.firma IN %s", //$NON-NLS-1$
								getSQLFirmenList()),
						Object[].class);
			} else {
				q = session.createQuery(
						String.format("FROM MirrorVehicle as v JOIN MirrorCustomer as c ON v.firma = c.firma AND v.kdnr = c.kdnr WHERE v.lagerart = 'K' AND v.firma IN %s AND v.letzteAenderungAm >= :date", //$NON-NLS-1$
								getSQLFirmenList()),
						Object[].class);
				q.setParameter("date", since); //$NON-NLS-1$
			}
			// arg0 is 1-based and becomes the zero-based first row: arg0 1 with arg1 100 returns
			// rows 0 to 99, and arg0 101 the next hundred.
			q.setFirstResult(parameters.getArg0() - 1);
			q.setMaxResults(parameters.getArg1());

			vehiclesAndCustomers = q.getResultList();
		} finally {
			// The transaction is committed in finally also when the query fails, and the
			// conversion below works on the rows already loaded.
			session.getTransaction().commit();
		}

		try {
			InterfaceData interfaceData = createInterfaceData();
			interfaceData.getCustomerVehicle().addAll(CustomerVehicleConverter.FromMirrorVehicle(vehiclesAndCustomers));
			StringWriter xmlWriter = new StringWriter();

			transferMarshaller.marshal(interfaceData, xmlWriter);
			response.setReturn(xmlWriter.toString());

			return response;
		} catch (JAXBException | DatatypeConfigurationException e) {
			// Marshalling and date conversion errors both become a SOAP fault that keeps the
			// cause.
			logger.error("Interner Fehler während der Verarbeitung der Daten", e); //$NON-NLS-1$
			throw createException("Interner Fehler während der Verarbeitung der Daten", e); //$NON-NLS-1$
		}
	}

	/**
	 * Führt innerhalb des SOAP-Protokolls die Export- und Verarbeitungslogik
	 * des Service ab
	 * 
	 * @param parameters
	 *            SOAP-Parameter
	 * @return Das SOAP-Matchh-Objekt
	 */
	protected GetSalesVehicleDetailResponse _getSalesVehicleDetail(GetSalesVehicleDetail parameters)
			throws Exception_Exception {
		// Returns one sales vehicle by its numeric id. Empty or non-numeric ids are answered with
		// code 15 before the database is touched, and the lookup itself uses only the id.
		GetSalesVehicleDetailResponse response = soapObjectFactory.createGetSalesVehicleDetailResponse();
		MirrorVehicle vehicle = null;

		String fahrzeugIdStr = parameters.getArg0();
		int fahrzeugId = 0;
		if (fahrzeugIdStr == null || "".equals(fahrzeugIdStr)) { //$NON-NLS-1$
			logger.error(
					"SMIT hat keine FahrzeugId für GetSalesVehicleDetail übergeben. Melde Fehler zurück und breche Anfrage ab."); //$NON-NLS-1$
			response.setReturn(
					createErrorResponseMessage("15", "Das obligatorische Argument für die Fahrzeug-ID war leer")); //$NON-NLS-1$ //$NON-NLS-2$
			return response;
		}
		try {
			fahrzeugId = Integer.parseInt(fahrzeugIdStr);
		} catch (NumberFormatException e) {
			logger.error("Ungültige FahrzeugId für GetSalesVehicleDetail: " + fahrzeugIdStr); //$NON-NLS-1$
			response.setReturn(
					createErrorResponseMessage("15", "Die Fahrzeug-ID war nicht numerisch: " + fahrzeugIdStr)); //$NON-NLS-1$ //$NON-NLS-2$
			return response;
		}

		Session session = this.databaseEngine.getHibernateSession();
		try {
			session.beginTransaction();
			Query<MirrorVehicle> q = session.createQuery("from MirrorVehicle WHERE id = :id", MirrorVehicle.class); //$NON-NLS-1$
			q.setParameter("id", fahrzeugId); //$NON-NLS-1$
			// uniqueResult returns null when no vehicle has this id, and that value is handed to
			// the converter as is.
			vehicle = q.uniqueResult();
		} finally {
			session.getTransaction().commit();
		}

		InterfaceData interfaceData = createInterfaceData();
		// Passes false as the converter's flag, where _searchSalesVehicles passes true for its
		// result list.
		interfaceData.getSalesVehicle().add(SalesVehicleConverter.FromMirrorVehicle(vehicle, false, this.fsalesContext));
		StringWriter xmlWriter = new StringWriter();

		try {
			transferMarshaller.marshal(interfaceData, xmlWriter);
			response.setReturn(xmlWriter.toString());
			return response;
		} catch (JAXBException e) {
			logger.error(e);
			throw createException("Interner Fehler während der Verarbeitung der Daten"); //$NON-NLS-1$
		}
	}

	/**
	 * Both bounds are inclusive, as with SQL BETWEEN; the numeric overload compares the column
	 * with the two values exactly as sent.
	 */
	private Predicate addFromToRestriction(CriteriaBuilder cb, Root<MirrorVehicle> root, String colName,
			FromToType fromTo) {
		return cb.between(root.get(colName), fromTo.getFrom(), fromTo.getTo());
	}

	/**
	 * The date overload converts both bounds to LocalDateTime with DateUtils before building the
	 * same inclusive range.
	 */
	private Predicate addFromToRestriction(CriteriaBuilder cb, Root<MirrorVehicle> root, String colName,
			FromToDateType fromTo) {
		return cb.between(root.get(colName), DateUtils.asLocalDateTime(fromTo.getFrom()),
				DateUtils.asLocalDateTime(fromTo.getTo()));
	}

	/**
	 * Führt innerhalb des SOAP-Protokolls die Export- und Verarbeitungslogik
	 * des Service ab
	 * 
	 * @param parameters
	 *            SOAP-Parameter
	 * @return Das SOAP-Match-Objekt
	 */
	protected SearchSalesVehiclesResponse _searchSalesVehicles(SearchSalesVehicles parameters)
			throws Exception_Exception {
		// Searches stock vehicles, never storage type 'K' and never deleted ones, in one enabled
		// company or all of them. A matchcode switches to a pure order-number lookup; otherwise
		// every supplied criterion adds one predicate and all predicates are joined with AND. The
		// whole method runs in one transaction committed in finally, also on the early error
		// returns.
		SearchSalesVehiclesResponse response = soapObjectFactory.createSearchSalesVehiclesResponse();
		List<MirrorVehicle> salesVehicles = null;
		Session session = this.databaseEngine.getHibernateSession();
		session.beginTransaction();

		try {
			StringReader reader = new StringReader(parameters.getArg0());
			InterfaceData.SearchSalesVehicle searchVehicle = ((InterfaceData) transferUnmarshaller.unmarshal(reader))
					.getSearchSalesVehicle();

			short searchLocation = 0;
			// A location that is not a number is logged and left at 0, which searches all enabled
			// companies.
			if (searchVehicle.getLocation() != null) {
				// filter nach der Location
				try {
					searchLocation = Short.parseShort(searchVehicle.getLocation());

				} catch (NumberFormatException e) {
					logger.warn("Fahrzeugsuchvorgang mit unbekannter Firmenangabe '" + searchVehicle.getLocation()
							+ "'. Suche in allen Firmen. Der Fehler lautete: " + e.getLocalizedMessage());
				}
			}

			// A disabled company throws here, but the catch block below replaces this fault with
			// the generic internal-error fault.
			if (searchLocation != 0 && !smitFirmen.contains(searchLocation)) {
				throw createException("Für Firma " + searchLocation + " wurde die Schnittstelle nicht aktiviert"); //$NON-NLS-1$ //$NON-NLS-2$
			}

			// With a matchcode the order number must match exactly and all other criteria are
			// ignored; the company part is either the enabled list or the single requested
			// company.
			if (searchVehicle.getMatchcode() != null) {
				// Matchcode: Suche ausschließlich nach der Ordernummer des
				// Fahrzeugs und ignoriere alle anderen Parameter
				Query<MirrorVehicle> q = null;
				if (searchLocation == 0) {
					q = session.createQuery(
							"from MirrorVehicle WHERE lagerart != 'K' AND deleted = FALSE AND firma IN " //$NON-NLS-1$
									+ getSQLFirmenList() + " AND ordernummer = :orderNr", //$NON-NLS-1$
							MirrorVehicle.class);
				} else {
					q = session.createQuery(
							"from MirrorVehicle WHERE lagerart != 'K' AND deleted = FALSE AND firma = :firma AND ordernummer = :orderNr", //$NON-NLS-1$
							MirrorVehicle.class);
					q.setParameter("firma", searchLocation); //$NON-NLS-1$
				}
				q.setParameter("orderNr", searchVehicle.getMatchcode()); //$NON-NLS-1$
				salesVehicles = q.getResultList();
			} else {
				CriteriaBuilder cb = session.getCriteriaBuilder();
				CriteriaQuery<MirrorVehicle> cq = cb.createQuery(MirrorVehicle.class);
				Root<MirrorVehicle> root = cq.from(MirrorVehicle.class);

				List<Predicate> predicates = new ArrayList<>();

				// Die Anzeigeart: keine Kundenfahrzeuge
				predicates.add(cb.notEqual(root.get("lagerart"), Character.valueOf('K'))); //$NON-NLS-1$
				// These base predicates and the company predicate are always added, so the final
				// AND is never built from an empty array.
				predicates.add(cb.equal(root.get("deleted"), Boolean.valueOf(false))); //$NON-NLS-1$

				// filter nach der Location
				if (searchLocation == 0) {
					predicates.add(root.get("firma").in(smitFirmen)); //$NON-NLS-1$
				} else {
					predicates.add(cb.equal(root.get("firma"), Short.valueOf(searchLocation))); //$NON-NLS-1$
				}

				// Filter nach Herstellercode
				if (searchVehicle.getBrand().size() > 0) {
					// Brands are matched as a list against herstellercode; an empty brand list
					// adds no predicate.
					predicates.add(root.get("herstellercode").in(searchVehicle.getBrand())); //$NON-NLS-1$
				}

				// Wenn ein HFS-Code übergeben wurde, dann wird nach dieser
				// Vehicle-Id (id) gesucht
				if (searchVehicle.getSalesVehicleKey() != null) {
					try {
						// A vehicle key narrows the search to that single id; a non-numeric key
						// returns code 15 without searching.
						int vehicleId = Integer.parseInt(searchVehicle.getSalesVehicleKey());
						predicates.add(cb.equal(root.get("id"), Integer.valueOf(vehicleId))); //$NON-NLS-1$
					} catch (NumberFormatException e) {
						logger.error("HFS-Code '" + searchVehicle.getSalesVehicleKey() //$NON-NLS-1$
								+ "' war nicht numerisch: " + e.getLocalizedMessage(), e); //$NON-NLS-1$
						response.setReturn(createErrorResponseMessage("15", "Der HFS-Code muss numerisch sein")); //$NON-NLS-1$ //$NON-NLS-2$
						return response;
					}
				}

				// Fahrzeugarten auf die Codes der DB abbilden
				if (searchVehicle.getVehicleTypes() != null) {
					// Each requested type adds its storage codes to one list: NEW adds '0', USED
					// adds '1', '4', '5' and 'B', AGENCY adds '2', and DEMO adds '3' and 'A';
					// other types add nothing.
					Collection<Character> arten = new ArrayList<>();
					for (VehicleTypeType type : searchVehicle.getVehicleTypes().getVehicleType()) {
						switch (type) {
						case NEW:
							// Neufahrzeuge
							arten.add(Character.valueOf('0'));
							break;
						case USED:
							// Gebrauchtfahrzeuge
							arten.add(Character.valueOf('1'));
							arten.add(Character.valueOf('4'));
							arten.add(Character.valueOf('5'));
							arten.add(Character.valueOf('B'));
							break;
						case AGENCY:
							// Agenturfahrzeuge
							arten.add(Character.valueOf('2'));
							break;
						case DEMO:
							// Vorführfahrzeuge
							arten.add(Character.valueOf('3'));
							arten.add(Character.valueOf('A'));
							break;
						default:
							// Andere Arten werden ignoriert
							break;
						}
					}

					predicates.add(root.get("ngwaArt").in(arten)); //$NON-NLS-1$
				}

				// Modell
				if (searchVehicle.getModel() != null) {
					// The model text is searched as a substring of either bezeichnung1 or
					// typenbezeichnung.
					Predicate bezeichnung1 = cb.like(root.get("bezeichnung1"), //$NON-NLS-1$
							"%" + searchVehicle.getModel() + "%"); //$NON-NLS-1$ //$NON-NLS-2$
					Predicate typenbezeichnung = cb.like(root.get("typenbezeichnung"), //$NON-NLS-1$
							"%" + searchVehicle.getModel() + "%"); //$NON-NLS-1$ //$NON-NLS-2$
					predicates.add(cb.or(bezeichnung1, typenbezeichnung));
				}

				// Preis
				if (searchVehicle.getPrice() != null) {
					FromToType fromToType = searchVehicle.getPrice();
					// With to above 0 the price must lie between from and to; with only from above
					// 0 it must be at least from; with both 0 no price predicate is added. For
					// example from 10000 and to 0 gives verkaufspreis >= 10000.
					if (fromToType.getFrom() > 0 || fromToType.getTo() > 0) {
						predicates.add(fromToType.getTo() > 0 ? addFromToRestriction(cb, root, "verkaufspreis", searchVehicle.getPrice()) //$NON-NLS-1$
								: cb.ge(root.get("verkaufspreis"), fromToType.getFrom())); //$NON-NLS-1$
					}
				}

				// PS, umgerechnet in kW
				if (searchVehicle.getPs() != null) {
					FromToType fromTo = searchVehicle.getPs();
					// PS are converted to kW with the factor 0.735499; the lower bound is rounded
					// down and the upper bound rounded down plus 1. For 100 to 150 PS this gives
					// floor(73.55) = 73 and floor(110.32) + 1 = 111, so kW 73 to 111. The
					// converted values are written back into the request object.
					fromTo.setFrom(Math.floor(0.735499 * fromTo.getFrom()));
					if (fromTo.getTo() > 0) {
						fromTo.setTo(Math.floor(0.735499 * fromTo.getTo()) + 1);
						predicates.add(addFromToRestriction(cb, root, "kw", fromTo)); //$NON-NLS-1$
					} else if (fromTo.getFrom() > 0) {
						// Without an upper bound only the converted lower bound counts; 1 PS
						// floors to 0 kW and adds no predicate.
						predicates.add(cb.ge(root.get("kw"), fromTo.getFrom())); //$NON-NLS-1$
					}
				}

				// Kilometerstand
				if (searchVehicle.getMilage() != null) {
					// Mileage and first registration use inclusive ranges with both bounds taken
					// as sent.
					predicates.add(addFromToRestriction(cb, root, "tachostand", searchVehicle.getMilage())); //$NON-NLS-1$
				}

				// Farbe
				if (searchVehicle.getColor() != null) {
					predicates.add(cb.like(root.get("farbe"), "%" + searchVehicle.getColor() + "%")); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// Erstzulassung
				if (searchVehicle.getFirstRegistration() != null) {
					predicates.add(addFromToRestriction(cb, root, "erstzulassung", searchVehicle.getFirstRegistration())); //$NON-NLS-1$
				}

				// Besitzer
				if (searchVehicle.getNamePrevOwner() != null) {
					// The previous owner name matches as a prefix, while model and color match
					// anywhere in the text.
					predicates.add(cb.like(root.get("vorbesitzerName"), searchVehicle.getNamePrevOwner() + "%")); //$NON-NLS-1$ //$NON-NLS-2$
				}
				
				// Die VIN kann über zwei verschiedene Suchmerkmale abgefragt werden:
				// Ihr direktes vollständiges Suchmerkmal oder als "Kurz-Vin"
				// Beim Kurz-Vin-Merkmal muss es sich immer um die "rechten" Zeichen der VIN handeln
				if(searchVehicle.getVin() != null || searchVehicle.getVinShort() != null) {
					// The full VIN takes precedence over the short one, and either is matched as a
					// suffix, so a short value "123456" finds every VIN ending in those
					// characters.
					String vin = searchVehicle.getVin() != null ? searchVehicle.getVin() : searchVehicle.getVinShort();
					predicates.add(cb.like(root.get("vin"), "%" + vin)); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// Fahrzeugkennzeichen
				if (searchVehicle.getLicensePlate() != null) {
					predicates.add(cb.equal(root.get("kennzeichen"), searchVehicle.getLicensePlate())); //$NON-NLS-1$
				}

				// Verfügbarkeit
				if (searchVehicle.getStockState() != null) {
					// Stock states become delivery-date conditions against the current time at
					// query building: BESTELLT means no delivery date or one in the future,
					// LAGERND a delivery date now or earlier.
					switch (searchVehicle.getStockState()) {
					// Fahrzeug ist bestellt, aber noch nicht geliefert
					case BESTELLT:
						Predicate lieferdatumNull = cb.isNull(root.get("ngwaLieferdatum")); //$NON-NLS-1$
						Predicate lieferdatumZukunft = cb.greaterThan(root.get("ngwaLieferdatum"), new Date()); //$NON-NLS-1$
						predicates.add(cb.or(lieferdatumNull, lieferdatumZukunft));
						break;
					// Wenn das Fahrzeug schon eingetroffen/Lagernd ist
					case LAGERND:
						predicates.add(cb.lessThanOrEqualTo(root.get("ngwaLieferdatum"), new Date())); //$NON-NLS-1$
						break;
					// Diese Zustände liefern keine Treffer
					case AUSGELIEFERT:
					case IN_REPARATUR:
					case FIKTIV:
						// These states add firma = 0, which together with the company predicate
						// returns no rows unless company 0 is enabled.
						predicates.add(cb.equal(root.get("firma"), Integer.valueOf(0))); //$NON-NLS-1$
						break;
					default:
						// Any other state is answered with code 150 and no search is run.
						response.setReturn(
								createErrorResponseMessage("150", "Unbekannter StockState: " + searchVehicle.getStockState())); //$NON-NLS-1$
						return response;
					}
				}

				// All predicates are combined with AND into one select of whole vehicle entities.
				Query<MirrorVehicle> query = session.createQuery(cq.select(root).where(cb.and(predicates.toArray(new Predicate[0]))));
				salesVehicles = query.getResultList();
			}

			InterfaceData interfaceData = createInterfaceData();
			interfaceData.getSalesVehicle()
					.addAll(SalesVehicleConverter.FromMirrorVehicle(salesVehicles, true, this.fsalesContext));
			StringWriter xmlWriter = new StringWriter();
			transferMarshaller.marshal(interfaceData, xmlWriter);
			response.setReturn(xmlWriter.toString());
		} catch (Exception e) {
			// Every exception, including the disabled-company fault and parse errors of the
			// request document, is logged and replaced by the generic internal-error fault.
			logger.error(e.getLocalizedMessage(), e);
			throw createException("Interner Fehler während der Verarbeitung der Daten");
		} finally {
			session.getTransaction().commit();
		}
		return response;
	}

	/**
	 * Führt innerhalb des SOAP-Protokolls die Export- und Verarbeitungslogik
	 * des Service ab
	 * 
	 * @param parameters
	 *            SOAP-Parameter
	 * @return Das SOAP-Match-Objekt
	 */
	protected GetContactPersonsResponse _getContactPersons(GetContactPersons parameters) throws Exception_Exception {
		// Pages through contact persons with a non-empty name1 in the enabled companies, the same
		// filter as _getContactPersonCount. arg0 is 1-based and arg1 the page size; the converter
		// also receives the database engine.
		GetContactPersonsResponse response = soapObjectFactory.createGetContactPersonsResponse();
		List<MirrorContact> contacts = null;

		Session session = this.databaseEngine.getHibernateSession();
		session.beginTransaction();
		try {
			Query<MirrorContact> q = session
					.createQuery(
							"from MirrorContact WHERE name1 IS NOT NULL AND name1 != '' AND firma IN " //$NON-NLS-1$
									+ getSQLFirmenList(),
							MirrorContact.class);
			q.setFirstResult(parameters.getArg0() - 1);
			q.setMaxResults(parameters.getArg1());
			contacts = q.list();
		} finally {
			session.getTransaction().commit();
		}

		InterfaceData interfaceData = createInterfaceData();
		interfaceData.getContactPerson()
				.addAll(ContactConverter.FromMirrorContact(this.databaseEngine, contacts));
		StringWriter xmlWriter = new StringWriter();

		try {
			transferMarshaller.marshal(interfaceData, xmlWriter);
			response.setReturn(xmlWriter.toString());
			return response;
		} catch (JAXBException e) {
			logger.error(e);
			throw createException("Interner Fehler während der Verarbeitung der Daten"); //$NON-NLS-1$
		}
	}

	/**
	 * Shared by the full and incremental invoice exports: joins each invoice header to its
	 * customer, keeps only non-deleted customers in the enabled companies and, with a date, only
	 * invoices dated on or after it, then returns one 1-based page of converted invoices. The
	 * conditions mirror INVOICES_OF_CUSTOMERS used by the counts, so a count and its pages agree.
	 */
	private InterfaceData _getInvoicesInterfaceData(int from, int count, Date date) throws Exception_Exception {
		InterfaceData interfaceData = createInterfaceData();

		Session session = this.databaseEngine.getHibernateSession();
		session.beginTransaction();
		Query<Object[]> q = null;
		try {
			if (date == null) {
				q = session.createQuery(
						String.format("FROM MirrorInvoiceHeader as i JOIN MirrorCustomer as c ON i.id.firma = c.firma AND i.kdnr = c.kdnr WHERE c.deleted = FALSE AND i.id.firma IN %s", //$NON-NLS-1$
								getSQLFirmenList()),
						Object[].class);
			} else {
				q = session.createQuery(
						String.format("FROM MirrorInvoiceHeader as i JOIN MirrorCustomer as c ON i.id.firma = c.firma AND i.kdnr = c.kdnr WHERE c.deleted = FALSE AND i.id.firma IN %s AND i.rechnungsDatum >= :date", //$NON-NLS-1$
								getSQLFirmenList()),
						Object[].class);
				q.setParameter("date", date); //$NON-NLS-1$
			}

			q.setFirstResult(from - 1);
			q.setMaxResults(count);

			// Conversion runs inside the transaction here, unlike the vehicle and contact lists,
			// which convert after committing.
			interfaceData.getInvoice().addAll(InvoiceConverter.FromMirrorInvoiceHeader(q.list()));
		} finally {
			session.getTransaction().commit();
		}
		return interfaceData;
	}

	/**
	 * Bindet einen Logging-Handler zur Tracefileerstellung an 
	 * @param calledWebserviceMethod der Name der aufgerufenen Methode
	 */
	protected void attachTraceHandler(final String calledWebserviceMethod) {
		// Registers a logging handler on the HTTP server engine that stores each SOAP message of
		// the IN, OUT and OUT_FAULT chains as an XML file in the database file server. The file is
		// named after calledWebserviceMethod plus request, response or fault, marked as trace
		// file, flagged as error file for faults and deleted automatically after the configured
		// number of days.
		this.fmadeService.getServerContext().getHttpServerEngine().setWSLoggingHandler(evt -> {
			String prefix = null;
			Metadata.Direction direction = null;
			boolean isFault = false;
			
			// Only incoming requests, outgoing responses and outgoing faults are stored; any other
			// chain returns before the file server is touched.
			switch (evt.getChain()) {
			case IN:
				prefix = "request"; //$NON-NLS-1$
				direction = Metadata.Direction.Incoming;
				break;
			case OUT:
				prefix = "response"; //$NON-NLS-1$
				direction = Metadata.Direction.Outgoing;
				break;
			case OUT_FAULT:
				prefix = "fault"; //$NON-NLS-1$
				isFault = true;
				direction = Metadata.Direction.Outgoing;
				break;
			default:
				// Andere Chains werden nicht protokolliert
				return;
			}

			DatabaseFileServer fileServer = databaseEngine.getFileServer();
			
			try {
				// The log text is stored as UTF-8 bytes; the metadata carries fixed interface and
				// brand constants next to the direction and the error flag.
				fileServer.createDatabaseFileBuilder().from(evt.getLog().getBytes("UTF-8")) //$NON-NLS-1$
						.setName(calledWebserviceMethod + "_" + prefix + ".xml") //$NON-NLS-1$ //$NON-NLS-2$
						.setMediaType("text/xml") //$NON-NLS-1$
						.autoDeleteIn(Duration.ofDays(fileServer.getTracefilesKeepDays()))
						.withMetadata(fileServer.createMetadataBuilder().setDirection(direction).isTraceFile()
								.setErrorFile(isFault).setInterface(Interface.ID0427).setBrand(Brand.NISSAN).build())
						.build();
				
			} catch (DatabaseFileException | RuntimeException | UnsupportedEncodingException e) {
				// A failed store is only logged as a warning, so the web service call itself does
				// not fail because of tracing.
				logger.warn("Konnte für die Methode " + calledWebserviceMethod + " keine Tracedaten in der Datenabk speichern", e); //$NON-NLS-1$ //$NON-NLS-2$
			}
		});
	}
}
