package de.pridanex.core.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.TrustManagerFactory;
import javax.servlet.Servlet;
import javax.xml.ws.Endpoint;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.interceptor.Fault;
import org.apache.cxf.io.CacheAndWriteOutputStream;
import org.apache.cxf.io.CachedOutputStream;
import org.apache.cxf.io.CachedOutputStreamCallback;
import org.apache.cxf.jaxws.EndpointImpl;
import org.apache.cxf.message.Message;
import org.apache.cxf.phase.AbstractPhaseInterceptor;
import org.apache.cxf.phase.Phase;
import org.apache.cxf.phase.PhaseInterceptorChain;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;

import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.servlet.ServletMapping;

import de.pridanex.api.http.HTTPServerException;
import de.pridanex.api.http.ws.CXFClientContext;
import de.pridanex.api.http.ws.WSLoggingEvent;
import de.pridanex.api.http.ws.WSLoggingHandler;
import de.pridanex.core.ServerContext;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.statics.Environment;
import de.pridanex.core.utils.SSLUtils;

/**
 * Jetty server on the ports of the setting http.server.engine.ports (comma-separated) that serves
 * the servlets the server's parts register; also builds the clients for outgoing HTTP and SOAP calls.
 */
public class HttpServerEngine extends AbstractServerEngine {

	private static final Logger logger = Logger.getLogger(HttpServerEngine.class);

	private final ServerContext serverContext;
	/**
	 * Stores the holder for each servlet registered through addServlet, so removeServlet can find
	 * what to take out; this plain HashMap is only touched by synchronized methods.
	 */
	private final Map<Servlet, ServletHolder> servlets = new HashMap<>();
	private Server server;
	/**
	 * Root context created by startEngine; before that, addServlet and removeServlet fail with
	 * NullPointerException.
	 */
	private ServletContextHandler context;
	/**
	 * Created by the first publishEndpoint and shut down together with the engine.
	 */
	private Bus soapBus;

	public HttpServerEngine(ServerContext serverContext) {
		
		this.serverContext = serverContext;
	}

	@Override
	public String getEngineName() {
		
		return "HttpServerEngine";
	}

	@Override
	public String getEngineDescription() {
		
		return "HTTP-Server für Servlets und Webservices";
	}

	@Override
	public void startEngine() throws EngineException {
		
		setEngineState(EngineState.STARTING);
		server = new Server();
		
		// Each comma-separated entry becomes its own connector after trimming, so "8080, 8443"
		// gives ports 8080 and 8443. A non-numeric entry throws NumberFormatException before the
		// server starts, leaving the state at STARTING.
		for(String port : serverContext.getServerProperties().getProperty(Environment.HTTP_SERVER_ENGINE_PORTS).split(",")) {
			
			ServerConnector connector = new ServerConnector(server);
			connector.setPort(Integer.parseInt(port.trim()));
			server.addConnector(connector);
		}
		
		// Sessions are disabled, and everything is mounted below the root path.
		context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
		context.setContextPath("/");
		server.setHandler(context);
		
		try {
			
			server.start();
			
		} catch(Exception e) {
			
			// FAILED sorts below every other state, so later ensureMinimalEngineState checks fail.
			setEngineState(EngineState.FAILED);
			throw new EngineException("HTTP-Server konnte nicht gestartet werden", e);
		}
		
		setEngineState(EngineState.STARTED);
	}

	@Override
	public void shutdownEngine() {
		
		setEngineState(EngineState.STOPPING);
		
		// Server and bus stop in one try: if server.stop throws, the bus is not shut down, but the
		// state still ends as STOPPED.
		try {
			
			if(server != null) {
				
				server.stop();
			}
			
			if(soapBus != null) {
				
				soapBus.shutdown(true);
			}
		} catch(Exception e) {
			
			logger.error("Fehler beim Beenden des HTTP-Servers", e);
		}
		
		setEngineState(EngineState.STOPPED);
	}

	/**
	 * Serves the servlet under the path (servlet path spec, e.g. "/core/dmsmirror" or "/x/*").
	 */
	public synchronized void addServlet(Servlet servlet, String path) throws HTTPServerException {
		
		// Takes a snapshot of the current holders and mappings so a failed registration can put
		// the handler back as it was.
		ServletHandler handler = context.getServletHandler();
		ServletHolder[] holders = handler.getServlets();
		ServletMapping[] mappings = handler.getServletMappings();
		
		try {
			
			ServletHolder holder = new ServletHolder(servlet);
			context.addServlet(holder, path);
			// Recorded only after Jetty accepted the servlet, so the map never holds a holder that
			// failed to register.
			servlets.put(servlet, holder);
			
		} catch(RuntimeException e) {
			
			handler.setServletMappings(mappings);
			handler.setServlets(holders);
			throw new HTTPServerException("Servlet für " + path + " konnte nicht angemeldet werden", e);
		}
	}

	public synchronized void removeServlet(Servlet servlet) {
		
		ServletHolder holder = servlets.get(servlet);
		
		if(holder == null) {
			
			return;
		}
		
		ServletHandler handler = context.getServletHandler();
		// Mappings are dropped by the holder's name and the holder itself by identity; the servlet
		// is unmapped before its holder is stopped.
		handler.setServletMappings(Arrays.stream(handler.getServletMappings()).filter(m -> !m.getServletName().equals(holder.getName())).toArray(ServletMapping[]::new));
		handler.setServlets(Arrays.stream(handler.getServlets()).filter(h -> h != holder).toArray(ServletHolder[]::new));
		servlets.remove(servlet);
		
		try {
			
			// A failure to stop is only logged, since the servlet is already unmapped at this
			// point.
			holder.stop();
			
		} catch(Exception e) {
			
			logger.warn("Servlet " + holder.getName() + " konnte nicht beendet werden", e);
		}
	}

	/**
	 * HTTP client whose TLS trusts the server's truststore (SSLUtils), with the given interceptors.
	 */
	public CloseableHttpClient createDefaultHttpClientWithOwnTruststore(List<HttpRequestInterceptor> requestInterceptors, List<HttpResponseInterceptor> responseInterceptors) throws IOException {
		
		// Interceptors are appended in list order after those the builder already has; a null list
		// adds none.
		HttpClientBuilder builder = HttpClients.custom().setSSLContext(SSLUtils.getSslContext());
		
		if(requestInterceptors != null) {
			
			requestInterceptors.forEach(builder::addInterceptorLast);
		}
		
		if(responseInterceptors != null) {
			
			responseInterceptors.forEach(builder::addInterceptorLast);
		}
		
		return builder.build();
	}

	/**
	 * Makes the CXF client of a SOAP port trust the server's truststore (SSLUtils) and returns it.
	 */
	public Client configureSOAPClientWitInternalTrustManager(Object clientProxy) {
		
		Client client = ClientProxy.getClient(clientProxy);
		
		try {
			
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(SSLUtils.GetTruststore());
			
			// A new TLSClientParameters replaces whatever the conduit had, so earlier TLS settings
			// on this client are discarded.
			TLSClientParameters tlsClientParameters = new TLSClientParameters();
			tlsClientParameters.setTrustManagers(trustManagerFactory.getTrustManagers());
			((HTTPConduit) client.getConduit()).setTlsClientParameters(tlsClientParameters);
			
		} catch(IOException e) {
			
			// Checked exceptions are rethrown unchecked: IOException as UncheckedIOException and
			// security errors as IllegalStateException.
			throw new UncheckedIOException(e);
			
		} catch(GeneralSecurityException e) {
			
			throw new IllegalStateException(e);
		}
		
		return client;
	}

	/**
	 * Hands the messages of the client port to the handler, replacing the port's previous handler.
	 */
	public void setWSLoggingHandler(Object port, WSLoggingHandler handler) {
		
		Client client = ClientProxy.getClient(port);
		// Each client endpoint gets one CXFClientContext, stored under its class name. It is
		// created on the first call and reused, so later calls only swap the handler.
		CXFClientContext clientContext = (CXFClientContext) client.getEndpoint().get(CXFClientContext.class.getName());
		if(clientContext == null) {
			
			clientContext = new CXFClientContext(client);
			client.getEndpoint().put(CXFClientContext.class.getName(), clientContext);
		}
		clientContext.setWSLoggingHandler(handler);
	}

	/**
	 * Publishes the SOAP endpoint (a JAX-WS implementor) under /ws/&lt;path&gt; through CXF's servlet
	 * transport; the first call serves the CXF servlet under /ws/*. Stop the returned endpoint to
	 * remove it.
	 */
	public synchronized Endpoint publishEndpoint(String path, Object implementor) throws HTTPServerException {
		
		// The engine's bus serves the endpoints only: CXF would make it the default bus of the
		// CXF clients (with the logging interceptors), so the defaults are put back.
		Bus defaultBus = BusFactory.getDefaultBus(false);
		// Passing false returns the current buses, or null if none exists, without creating one.
		Bus threadDefaultBus = BusFactory.getThreadDefaultBus(false);
		
		try {
			
			return publishEndpointOnBus(path, implementor);
			
		} finally {
			
			// Restored in finally so the previous defaults come back even when publishing fails.
			BusFactory.setDefaultBus(defaultBus);
			BusFactory.setThreadDefaultBus(threadDefaultBus);
		}
	}

	private Endpoint publishEndpointOnBus(String path, Object implementor) throws HTTPServerException {
		
		if(soapBus == null) {
			
			Bus bus = BusFactory.newInstance().createBus();
			bus.getInInterceptors().add(new WSLoggingInInterceptor());
			bus.getOutInterceptors().add(new WSLoggingOutInterceptor());
			bus.getOutFaultInterceptors().add(new WSLoggingOutInterceptor());
			CXFNonSpringServlet servlet = new CXFNonSpringServlet();
			servlet.setBus(bus);
			addServlet(servlet, "/ws/*");
			soapBus = bus;
		}
		
		// The path is relative to the CXF servlet: publishing "/orders" serves the endpoint at
		// /ws/orders.
		EndpointImpl endpoint = new EndpointImpl(soapBus, implementor);
		
		try {
			
			endpoint.publish(path);
			
		} catch(RuntimeException e) {
			
			// Publishing errors become HTTPServerException; the bus and servlet stay in place for
			// other endpoints.
			throw new HTTPServerException("Webservice für " + path + " konnte nicht veröffentlicht werden", e);
		}
		
		return endpoint;
	}

	/**
	 * The handler that receives the SOAP messages of the running call of a published endpoint; it is
	 * kept in the call's exchange. A request is handed over together with its response, so the handler
	 * that the operation set sees both.
	 */
	public void setWSLoggingHandler(WSLoggingHandler handler) {
		
		// getCurrentMessage is bound to the thread running the call, so this works only inside an
		// operation; elsewhere it returns null and this line throws NullPointerException.
		PhaseInterceptorChain.getCurrentMessage().getExchange().put(WSLoggingHandler.class, handler);
	}

	private void fireWSLoggingEvent(Message message, WSLoggingEvent event) {
		
		WSLoggingHandler handler = message.getExchange().get(WSLoggingHandler.class);
		
		// Nothing happens without a handler or an event, for example when the request had no input
		// stream.
		if(handler != null && event != null) {
			
			handler.handle(event);
		}
	}

	/**
	 * Reads the request and keeps its text in the exchange.
	 */
	private class WSLoggingInInterceptor extends AbstractPhaseInterceptor<Message> {

		WSLoggingInInterceptor() {
			
			// RECEIVE runs before the message is parsed, so the raw bytes can still be read.
			super(Phase.RECEIVE);
		}

		@Override
		public void handleMessage(Message message) throws Fault {
			
			InputStream in = message.getContent(InputStream.class);
			
			if(in == null) {
				
				return;
			}
			
			try {
				
				// Reads the whole body into memory and puts a fresh stream back so later
				// interceptors still see it; the text is always decoded as UTF-8.
				byte[] request = in.readAllBytes();
				message.setContent(InputStream.class, new ByteArrayInputStream(request));
				message.getExchange().put(WSLoggingEvent.class, new WSLoggingEvent(WSLoggingEvent.LogPhase.RAW, WSLoggingEvent.Chain.IN, new String(request, java.nio.charset.StandardCharsets.UTF_8), null));
				
			} catch(IOException e) {
				
				throw new Fault(e);
			}
		}
	}

	/**
	 * Copies the response (or fault) and, once it is written, hands the request and the response to the handler.
	 */
	private class WSLoggingOutInterceptor extends AbstractPhaseInterceptor<Message> {

		WSLoggingOutInterceptor() {
			
			// PRE_STREAM runs before the body is written, so the output stream can still be
			// wrapped.
			super(Phase.PRE_STREAM);
		}

		@Override
		public void handleMessage(Message message) throws Fault {
			
			OutputStream out = message.getContent(OutputStream.class);
			
			if(out == null) {
				
				return;
			}
			
			// The same interceptor sits on both the out and out-fault chains; comparing with the
			// exchange's fault message tells which chain this is.
			WSLoggingEvent.Chain chain = message == message.getExchange().getOutFaultMessage() ? WSLoggingEvent.Chain.OUT_FAULT : WSLoggingEvent.Chain.OUT;
			// Passes the bytes on to the original stream while caching a copy for onClose.
			CacheAndWriteOutputStream copy = new CacheAndWriteOutputStream(out);
			message.setContent(OutputStream.class, copy);
			copy.registerCallback(new CachedOutputStreamCallback() {

				// Set on the first close so the events are fired once per message.
				private boolean closed;

				@Override
				public void onFlush(CachedOutputStream cos) {
					
				}

				@Override
				public void onClose(CachedOutputStream cos) {
					
					// the stream may be closed more than once
					if(closed) {
						
						return;
					}
					
					closed = true;
					StringBuilder response = new StringBuilder();
					
					try {
						
						// If reading the cache fails, the events still fire, with whatever text
						// was read before the failure.
						cos.writeCacheTo(response, "UTF-8");
						
					} catch(IOException e) {
						
						logger.warn("SOAP-Antwort konnte nicht gelesen werden", e);
					}
					
					// The request event is removed from the exchange so it fires only once, and
					// always before the response event.
					fireWSLoggingEvent(message, message.getExchange().remove(WSLoggingEvent.class));
					fireWSLoggingEvent(message, new WSLoggingEvent(WSLoggingEvent.LogPhase.RAW, chain, response.toString(), null));
				}
			});
		}
	}
}
