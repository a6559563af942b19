package _test.central.websocket.client;

import _test.central.BearerTokenRequestorImpl;

import de.pridanex.core.central.BearerToken;
import de.pridanex.core.central.BearerTokenException;
import de.pridanex.core.central.BearerTokenRequestor;
import de.pridanex.core.utils.SSLUtils;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.lanvotix.websocket.WebSocketMessageFactory;
import de.kfz3000plus.shared.license.LicenseException;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.concurrent.Future;

import org.apache.log4j.Logger;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.Authentication;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.dynamic.HttpClientTransportDynamic;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.io.ClientConnector;
import org.eclipse.jetty.util.Attributes;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.client.WebSocketClient;

/**
 * Same flow as CentralServerWebSocketClient, but it uses EventEndpoint directly and configures
 * only a truststore.
 */
public class StandAloneCentralServerWebSocketClient
{
	/**
	 * Logger
	 */
	private static Logger logger = Logger.getLogger(StandAloneCentralServerWebSocketClient.class);

	/**
	 * Token source for the authenticator. It is created in the constructor.
	 */
	private BearerTokenRequestor requester = null;

	/**
	 * Aufruf des Clients
	 *
	 * @param args
	 *            Startaufrufe
	 * @throws IOException 
	 */
	public static void main(String[] args) throws LicenseException, IOException
	{
		// This only warns about the log4j setting. The client runs regardless.
		String log4jLocation = System.getProperty("log4j.configuration");
		if (log4jLocation == null)
		{
			System.err.println(
					"Es sollte das folgende VM-Argument angegeben werden: -Dlog4j.configuration=file:${resource_loc:/server/src/main/resources/log4j_tests.properties}");
		} else
		{
			try
			{
				// Non-file or malformed URIs end in the catch block.
				URI uri = new URI(log4jLocation);
				File f = new File(uri);
				if (!f.exists())
					System.err.println("Die log4j Konfiguration wurde nicht gefunden!");
			} catch (Exception e)
			{
				System.err.println("Die angegebene URI für die log4j Konfiguration ist irgendwie nicht korrekt");
				e.printStackTrace();
			}
		}
		StandAloneCentralServerWebSocketClient client = new StandAloneCentralServerWebSocketClient();

		// Adresse des WebSocket-Endpunkts
		URI uri = URI.create("wss://apidev.central.example/websocket");

		// Verbindungsaufbau wird getriggert
		try
		{
			// Any Throwable from the connection is only printed.
			client.run(uri);
		} catch (Throwable t)
		{
			t.printStackTrace(System.err);
		}
	}

	/**
	 * Konstruktor
	 * 
	 * @throws IOException
	 * @throws LicenseException
	 */
	public StandAloneCentralServerWebSocketClient() throws LicenseException, IOException
	{
		this.requester = new BearerTokenRequestorImpl("https://apidev.central.example",
				"resources/internal/kfz3000plus.lic", null);
	}

	public void run(URI uri) throws Exception
	{
		SslContextFactory.Client sslContextFactory = new SslContextFactory.Client();
		// Only the truststore is set, so server certificates are checked against it. No client key
		// material is configured here.
		sslContextFactory.setTrustStore(SSLUtils.GetTruststore());

		ClientConnector connector = new ClientConnector();
		connector.setSslContextFactory(sslContextFactory);

		// The WebSocketClient is built on this HttpClient, so the authenticator also covers the
		// upgrade request.
		HttpClient httpClient = new HttpClient(new HttpClientTransportDynamic(connector));

		// Wir setzen nun einen HTTP-Authenticator um, der den Anmeldeprozess an
		// sich übernimmt.
		// Konkret passiert hier erstmal nur, dass error-codes 401 und 407
		// abgefangen werden.
		// Nun kann entweder direkt gehandelt und eine Result zurückgegeben
		// werden
		// (dort wird dann der Request nochmal ausgeführt und es kommt entweder
		// die Ressource oder erneut ein Fehler)...
		httpClient.getAuthenticationStore().addAuthentication(new Authentication()
		{
			public boolean matches(String type, URI uri2, String realm)
			{
				// Only Bearer challenges count, and the host is matched by substring.
				if ("Bearer".equals(type) && uri2.getHost().contains("central.example"))
				{
					return true;
				}
				return false;
			}

			// Bei den Methoden "matches" und "authenticate" handelt es sich um
			// automatische Aufrufe
			// aus dem Jetty. Der erste schaut, ob er etwas tun muss und der
			// Zweite führt das
			// Quasi ein Reconnect aus für den Fall, dass er beim ersten Senden
			// den Fehler bekommen hat.
			public Result authenticate(Request request, ContentResponse response, HeaderInfo headerInfo,
					Attributes context)
			{
				try
				{
					// A new token is requested on every challenge.
					BearerToken token = StandAloneCentralServerWebSocketClient.this.requester.requestBearerToken();

					logger.info("[authenticate] Token erhalten");

					return new Authentication.Result()
					{
						// This ties the result to the target URI passed to run().
						public URI getURI()
						{
							// Es handelt sich hier tatsächlich um die direkt
							// aufgerufene Uri
							return uri;
						}

						public void apply(Request request)
						{

							// Nur hinzufügen, falls nicht schon im Header vorhanden ist
							if (!request.getHeaders().contains(HttpHeader.AUTHORIZATION))
							{
								logger.info(String.format("[authenticate] Rinn mit dem Token"));
								request.headers(headers -> {
									headers.add(HttpHeader.AUTHORIZATION, "Bearer " + token.getToken());
								});
							}
						}
					};
				} catch (BearerTokenException e)
				{
					logger.error("Kaputt", e);
					// authenticate cannot throw checked exceptions, so the failure is wrapped as
					// unchecked.
					throw new RuntimeException(e);
				}
			}
		});

		WebSocketClient client = new WebSocketClient(httpClient);
		try
		{
			client.start();
			// EventEndpoint uses the factory to turn incoming text into request or response
			// messages.
			WebSocketMessageFactory factory = new WebSocketMessageFactory();
			EventEndpoint endpoint = new EventEndpoint(factory);

			Future<Session> fut = client.connect(endpoint, uri);
			// This blocks until the upgrade, including any authentication retry, has finished.
			Session session = fut.get();

			// Den ersten Request hämmern wir raus, um zu checken, ob man
			// überhaupt eine Fehlerantwort zurückbekommt
			GenericRequest requestData = new GenericRequest("HelloWorld", "hello");
			requestData.put("hello1", true);
			requestData.put("hello2", "World");

			// This blocks until the response with the matching tracking id arrives. An exception
			// response is thrown here.
			GenericResponse response = endpoint.sendGenericRequest(requestData);
			logger.info(String.format("Antwort erhalten: %s", response.toJSON().toString(2)));

			Thread.sleep(1000);

			// Wir warten, bis wir geschlossen sind.
			endpoint.close("Mach zu das ding!");
			// This returns only after onWebSocketClose has run.
			endpoint.awaitClosure();
		} finally
		{
			// Runs even when connect or the request fails.
			client.stop();
		}
	}
}
