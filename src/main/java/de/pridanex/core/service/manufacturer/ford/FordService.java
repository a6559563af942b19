package de.pridanex.core.service.manufacturer.ford;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.kfz3000plus.shared.service.ServiceGlobals;
import de.kfz3000plus.shared.service.manufacturer.ford.ConfigurationParameter;
import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.http.HTTPServerException;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.service.AbstractDynamicService;
import de.pridanex.core.service.DynamicSubService;
import de.pridanex.core.service.ServiceException;
import de.pridanex.core.service.manufacturer.ford.fhdsales.FHDSalesContext;
import de.pridanex.core.service.manufacturer.ford.fhdsales.FHDSalesException;
import de.pridanex.core.service.manufacturer.ford.fordstar.ows.OWSContext;
import de.pridanex.core.service.manufacturer.ford.fsa.FSAContext;
import de.pridanex.core.service.manufacturer.ford.osb.AppointmentsServlet;
import de.pridanex.core.service.manufacturer.ford.osb.OSBContext;
import de.pridanex.core.service.manufacturer.ford.voi.VOIContext;

/**
 * Schnittstellenpaket Ford: creates, starts and stops the Ford contexts (FSA/GOASIS, OSB, VOI, FHDSales, OWS) and
 * hands them the changes of its configuration; the contexts read the settings of each company through
 * {@link CompanyConfiguration}.
 */
public class FordService extends AbstractDynamicService {

	/** Key store alias of the dealer's own key (signing and decryption of the Ford web services) */
	static final String OWN_KEY_ALIAS = "de.pridanex.plugin.ford.dealer";
	static final String OWN_KEY_LOCAL_ALIAS = "dealer";
	static final char[] OWN_KEY_PASSWORD = {'c', 'h', 'a', 'n', 'g', 'e', 'i', 't'};

	private final List<FordCertificateListener> certificateListeners = new CopyOnWriteArrayList<>();
	private final List<DynamicSubService> contexts = new ArrayList<>();
	private final List<AppointmentsServlet> appointmentsServlets = new ArrayList<>();
	private VOIContext voiContext;
	private FHDSalesContext fhdSalesContext;
	private OWSContext owsContext;

	public FordService() {
		super("M012", "Schnittstellenpaket Ford");
	}

	@Override
	public Class<? extends ServiceGlobals> getConfigurationParameterClass() {
		return ConfigurationParameter.class;
	}

	/**
	 * The contexts in their start order.
	 */
	private List<DynamicSubService> createContexts() throws FHDSalesException {
		OSBContext osbContext = new OSBContext(this);
		voiContext = new VOIContext(this);
		// Das Servlet beantwortet die Terminanfragen über HTTP; je Pfad eine Instanz, weil die HTTP-Engine ein Servlet einmal führt
		appointmentsServlets.add(new AppointmentsServlet(osbContext));
		appointmentsServlets.add(new AppointmentsServlet(osbContext));
		fhdSalesContext = new FHDSalesContext(this);
		owsContext = new OWSContext(this);
		return List.of(new FSAContext(this), osbContext, voiContext, fhdSalesContext, owsContext);
	}

	@Override
	public void start() throws ServiceException {
		try {
			contexts.addAll(createContexts());
		} catch (FHDSalesException e) {
			throw new ServiceException(e.getMessage(), e);
		}
		for (DynamicSubService context : contexts) {
			context.start();
		}
		try {
			serverContext.getHttpServerEngine().addServlet(appointmentsServlets.get(0), AppointmentsServlet.SERVLET_PATH1);
			serverContext.getHttpServerEngine().addServlet(appointmentsServlets.get(1), AppointmentsServlet.SERVLET_PATH2);
		} catch (HTTPServerException e) {
			throw new ServiceException("Das OSB-Servlet konnte nicht angemeldet werden", e);
		}
	}

	@Override
	public void shutdown() {
		for (AppointmentsServlet servlet : appointmentsServlets) {
			serverContext.getHttpServerEngine().removeServlet(servlet);
		}
		appointmentsServlets.clear();
		List<DynamicSubService> reversed = new ArrayList<>(contexts);
		Collections.reverse(reversed);
		for (DynamicSubService context : reversed) {
			context.shutdown();
		}
		contexts.clear();
		voiContext = null;
		fhdSalesContext = null;
		owsContext = null;
	}

	@Override
	public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
		for (DynamicSubService context : contexts) {
			context.configChange(event, isTest);
		}
	}

	public VOIContext getVoiContext() {
		return voiContext;
	}

	public FHDSalesContext getFhdSalesContext() {
		return fhdSalesContext;
	}

	public OWSContext getOwsContext() {
		return owsContext;
	}

	/**
	 * The settings of every company of the DMS, read anew on each call.
	 */
	public List<CompanyConfiguration> getCompanyConfigurations() {
		List<CompanyConfiguration> configurations = new ArrayList<>();
		for (Firma firma : serverContext.getDmsEngine().getFirmen()) {
			configurations.add(new CompanyConfiguration(firma, configuration));
		}
		return configurations;
	}

	/**
	 * The settings of the company; a company the DMS does not list gets the settings stored for its number.
	 */
	public CompanyConfiguration findCompanyConfiguration(int companyCode) {
		Firma firma = serverContext.getDmsEngine().getFirmenHash().get(companyCode);
		if (firma == null) {
			firma = new Firma(companyCode, null);
		}
		return new CompanyConfiguration(firma, configuration);
	}

	public void addFordCertificateListener(FordCertificateListener listener) {
		certificateListeners.add(listener);
	}

	public void removeFordCertificateListener(FordCertificateListener listener) {
		certificateListeners.remove(listener);
	}

	/**
	 * The dealer's own key and certificate (alias {@value #OWN_KEY_LOCAL_ALIAS}) from the key
	 * management service, or null when none was stored.
	 */
	public KeyStore getOwnKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, InvalidKeySpecException, IOException {
		return serverContext.getKeyManagementService().getKeyStore(OWN_KEY_ALIAS, null, OWN_KEY_LOCAL_ALIAS, OWN_KEY_PASSWORD);
	}
}
