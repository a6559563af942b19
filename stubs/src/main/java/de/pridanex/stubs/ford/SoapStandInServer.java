package de.pridanex.stubs.ford;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.ext.WSPasswordCallback;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Stand-in for the hosts of Ford's SOAP services (FHDSales, Fordstar OWS): a Jetty server on the
 * loopback interface that serves CXF endpoints over HTTP. Its WS-Security identity is a key store of
 * stubs/ford (password "standin"); it trusts dealer certificates issued by the stand-in CA
 * (stubs/ford/ca.cer).
 */
public class SoapStandInServer implements AutoCloseable {

	static final String PASSWORD = "standin";

	private final Server server;
	private final Bus bus;

	public SoapStandInServer() throws Exception {
		bus = BusFactory.newInstance().createBus();
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		CXFNonSpringServlet servlet = new CXFNonSpringServlet();
		servlet.setBus(bus);
		context.addServlet(new ServletHolder(servlet), "/*");
		server.setHandler(context);
		server.start();
	}

	/** Publishes the implementor at path, signing and decrypting with the key of keyStoreResource (alias alias); returns its address */
	public String publish(String path, Object implementor, String keyStoreResource, String alias) throws Exception {
		Merlin crypto = new Merlin();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = SoapStandInServer.class.getResourceAsStream(keyStoreResource)) {
			keyStore.load(in, PASSWORD.toCharArray());
		}
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		trustStore.load(null, null);
		try (InputStream in = SoapStandInServer.class.getResourceAsStream("/stubs/ford/ca.cer")) {
			trustStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		crypto.setKeyStore(keyStore);
		crypto.setTrustStore(trustStore);
		CallbackHandler passwords = (Callback[] callbacks) -> {
			for (Callback callback : callbacks) {
				((WSPasswordCallback) callback).setPassword(PASSWORD);
			}
		};

		JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
		factory.setBus(bus);
		factory.setServiceBean(implementor);
		factory.setAddress(path);
		factory.setProperties(Map.of(
				"security.signature.crypto", crypto,
				"security.encryption.crypto", crypto,
				"security.signature.username", alias,
				"security.encryption.username", "useReqSigCert",
				"security.callback-handler", passwords));
		factory.create();
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + path;
	}

	@Override
	public void close() throws Exception {
		server.stop();
		bus.shutdown(true);
	}
}
