/*
 * Keeps a websocket connection to the central server and sends generic requests to it. When the
 * license contract is active, startEngine launches a daemon WebSocketConnector thread that retries
 * the connection until it succeeds or is stopped. websocketConnected stores the live socket and
 * moves that connector into connectedConnector, and websocketClosed clears both, stops the
 * connector's Jetty client and starts a new connector unless the engine is stopping. The
 * five-argument genericRequest uses the live websocket, while the GenericRequest overloads POST
 * JSON over HTTPS with a bearer token interceptor. Incoming websocket requests go to the server's
 * generic message receiver context.
 */
package de.pridanex.core.central;

import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.api.license.LicenseException;
import de.pridanex.core.ServerContext;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.statics.Environment;
import de.pridanex.core.utils.SSLUtils;
import de.pridanex.core.utils.Utils;
import de.fernausoft.commons.ConnectionProblemType;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.lanvotix.websocket.WebSocket;
import de.lanvotix.websocket.WebSocketGenericRequestHandler;

import java.io.IOException;
import java.net.URI;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.cxf.endpoint.Client;
import org.apache.cxf.message.Message;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.eclipse.jetty.client.api.Authentication;
import org.eclipse.jetty.client.api.AuthenticationStore;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.dynamic.HttpClientTransportDynamic;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.Attributes;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.json.JSONObject;

public class DefaultCentralServerEngine extends AbstractServerEngine implements CentralServerEngine, WebSocketGenericRequestHandler, WebSocket.WebSocketConnectionListener {
	
	private Logger logger = Logger.getLogger(DefaultCentralServerEngine.class);
	
	/**
	 * Ab dieser Länge der Request-Daten wird GZIP eingesetzt
	 */
	private static final int GZIP_THRESHOLD = 8192;
	
	/**
	 * Upper limit of 1 MiB per websocket message, applied to the Jetty client in each connector.
	 */
	private static final int MAX_BINARY_MESSAGE_SIZE = 1024 * 1024;
	private static final int MAX_TEXT_MESSAGE_SIZE = 1024 * 1024;
	
	private ServerContext serverContext;
	private BearerTokenRequestor bearerTokenRequestor;

	/**
	 * The live socket, or null; set in websocketConnected and cleared in websocketClosed only when
	 * the closing socket is this one.
	 */
	private WebSocket activeWebSocket;
	
	/**
	 * The connector still trying to connect; set to null once a connection succeeds.
	 */
	private WebSocketConnector webSocketConnector;
	
	/**
	 * The connector whose Jetty client carries the live socket, kept so that client can be stopped
	 * when the socket closes.
	 */
	private WebSocketConnector connectedConnector;
	
	public DefaultCentralServerEngine(ServerContext serverContext) {
		
		this.serverContext = serverContext;
		// This one requestor supplies tokens to the HTTP interceptor, the CXF interceptor and the
		// websocket authentication.
		bearerTokenRequestor = new BearerTokenRequestorImpl(serverContext);
	}

	@Override
	public String getEngineName() {
		return "CentralServerEngine";
	}

	@Override
	public String getEngineDescription() {
		return "Diese Engine hält Verbindungen zum CentralServer und führt die Authentifizierung durch";
	}

	@Override
	public void shutdownEngine() throws StateException {
		setEngineState(EngineState.STOPPING);
		
		if(webSocketConnector != null) {
			
			// The connector is stopped first so that no new socket is opened while the current one
			// closes.
			webSocketConnector.shutdown();
		}
		
		// Read once into a local because websocketClosed can clear the field from another thread
		// while this unsynchronized method runs.
		WebSocket webSocket = activeWebSocket;
		
		if(webSocket != null) {
			
			webSocket.close("Shutting down...");
			
			try {
				
				// An interrupt while waiting is ignored, and the state still becomes STOPPED.
				webSocket.awaitClosure();
				
			} catch(InterruptedException e) {}
		}
		
		setEngineState(EngineState.STOPPED);
	}

	@Override
	public void startEngine() throws EngineException, StateException {
		setEngineState(EngineState.STARTING);
		
		// Without an active contract no connector is started, yet the engine still reaches
		// STARTED; a failure to build the connector's SSL setup is only logged.
		if(serverContext.getLicenseEngine().isContractActive()) {
			
			try {
				
				webSocketConnector = new WebSocketConnector();
				webSocketConnector.start();
				
			} catch(NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
				
				logger.error("Fehler beim Erzeugen des WebSocketConnector", e);
			}
		}
		
		setEngineState(EngineState.STARTED);
	}

	@Override
	public synchronized void websocketClosed(WebSocket webSocket, int statusCode, String reason) {
		
		// A close of an older socket leaves the current one and its connector untouched.
		if(activeWebSocket == webSocket) {
			
			activeWebSocket = null;
			
			if(connectedConnector != null) {
				
				// The Jetty client is stopped on its own daemon thread, so this synchronized
				// callback does not wait for the stop.
				Thread stopper = new Thread(connectedConnector::stopClient, "WebSocketClientStopper");
				stopper.setDaemon(true);
				stopper.start();
				connectedConnector = null;
			}
		}
		
		webSocket.removeWebSocketListener(this);
		
		// While the engine is stopping a close is only logged and no reconnect starts.
		if(isStopping()) {
			
			logger.info(String.format("WebSocket-Verbindung mit CentralServer wurde geschlossen. StatusCode: %d, Reason: %s", statusCode, reason));
			
		} else {
			
			boolean normalTermination = false;
			
			// 1000 = Normal Closure, 1012 = Service Restart, 1001 = Going Away
			if(statusCode == 1000 || statusCode == 1012 || statusCode == 1001) {
				
				normalTermination = true;
				
				logger.info(String.format("WebSocket-Verbindung wurde vom CentralServer beendet. StatusCode: %d, Reason: %s", statusCode, reason));
				
			} else {
				
				logger.warn(String.format("WebSocket-Verbindung wurde unerwartet geschlossen. StatusCode: %d, Reason: %s", statusCode, reason));
			}
			
			// A normal close makes the new connector wait 15 seconds before its first attempt;
			// after an unexpected close it tries immediately.
			if(isRunning() && serverContext.getLicenseEngine().isContractActive()) {
				
				logger.info("Starte zeitversetzten automatischen Verbindungsaufbau");
				
				try {
					
					webSocketConnector = new WebSocketConnector(normalTermination);
					webSocketConnector.start();
					
				} catch(NoSuchAlgorithmException | CertificateException | KeyStoreException | IOException e) {
					
					logger.error("Fehler beim Erzeugen des WebSocketConnector", e);
				}
			}
		}
	}

	@Override
	public synchronized void websocketConnected(WebSocket webSocket) {
		
		activeWebSocket = webSocket;
		// Keepalive every 15000 ms on the new socket.
		activeWebSocket.startKeepaliveInterval(15 * 1000);
		
		logger.info(String.format("WebSocket-Verbindung mit CentralServer wurde erfolgreich aufgebaut"));
		
		// The connector thread ends on its own after this success; its client is kept until the socket closes.
		connectedConnector = webSocketConnector;
		webSocketConnector = null;
	}

	@Override
	public GenericResponse handleWebSocketGenericRequest(WebSocket socket, GenericRequest request) throws GenericException {
		
		try {
			
			return serverContext.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, request);
			
		} catch(ServiceException e) {
			
			// A ServiceException from the receiver is passed back wrapped in a GenericException.
			throw new GenericException(e);
		}
	}
	
	@Override
	public synchronized JSONObject genericRequest(String target, String method, ZonedDateTime documentTime,  JSONObject params) throws GenericException, LicenseException, IOException {
		
		if(!serverContext.getLicenseEngine().isContractActive()) {
			
			throw new LicenseException("Lizenz abgelaufen oder ungültig");
		}
		
		if(!isRunning()) {
			
			throw new IllegalStateException("Zustand ungültig");
		}
		
		if(activeWebSocket == null) {
			
			throw new IOException("websocket not available");
		}
		
		GenericRequest request = new GenericRequest(target, method);
		
		request.setParams(params);
		request.setDocumentTime(documentTime);
		request.setSendTime(ZonedDateTime.now());
		
		GenericResponse res = activeWebSocket.sendGenericRequest(request);
		
		// Compared by identity: only the shared EMPTY_RESPONSE instance gives null.
		if(res == GenericResponse.EMPTY_RESPONSE) {
			
			return null;
		}
		
		return res.getResponse();
	}

	@Override
	public JSONObject genericRequest(String moduleName, String methodName, JSONObject params) throws GenericException, CentralServerException, IOException {
		
		// Goes over HTTP, not the websocket.
		return genericRequest(GenericRequest.build(moduleName, methodName, params));
	}
	
	@Override
	public JSONObject genericRequest(GenericRequest request) throws GenericException, CentralServerException, IOException {

		// Unlike the websocket path, this needs neither a running engine nor a connected socket,
		// only an active contract.
		if(!serverContext.getLicenseEngine().isContractActive()) {
			
			throw new CentralServerException("Lizenz abgelaufen oder ungültig");
		}
		
		try {
			
			BearerTokenOutInterceptorHttpClient interceptor = new BearerTokenOutInterceptorHttpClient(bearerTokenRequestor);
			
			// A fresh client is built for each call with the token interceptor, and
			// try-with-resources closes it afterwards.
			try(CloseableHttpClient httpClient = serverContext.getHttpServerEngine().createDefaultHttpClientWithOwnTruststore(Arrays.asList(new HttpRequestInterceptor[] {interceptor}), null)) {
				
				String url = "https://api.central-host.example";
				
				// Every branch, including default, replaces the initial URL with the configured
				// property for the endpoint type.
				switch(serverContext.getServiceEndpointType()) {
					
					case DEV:
						
						url = serverContext.getServerProperties().getProperty(Environment.CENTRAL_SERVER_URL_DEV);
						
						break;
						
					case QA:
						
						url = serverContext.getServerProperties().getProperty(Environment.CENTRAL_SERVER_URL_QA);
						
						break;
						
					default:
						
						url = serverContext.getServerProperties().getProperty(Environment.CENTRAL_SERVER_URL);
						
						break;
				}
				
				HttpPost httpRequest = new HttpPost(url + "/generic-receiver");
				
				httpRequest.setHeader("Content-type", "application/json");
				httpRequest.setHeader("Accept", "application/json");
				
				String requestData = request.toString();
				
				HttpEntity httpEntity = null;
				
				// Length counts characters: a 5000-character request is sent as a plain string
				// entity, a 10000-character one gzip-compressed.
				if(requestData.length() < GZIP_THRESHOLD) {

					httpEntity = new StringEntity(requestData, "UTF-8");

				} else {

					httpEntity = 
							EntityBuilder.create()
								.setText(requestData)
								.setContentType(ContentType.APPLICATION_JSON)
								.setContentEncoding("UTF-8")
								.gzipCompress()
								.build();
				}
				
				httpRequest.setEntity(httpEntity);
				
				try(CloseableHttpResponse response = httpClient.execute(httpRequest)) {
					
					StatusLine statusLine = response.getStatusLine();
					
					if(statusLine.getStatusCode() != 200) {
						
						// Only a 503 whose reason phrase equals "Service Not Available", ignoring
						// case, gets the retry-later message; e.g. 404 "Not Found" gives "Die
						// Gegenstelle meldete den Status 404. Meldung: Not Found".
						if(statusLine.getStatusCode() == 503 
								&& "Service Not Available".equalsIgnoreCase(statusLine.getReasonPhrase())) {
							
							throw new CentralServerException("Dienst derzeit nicht verfübar. Bitte versuchen Sie es später erneut.");
						}
						
						String msg = "Die Gegenstelle meldete den Status " + statusLine.getStatusCode();
						
						if(Utils.ensureNotEmpty(statusLine.getReasonPhrase())) {
							
							msg += ". Meldung: " + statusLine.getReasonPhrase();
						}
						
						throw new CentralServerException(msg);
					}
					
					String contentTypeHeader = response.containsHeader("Content-Type") ? response.getFirstHeader("Content-Type").getValue() : "";

					ContentType contentType = ContentType.parse(contentTypeHeader);
					
					// The body is read before the type check so a non-JSON body can go into the
					// exception message.
					String result = EntityUtils.toString(response.getEntity());
					
					if(!contentType.getMimeType().equalsIgnoreCase("application/json")) {
						
						throw new CentralServerException("Unbekannter Inhalt vom Central-Server: " + result);
					}
					
					GenericResponse serverResponse = GenericResponse.parseFrom(result);
					
					return serverResponse.getResponse();
				}
			} 
			
		} catch(IOException e) {
			
			// Only IOExceptions classified as service-not-available are converted; any other is
			// rethrown unchanged.
			if(Utils.checkForConnectionProblemSource(e) == ConnectionProblemType.SERVICE_NOT_AVAILABLE) {

				throw new CentralServerException("Dienst derzeit nicht verfübar. Bitte versuchen Sie es später erneut.", e);
			}
			
			throw e;
			
		} catch(ParseException e) {
			
			throw new CentralServerException("Fehler während der Kommunikation", e);
		}
	}

	@Override
	public Client configureSOAPClient(Object clientProxy) {
		
		// Adds the bearer token interceptor and puts an empty, mutable protocol header map into
		// the request context.
		Client cxfClient = serverContext.getHttpServerEngine().configureSOAPClientWitInternalTrustManager(clientProxy);
		
		cxfClient.getOutInterceptors().add(new BearerTokenOutInterceptorCXF(bearerTokenRequestor));

		Map<String, List<String>> headers = new HashMap<>();

		cxfClient.getRequestContext().put(Message.PROTOCOL_HEADERS, headers);

		return cxfClient;
	}
	
	
	
	// ==================
	// = INNER CLASSES =
	// ==================
	
	/**
	 * Wiederholte Verbindungsversuche zum Websocket starten
	 */
	private class WebSocketConnector extends Thread {
		
		/**
		 * Cleared by shutdown or an interrupt; shutdown also interrupts a waiting attempt.
		 */
		private volatile boolean running = true;
		
		private URI webSocketUri = null;
		private org.eclipse.jetty.client.HttpClient httpClient = null;
		private WebSocketClient jettyWebSocketClient;
		
		/**
		 * When true, every attempt waits before connecting, not only the third and later ones.
		 */
		private boolean waitOnFirstConnect;
		
		public WebSocketConnector() throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
			this(false);
		}
		
		public WebSocketConnector(boolean waitOnFirstConnect) throws NoSuchAlgorithmException, CertificateException, KeyStoreException, IOException {
			
			super("WebSocketConnector");
			
			this.waitOnFirstConnect = waitOnFirstConnect;
			
			setDaemon(true);

			String url = "https://api.central-host.example";
			
			switch(serverContext.getServiceEndpointType()) {
				
				case DEV:
					
					url = serverContext.getServerProperties().getProperty(Environment.CENTRAL_SERVER_URL_DEV);
					
					break;
					
				case QA:
					
					url = serverContext.getServerProperties().getProperty(Environment.CENTRAL_SERVER_URL_QA);
					
					break;
					
				default:
					
					url = serverContext.getServerProperties().getProperty(Environment.CENTRAL_SERVER_URL);
					
					break;
			}

			url += "/websocket";
			
			url = url.replace("https", "wss");
			
			webSocketUri = URI.create(url);
			
			SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
			sslContextFactory.setSslContext(SSLUtils.getSslContext());
			
			ClientConnector connector = new ClientConnector();
			connector.setSslContextFactory(sslContextFactory);
			
			httpClient = new org.eclipse.jetty.client.HttpClient(new HttpClientTransportDynamic(connector));
			
			// One Jetty client serves all attempts of this connector
			jettyWebSocketClient = new WebSocketClient(httpClient);
			jettyWebSocketClient.setMaxTextMessageSize(MAX_TEXT_MESSAGE_SIZE);
			jettyWebSocketClient.setMaxBinaryMessageSize(MAX_BINARY_MESSAGE_SIZE);
			
			AuthenticationStore auth = httpClient.getAuthenticationStore();
			
			auth.addAuthentication(new Authentication() {
				
				@Override
				public boolean matches(String type, URI uri, String realm) {
					
					// Only Bearer challenges from a host containing a fixed name fragment are
					// answered; other challenges are not handled here.
					if("Bearer".equals(type) && uri.getHost().contains("central-host.example")) {
						
						return true;
					}
					
					return false;
				}
				
				@Override
				public org.eclipse.jetty.client.api.Authentication.Result authenticate(Request request, ContentResponse response, 
						org.eclipse.jetty.client.api.Authentication.HeaderInfo headerInfo, Attributes context) {

					try {
						
						// A new token is requested on every challenge; a BearerTokenException is
						// rethrown wrapped in a RuntimeException.
						BearerToken token = bearerTokenRequestor.requestBearerToken();
						
						logger.info("[authenticate] Token angefordert");
						
						return new Authentication.Result() {
							
							@Override
							public URI getURI() {
								return webSocketUri;
							}
							
							@Override
							public void apply(Request request) {
								
								// An Authorization header already present on the request is kept.
								if(!request.getHeaders().contains(HttpHeader.AUTHORIZATION)) {
									
									request.headers(headers -> headers.add(HttpHeader.AUTHORIZATION, "Bearer " + token.getToken()));
								}
							}
						};
						
					} catch(BearerTokenException e) {
						
						logger.error("Kaputt", e);
						
						throw new RuntimeException(e);
					}
				}
			});
		}
		
		@Override
		public void run() {

			// Trace without waitOnFirstConnect: attempts 1 and 2 start at once (0 > 1 and 1 > 1
			// are false), attempt 3 and later wait 15 seconds; with waitOnFirstConnect the ||
			// short-circuits, so every attempt waits.
			int trCount = 0;
			boolean success = false;
			
			do {
				
				// A fresh WebSocket per attempt, with the engine as request handler and connection
				// listener.
				WebSocket webSocket = new WebSocket(DefaultCentralServerEngine.this);
				webSocket.addWebSocketListener(DefaultCentralServerEngine.this);
				
				try {
					
					// Wartezeit, falls beim ersten Versuch gewünscht, sonst ab dem dritten Versuch
					if(waitOnFirstConnect || trCount++ > 1) {
						
						Duration d = Duration.ofSeconds(15);
						
						logger.debug(String.format("Warte %d Sekunden für einen (weiteren) Verbindungsversuch...", d.toSeconds()));
						
						Thread.sleep(d.toMillis());
					}
					
					// Started at most once and reused; a failing start lands in the generic catch
					// and the loop retries.
					if(!jettyWebSocketClient.isStarted()) {
						
						jettyWebSocketClient.start();
					}
					
					Future<Session> fut = jettyWebSocketClient.connect(webSocket, webSocketUri);
					
					// Blocks until the handshake finishes; an ExecutionException goes to the
					// generic catch and the loop tries again.
					fut.get();
					
					success = true;
					
				} catch(IOException e) {
					
					logger.warn("Verbindungsfehler während der Kontaktaufnahme mit dem Remote-Websocket");
					
				} catch(InterruptedException e) {
					
					logger.error("InterruptedException während dem Verbindungsaufbau. Abbruch der Wiederholungsversuche", e);

					// An interrupt, such as from shutdown during the sleep or the wait, ends the
					// retries.
					running = false;

				} catch(Exception e) {

					logger.error("Unbekannter Fehler während dem Verbindungsaufbau", e);
					
				} finally {
					
					// Bei Misserfolg entfernen wir uns als Listener dieses WebSockets;
					// der nächste Versuch verwendet einen neuen WebSocket
					
					if(!success) {
						
						// A failed socket stops reporting to the engine, so only a connected
						// socket can reach websocketClosed.
						webSocket.removeWebSocketListener(DefaultCentralServerEngine.this);
					}
				}
				
				// Wiederholen. Maximal eine verbundene Session
			} while(running && !success);
			
			// After success the client stays up for the live socket and is stopped later by
			// websocketClosed through connectedConnector.
			if(!success) {
				
				stopClient();
			}
		}
		
		private void stopClient() {
			
			try {
				
				jettyWebSocketClient.stop();
				httpClient.stop();
				
			} catch(Exception e) {
				
				logger.warn("Fehler beim Stoppen des Jetty-Clients", e);
			}
		}
		
		/**
		 * Clears the flag and interrupts, waking a sleep or a pending connect; a connection that
		 * has already succeeded is not undone.
		 */
		public void shutdown() {
			
			running = false;
			interrupt();
		}
	}
}
