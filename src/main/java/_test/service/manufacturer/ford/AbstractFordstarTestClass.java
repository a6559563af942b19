/*
 * Provides shared static setup for SOAP test clients built on Apache CXF: TLS trust, WS-Security
 * signing and encryption keys, custom SOAP and WS-Addressing headers, and logging of traffic to
 * the console or to files. A static initializer loads a truststore file and installs it as the
 * default for HttpsURLConnection before any method runs. buildClientWithDefaults must come first,
 * because it stores the client context that appendTraceLoggingHandler needs. Security, headers and
 * logging are then added to that same client or port. Payload objects can also be marshalled to
 * formatted XML debug files in a directory per dealer.
 */
package _test.service.manufacturer.ford;

import _test.service.manufacturer.ford.vmi.PasswordCallback;
import _test.service.manufacturer.ford.vmi.RemovePayloadManifestHeaderInterceptor;

import de.pridanex.api.http.ws.CXFClientContext;
import de.pridanex.api.http.ws.WSLoggingEvent;
import de.pridanex.core.service.manufacturer.ford.fordstar.CleartextStringLogger;
import de.pridanex.core.utils.cxf_fork.LoggingInInterceptorFork;
import de.pridanex.core.utils.cxf_fork.LoggingOutInterceptorFork;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.security.KeyFactory;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPFactory;
import javax.xml.ws.BindingProvider;

import org.apache.cxf.binding.soap.SoapHeader;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.headers.Header;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.ws.addressing.AddressingProperties;
import org.apache.cxf.ws.addressing.AttributedURIType;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class AbstractFordstarTestClass
{
	/**
	 * Alias of the partner certificate in the in-memory truststore; it is also the encryption
	 * user, so it must name that entry.
	 */
	static final String TrustStoreAlias = "ford";
	/**
	 * Alias of the own private key entry; it is also the signature user.
	 */
	static final String KeyStoreAlias = "1";

	/**
	 * When true, installWSSecurityPolicy prints a warning and pauses ten seconds before it loads
	 * any keys.
	 */
	protected static boolean testLive = false;

	/**
	 * Filled once by the static initializer and reused by buildClientWithDefaults for each
	 * conduit; it stays null if initialization failed.
	 */
	protected static TrustManager[] trustManagers;

	private static SSLSocketFactory sslSocketFactory;

	protected static CXFClientContext cxfClientContext = null;

    /**
     * These are single shared instances: enableLog adds the same two objects to every client it is
     * given.
     */
    protected static CleartextStringLogger outputLogger = new CleartextStringLogger();

    protected static CleartextStringLogger inputLogger = new CleartextStringLogger();

	static
	{
		try
		{
			// The trust managers come from the file truststore of GetTruststore, and the resulting
			// socket factory becomes the default for later HttpsURLConnection instances in the
			// JVM. Any exception is only printed, so the class still loads, with the trust
			// managers and socket factory left unset.
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(GetTruststore());
			trustManagers = trustManagerFactory.getTrustManagers();

			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, trustManagers, null);
			sslSocketFactory = sc.getSocketFactory();
			HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
		} catch (KeyStoreException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
	}

    protected static void enableLog(Client client)
    {
        client.getOutInterceptors().add(outputLogger);
        client.getInInterceptors().add(inputLogger);
    }

    /**
     * Scans the SOAP headers of the last response on the port's client and returns the parsed text
     * of the first header element whose local name is MoreData. parseBoolean accepts only "true"
     * in any case, so "TRUE" gives true, while "yes" or "1" gives false. If no such header exists,
     * the result is false.
     */
    protected static boolean isMoreDataAvailable(Object port)
    {
        Client client = ClientProxy.getClient(port);
        List<?> list = (List<?>) client.getResponseContext().get(Header.HEADER_LIST);

        for (Object entry : list)
        {

            if (entry instanceof SoapHeader)
            {
                SoapHeader soapHeader = (SoapHeader)entry;

                if (soapHeader.getObject() instanceof Node)
                {
                    Node headerElement = (Node)soapHeader.getObject();
                    if ("MoreData".equals(headerElement.getLocalName()))
                    {
                        Boolean moreData = Boolean.parseBoolean(headerElement.getTextContent());
                        return moreData;
                    }
                }
            }
        }
        return false;
    }

    protected static void enableDebuglog(Client client, boolean withCleartext)
    {
        // Raises this one named logger to TRACE before the pretty-printing interceptors are
        // attached to both directions.
        Logger logger = Logger.getLogger("org.apache.cxf.services.GetVehicleInitiativePaymentInvoiceWebService");
        logger.setLevel(Level.TRACE);
        LoggingInInterceptorFork loggingInInterceptor = new LoggingInInterceptorFork();
        loggingInInterceptor.setPrettyLogging(true);
        LoggingOutInterceptorFork loggingOutInterceptor = new LoggingOutInterceptorFork();
        loggingOutInterceptor.setPrettyLogging(true);
        client.getOutInterceptors().add(loggingOutInterceptor);
        client.getInInterceptors().add(loggingInInterceptor);
        
        // The clear-text loggers are added on top of the pretty loggers above, not in their place.
        if (withCleartext)
        {
            // add clear text logger 
            CleartextLogger clearOutputLogger = new CleartextLogger();
            CleartextLogger clearInputLogger = new CleartextLogger();
            client.getOutInterceptors().add(clearOutputLogger);
            client.getInInterceptors().add(clearInputLogger);
        }
    }

    protected static void appendTraceLoggingHandler(String dealer, String fileNamePrefix)
    {
        // cxfClientContext is set only by buildClientWithDefaults, so a call made earlier fails
        // fast; the handler attaches to the most recently built client.
        if (cxfClientContext == null)
            throw new IllegalStateException("Der Client muss zuvor über buildClientWithDefaults gesetzt worden sein");

        cxfClientContext.setWSLoggingHandler(evt ->
        {
            // Only IN and OUT chain events get through, and RAW-phase events are dropped, so every
            // file written holds the non-raw log.
            if (evt.getChain() != WSLoggingEvent.Chain.IN && evt.getChain() != WSLoggingEvent.Chain.OUT)
                return;

            if (evt.getLogPhase() == WSLoggingEvent.LogPhase.RAW)
                return;

            System.out.println("Chain: " + evt.getChain());
            System.out.println("Phase: " + evt.getLogPhase());
            // Transport failures go to stderr, and no file is written for them.
            if (evt.isException())
            {
                System.err.println("Transportfehler: " + evt.getException());
            } else
            {
                File dir = new File("logs/service/manufacturer/ford/" + dealer);
                dir.mkdirs();
                
                String prefix = evt.getChain() == WSLoggingEvent.Chain.OUT ? "request" : "response";
                String mid = evt.getLogPhase() == WSLoggingEvent.LogPhase.RAW ? "raw" : "decrypted";
                // With fileNamePrefix "inv", an outgoing event targets
                // "inv_request_decrypted_trace.xml" and an incoming one
                // "inv_response_decrypted_trace.xml" in the dealer directory. Later exchanges with
                // the same prefix therefore target the same file names.
                File requestTrace = new File(dir, fileNamePrefix + "_" + prefix + "_" + mid + "_trace.xml");
                
                try
                {
                    de.pridanex.core.utils.Utils.writeStringToFile(requestTrace, evt.getLog(), "UTF-8");
                }catch (IOException e)
                {
                    // A failed write is printed and the handler continues.
                    System.err.println(e.getLocalizedMessage());
                }
            }
        });
    }
    
	/**
	 * Loads a default-type keystore from a path resolved against the working directory. The
	 * try-with-resources closes the stream even when load fails.
	 */
	public static KeyStore GetTruststore() throws NoSuchAlgorithmException, CertificateException, IOException,
			KeyStoreException
	{
		KeyStore truststore = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream keystoreStream = new FileInputStream("src/main/java/truststore"))
		{
			truststore.load(keystoreStream, "<truststore-password>".toCharArray());
		}
		return truststore;
	}

	/**
	 * Builds an in-memory keystore holding one private key entry. The key file is read as raw
	 * bytes and turned into an RSA key, and the certificate file supplies the first X.509
	 * certificate as a one-element chain. Both names are resolved as resources and converted to
	 * File objects, so they must map to file: URIs. A URISyntaxException is rethrown as an
	 * IOException.
	 */
	private static KeyStore getOwnKeyStore(String ourKey, String ourCert) throws KeyStoreException, NoSuchAlgorithmException,
			CertificateException, FileNotFoundException,
			IOException, InvalidKeySpecException {

		try
		{
		    File privKeyFile = new File(de.pridanex.core.utils.Utils.getResourceAsURL(ourKey).toURI());
		    
			BufferedInputStream bis = new BufferedInputStream(new FileInputStream(privKeyFile));
			// The buffer is sized to the whole file, and PKCS8EncodedKeySpec expects DER bytes, so
			// a PEM text file fails in generatePrivate with an InvalidKeySpecException.
			byte[] privKeyBytes = new byte[(int) privKeyFile.length()];
			bis.read(privKeyBytes);
			bis.close();
	
			// Generate private key.
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			KeySpec ks = new PKCS8EncodedKeySpec(privKeyBytes);
			RSAPrivateKey privKey = (RSAPrivateKey) keyFactory.generatePrivate(ks);
			
			
		    File certFile = new File(de.pridanex.core.utils.Utils.getResourceAsURL(ourCert).toURI());

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			Collection<?> c;
			try (FileInputStream fis = new FileInputStream(certFile))
			{
				c = cf.generateCertificates(fis);
			}
			Iterator<?> i = c.iterator();
			Certificate cert = null;
	
			// Only the first certificate in the file is used; a file with none raises a
			// RuntimeException naming its absolute path.
			if (i.hasNext())
			{
				cert = (X509Certificate) i.next();
			} else
			{
				throw new RuntimeException(certFile.getAbsolutePath() + " enthielt kein Zertifikat");
			}
	
			KeyStore keyStore;
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream creates an empty store, and the key entry is then stored
			// under KeyStoreAlias with an empty password.
			keyStore.load(null, "".toCharArray());
			keyStore.setKeyEntry(KeyStoreAlias, privKey, "".toCharArray(), new Certificate[] { cert });
			
			return keyStore;
		}catch (URISyntaxException e)
		{
			throw new IOException(e);
		}
	}
	
	/**
	 * Configures WS-Security signing and encryption in the port's request context. The first
	 * certificate of ourTruststore becomes the in-memory trust entry, and the own key and
	 * certificate become the keystore; both are handed to MyMerlin. The request context then names
	 * MyMerlin as crypto provider for signature and encryption, and PasswordCallback as the
	 * callback handler class.
	 */
	protected static void installWSSecurityPolicy(BindingProvider provider, String ourKey, String ourCert, String ourTruststore) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, InvalidKeySpecException, InterruptedException
	{
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, "".toCharArray());

		// This File is used only in the error message; the certificates themselves are read
		// through the resource stream of the same name.
		File file = new File(ourTruststore);

		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		Collection<?> c;
		try (InputStream tsStream = de.pridanex.core.utils.Utils.getResourceAsStream(ourTruststore))
		{
			c = cf.generateCertificates(tsStream);
		}
		Iterator<?> i = c.iterator();
		// Only the first certificate is trusted; if the resource holds none, a RuntimeException is
		// thrown before any key is loaded.
		if (i.hasNext())
		{
			X509Certificate cert509 = (X509Certificate) i.next();
			trustStore.setCertificateEntry(TrustStoreAlias, cert509);
			
			if (testLive)
			{
				System.err.println("ACHTUNG !! ACHTUNG !! ACHTUNG");
				System.err.println("ES FINDET EINE LIVE-KOMMUNIKATION STATT");
				System.err.println("");
				System.err.println("WARTE 10 SEKUNDEN BIS AUSFÜHRUNG");
				
				// The ten-second pause leaves time to stop the run before a live exchange.
				Thread.sleep(10000);
			}
			
			KeyStore keyStore = getOwnKeyStore(ourKey, ourCert);
			
			MyMerlin.setMemoryKeyStore(keyStore);
			MyMerlin.setMemoryTrustStore(trustStore);

			
			Properties propenc = new Properties();
			// Both property sets carry only the provider class name under the wss4j crypto prefix,
			// with no file paths or passwords.
			String prefix = "org.apache.wss4j.crypto";
			propenc.put(prefix + ".provider", MyMerlin.class.getName());
			Properties propsig = new Properties();
			propsig.put(prefix + ".provider", MyMerlin.class.getName());

			Map<String, Object> ctx = provider.getRequestContext();
			ctx.put("security.signature.properties", propsig);
			// The signature user and encryption user are the aliases of the entries created above,
			// so they must match them.
			ctx.put("security.signature.username", KeyStoreAlias);
			ctx.put("security.encryption.properties", propenc);
			ctx.put("security.encryption.username", TrustStoreAlias);
			ctx.put("security.callback-handler", PasswordCallback.class.getName());
		} else
		{
			throw new RuntimeException(file.getAbsolutePath() + " enthielt kein Zertifikat");
		}

	}


	/**
	 * Wraps the port's CXF client and stores its context in the static cxfClientContext, replacing
	 * any earlier one. It adds the manifest-header interceptor to the inbound chain and gives the
	 * conduit the static trust managers. The CN check is disabled, so the server certificate's
	 * common name need not match the endpoint host.
	 */
	protected static Client buildClientWithDefaults(Object port)
	{

		Client client = org.apache.cxf.frontend.ClientProxy.getClient(port);
		cxfClientContext = new CXFClientContext(client);
		
		client.getInInterceptors().add(new RemovePayloadManifestHeaderInterceptor());

		HTTPConduit http = (HTTPConduit) client.getConduit();
		
		TLSClientParameters tlsParams = new TLSClientParameters();
		tlsParams.setTrustManagers(trustManagers);
		tlsParams.setDisableCNCheck(true);
		http.setTlsClientParameters(tlsParams);
		
		return client;
	}

	/**
	 * Replaces the JVM default SSLContext with one whose trust manager checks server chains
	 * against the own file truststore first. If that check fails, it falls back to the platform
	 * default trust. Client chains and accepted issuers come from the default only, and each call
	 * is printed to stdout.
	 */
	protected static void installOwnTruststore() throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Initializing with a null keystore gives the platform default trust material.
		tmf.init((KeyStore) null);
		X509TrustManager defaultTm = null;
		for (TrustManager tm : tmf.getTrustManagers()) {
		    if (tm instanceof X509TrustManager) {
		        defaultTm = (X509TrustManager) tm;
		        break;
		    }
		}

		KeyStore myTrustStore = GetTruststore();
		tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(myTrustStore);
		X509TrustManager myTm = null;
		for (TrustManager tm : tmf.getTrustManagers()) {
		    if (tm instanceof X509TrustManager) {
		        myTm = (X509TrustManager) tm;
		        break;
		    }
		}

		final X509TrustManager finalDefaultTm = defaultTm;
		final X509TrustManager finalMyTm = myTm;
		X509TrustManager customTm = new X509TrustManager() {

		    @Override
		    public X509Certificate[] getAcceptedIssuers() {
		        System.out.println("getAcceptedIssuers");
		        return finalDefaultTm.getAcceptedIssuers();
		    }

		    @Override
		    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		        System.out.println("checkServerTrusted");
		        try {
		            // A chain rejected by the own truststore gets a second check against the
		            // default, and an exception from that fallback is thrown to the caller.
		            finalMyTm.checkServerTrusted(chain, authType);
		        } catch (CertificateException e) {
		            finalDefaultTm.checkServerTrusted(chain, authType);
		        }
		    }

		    @Override
		    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		        System.out.println("checkClientTrusted");
		        finalDefaultTm.checkClientTrusted(chain, authType);
		    }
		};

		SSLContext sslContext = SSLContext.getInstance( "TLS" );
		sslContext.init( null, new TrustManager[] { customTm }, null);
		// Only code that fetches SSLContext.getDefault afterwards sees this context; socket
		// factories created earlier keep theirs.
		SSLContext.setDefault(sslContext); 
	}

	/**
	 * Builds an identity header in the security namespace with one SiteCode child whose text is
	 * "DEU" followed by the dealer, so dealer "12345" gives "DEU12345". The header list placed in
	 * the request context is new and replaces any list set there earlier.
	 */
	protected static void appendSiteCodeHeader(Client client, String dealer) throws SOAPException
	{
		SOAPFactory sf = SOAPFactory.newInstance();
		SOAPElement s_fdi = sf.createElement(new QName("urn:ford/star/security/v1.0", "FordDealerIdentity", "fordID"));
		s_fdi.addNamespaceDeclaration("fordID", "urn:ford/star/security/v1.0");
		SOAPElement s_sc = sf.createElement(new QName("urn:ford/star/security/v1.0", "SiteCode", "fordID"));
		s_sc.setTextContent("DEU" + dealer);
		s_fdi.addChildElement(s_sc);
		SoapHeader fdi_header = new SoapHeader(new QName("urn:ford/star/security/v1.0", "FordDealerIdentity"), s_fdi);

		List<Header> headersList=new ArrayList<Header>();
		headersList.add(fdi_header);
		client.getRequestContext().put(Header.HEADER_LIST, headersList);
	}

	/**
	 * Holds one JAXBContext per payload runtime class, created on the first marshall and reused
	 * after that.
	 */
	private static Map<Class<?>, JAXBContext> jaxbContexts = new HashMap<Class<?>, JAXBContext>();

	/**
	 * Writes the payload as formatted XML into the dealer's log directory. The file name is
	 * createDebugFilename of ordinalNames, a dash, then filename. The payload is wrapped in a
	 * JAXBElement with the given root local name, so classes without a root annotation can still
	 * be marshalled. JAXB and file errors are printed, not thrown.
	 */
	protected static <T> void marshall(String dealer, T payload, String rootName, String filename, String ...ordinalNames)
	{
		File dir = new File("logs/service/manufacturer/ford/" + dealer);
		dir.mkdirs();
		File file = new File(dir, de.pridanex.core.utils.Utils.createDebugFilename(ordinalNames) + "-" + filename);
		
	    OutputStream out = null;
		try
		{
			out = new FileOutputStream(file);

			JAXBContext jaxb = jaxbContexts.get(payload.getClass());
			if (jaxb == null)
			{
				jaxb = JAXBContext.newInstance(payload.getClass());
				jaxbContexts.put(payload.getClass(), jaxb);
			}

			Marshaller marshaller = jaxb.createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE); 

			marshaller.marshal(new JAXBElement(new QName("http://www.starstandard.org/STAR/5", rootName), payload.getClass(),
					payload), out);
		} catch (JAXBException e)
		{
			e.printStackTrace();
		} catch (FileNotFoundException e)
		{
			e.printStackTrace();
		} finally
		{
			// out is null when the FileOutputStream could not be opened. Flush and close each have
			// their own try, so a failed flush does not skip the close.
			if (out != null)
			{
				try
				{
					out.flush();
				} catch (IOException e)
				{
					// do nothing
				}
				try
				{
					out.close();
				} catch (IOException e)
				{
					// do nothing
				}
			}
		}
	}

	protected static <T> void marshall(String dealer, T payload, String rootName, String filename)
	{
		// Passes a null array as ordinalNames and leaves the naming to createDebugFilename.
		marshall(dealer, payload, rootName, filename, (String[])null);
	}
	
	/**
	 * Returns WS-Addressing properties that carry only the To address; all other fields stay
	 * unset.
	 */
	protected static AddressingProperties createMaps(String toAddress)
	{
		AddressingProperties maps = new AddressingProperties();
        AttributedURIType attributedURIType = new AttributedURIType();
        attributedURIType.setValue(toAddress);
	
		maps.setTo(attributedURIType);
		return maps;

	}
}
