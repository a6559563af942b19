/*
 * Starts a Jetty server on loopback whose /ws servlet hands each upgrade the same server-side
 * WebSocket, then connects a Jetty client through a second WebSocket and sends GenericRequests
 * from the client end. The server handler answers "echo" and "nothing", blocks on "hang", and
 * throws NO_SUCH_METHOD for any other method. Two latches coordinate "hang": the handler signals
 * when it is entered, then waits for a release that stop() grants, so a blocked handler cannot
 * hold up teardown.
 */
package de.lanvotix.websocket;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.eclipse.jetty.websocket.server.JettyWebSocketServlet;
import org.eclipse.jetty.websocket.server.JettyWebSocketServletFactory;
import org.eclipse.jetty.websocket.server.config.JettyWebSocketServletContainerInitializer;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import de.lanvotix.ErrorCode;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;

/** Zwei WebSocket-Enden über Loopback: Jetty-Server und Jetty-Client. */
class WebSocketTest {

	/**
	 * Counted down by the "hang" handler as it runs, so the test knows the request has reached the
	 * server before it closes the session.
	 */
	private final CountDownLatch handlerEntered = new CountDownLatch(1);
	/**
	 * Released in stop(); the handler gives up waiting after 5 seconds in any case.
	 */
	private final CountDownLatch releaseHandler = new CountDownLatch(1);
	private Server server;
	private WebSocketClient client;
	private WebSocket serverEnd;
	private WebSocket clientEnd;

	@BeforeEach
	void connect() throws Exception {
		serverEnd = new WebSocket((socket, request) -> {
			switch (request.getMethod()) {
				case "echo":
					return new GenericResponse(new JSONObject().put("echo", request.getParams().getString("text")));
				case "nothing":
					return GenericResponse.EMPTY_RESPONSE;
				case "hang":
					handlerEntered.countDown();
					try {
						releaseHandler.await(5, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
						Thread.currentThread().interrupt();
					}
					return GenericResponse.EMPTY_RESPONSE;
				default:
					// Any other method name becomes a GenericException with NO_SUCH_METHOD and the
					// name as its message; the client side expects both.
					throw new GenericException(ErrorCode.NO_SUCH_METHOD, request.getMethod());
			}
		});
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		// No port is set, so the connector picks one when the server starts, and connect() reads
		// it back through getLocalPort.
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new JettyWebSocketServlet() {

			@Override
			protected void configure(JettyWebSocketServletFactory factory) {
				// Every upgrade gets the same serverEnd object, so the test can reach its session
				// later.
				factory.setCreator((req, resp) -> serverEnd);
			}
		}), "/ws");
		// Installs Jetty's WebSocket container in the context; it must run before server.start()
		// so the servlet can find it.
		JettyWebSocketServletContainerInitializer.configure(context, null);
		server.setHandler(context);
		server.start();
		client = new WebSocketClient();
		client.start();
		// The client end rejects any request coming from the server; the tests only send from the
		// client.
		clientEnd = new WebSocket((socket, request) -> {
			throw new GenericException("Not Implemented");
		});
		// Waits at most 5 seconds for the handshake, so setup fails instead of hanging.
		client.connect(clientEnd, URI.create("ws://127.0.0.1:" + connector.getLocalPort() + "/ws")).get(5, TimeUnit.SECONDS);
	}

	@AfterEach
	void stop() throws Exception {
		// Released first, so a handler still blocked in "hang" returns before the client and
		// server stop.
		releaseHandler.countDown();
		client.stop();
		server.stop();
	}

	@Test
	void requestGetsItsResponse() throws Exception {
		GenericResponse response = clientEnd.sendGenericRequest(new GenericRequest("Test", "echo").put("text", "hallo"));
		assertEquals("hallo", response.getResponse().getString("echo"));
		// An empty answer must arrive as the very EMPTY_RESPONSE instance, not as an equal copy.
		assertSame(GenericResponse.EMPTY_RESPONSE, clientEnd.sendGenericRequest(new GenericRequest("Test", "nothing")));
	}

	@Test
	void errorResponseArrivesAsGenericException() {
		GenericException e = assertThrows(GenericException.class, () -> clientEnd.sendGenericRequest(new GenericRequest("Test", "unknown")));
		assertEquals(ErrorCode.NO_SUCH_METHOD, e.getErrorCode());
		assertEquals("unknown", e.getMessage());
	}

	@Test
	void requestWithoutParameterGetsErrorResponse() {
		// Without "text", getString fails on the server; the sender must get this back as a
		// GenericException within 5 seconds instead of waiting forever.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertThrows(GenericException.class, () -> clientEnd.sendGenericRequest(new GenericRequest("Test", "echo"))));
	}

	@Test
	void closingReleasesWaitingSender() throws Exception {
		// Runs on another thread because sendGenericRequest blocks until an answer or a failure
		// arrives.
		CompletableFuture<GenericResponse> pending = CompletableFuture.supplyAsync(() -> {
			try {
				return clientEnd.sendGenericRequest(new GenericRequest("Test", "hang"));
			} catch (GenericException | IOException e) {
				throw new CompletionException(e);
			}
		});
		assertTrue(handlerEntered.await(5, TimeUnit.SECONDS));
		// Closing the server session while the handler still waits must fail the blocked sender
		// with an IOException, which get wraps in an ExecutionException.
		serverEnd.getSession().close(StatusCode.SHUTDOWN, "weg");
		ExecutionException e = assertThrows(ExecutionException.class, () -> pending.get(5, TimeUnit.SECONDS));
		assertInstanceOf(IOException.class, e.getCause());
	}
}
