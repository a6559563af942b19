/*
 * Client WebSocket endpoint that pairs responses with requests by tracking id. sendGenericRequest
 * registers a waiter, sends the request and blocks, and onWebSocketText parses text with the
 * factory and hands each response to its waiter. close marks a local close, so the resulting
 * ClosedChannelException and 1006 status are treated as a normal close. onWebSocketClose then
 * wakes any leftover waiters and releases awaitClosure.
 */
package _test.central.websocket.client;

import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;
import de.lanvotix.generic.GenericResponse;
import de.lanvotix.websocket.ParseException;
import de.lanvotix.websocket.WebSocketGenericRequest;
import de.lanvotix.websocket.WebSocketGenericResponse;
import de.lanvotix.websocket.WebSocketMessage;
import de.lanvotix.websocket.WebSocketMessageFactory;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.api.WebSocketAdapter;

public class EventEndpoint extends WebSocketAdapter
{
	private Logger logger = Logger.getLogger(EventEndpoint.class);

	/**
	 * The count is one, so the first onWebSocketClose releases every awaitClosure caller, and
	 * later calls return at once.
	 */
	private final CountDownLatch closureLatch = new CountDownLatch(1);

	private WebSocketMessageFactory factory;

	private boolean closing = false;
	private boolean awaitedExceptionReceived = false;

	/**
	 * Waiters keyed by the tracking id of the request they sent. An entry leaves when its response
	 * arrives, or all entries leave together on close.
	 */
	private Map<UUID, AwaitResponseObject> awaitingResponse = new HashMap<>();

	public EventEndpoint(WebSocketMessageFactory factory)
	{
		this.factory = factory;
	}

	@Override
	public void onWebSocketConnect(Session sess)
	{
		super.onWebSocketConnect(sess);

		logger.debug("Endpoint connected: " + sess);
	}

	@Override
	public void onWebSocketText(String s)
	{
		logger.debug("Received TEXT message: " + s);

		try
		{
			WebSocketMessage message = this.factory.buildMessage(s);
			if(message instanceof WebSocketGenericRequest)
			{
				// Eingehende Requests werden hier nicht bearbeitet
			}
			else if(message instanceof WebSocketGenericResponse)
			{
				// The entry is removed rather than read, so a second response with the same
				// tracking id finds no waiter and is only logged.
				AwaitResponseObject waiting = awaitingResponse.remove(message.getTrackingId()); 
				if(waiting != null)
					waiting.pushResponse(message);
				else
				{
					logger.error(String.format("Zum Response %s gibt es niemanden der auf eine Antwort wartet", message.getTrackingId().toString()));
				}
			}
		}
		catch (ParseException e)
		{
			logger.error("Formatfehler der eingegangenen Nachricht", e);
		}
	}

	@Override
	public void onWebSocketClose(int statusCode, String reason)
	{
		// Beim eigenen Schließen kommt durch die erwartete ClosedChannelException ein 1006 zurück.
		// Wurde diese Exception in onWebSocketError empfangen, wird der Code auf 1000 gesetzt.
		if(statusCode == 1006 && closing && awaitedExceptionReceived)
		{
			if(logger.isTraceEnabled())
				logger.trace(String.format("Die erwartete ClosedChannelException sowie der daraus resultierende statusCode %d wurde empfangen. Ignoriere diesen Zusammenhang und setze den statusCode auf %d", 1006, 1000));

			// Example: after close, a ClosedChannelException sets the flag, then status 1006
			// arrives and is passed on as 1000 with no reason. A 1006 without a local close stays
			// 1006.
			statusCode = StatusCode.NORMAL;
			reason = null;
		}

		super.onWebSocketClose(statusCode, reason);

		logger.debug(String.format("Socket Closed. StatusCode: %d, Reason: %s ", statusCode, reason));
		// Waiters without a response are woken so they do not block after the close.
		for(AwaitResponseObject waiting : awaitingResponse.values())
		{
			// The notify runs under the waiter's monitor, so it cannot happen before
			// sendGenericRequest has entered wait(). The woken sender finds no response and throws
			// the closed-connection IOException.
			synchronized(waiting)
			{
				waiting.notifyAll();
			}
		}
		awaitingResponse.clear();
		closureLatch.countDown();
	}

	@Override
	public void onWebSocketError(Throwable cause)
	{
		if(closing && cause instanceof ClosedChannelException)
		{
			awaitedExceptionReceived = true;
			if(logger.isTraceEnabled())
				logger.trace("Erwartete ClosedChannelException", cause);
		}
		else
		{
			super.onWebSocketError(cause);
			logger.error("Fehler im Socket?", cause);
		}
	}

	public void close(String message)
	{
		// Repeated calls return early, so the session close is sent only once.
		if(closing)
			return;

		closing = true;
		getSession().close(StatusCode.NORMAL, message);
	}

	public void awaitClosure() throws InterruptedException
	{
		logger.debug("Awaiting closure from remote");
		closureLatch.await();

		logger.debug("Geschlossen");
	}

	public GenericResponse sendGenericRequest(GenericRequest request) throws GenericException, IOException
	{
		WebSocketMessage message = new WebSocketGenericRequest(request);
		AwaitResponseObject waiting = new AwaitResponseObject(message);
		// The monitor is held from registration through sending until wait() releases it, so the
		// close path's notifyAll cannot be missed. Registering before sending means a quick
		// response still finds its waiter.
		synchronized(waiting)
		{
			awaitingResponse.put(message.getTrackingId(), waiting);
	
			transmitMessage(message);
	
			try 
			{
				waiting.wait();
			} catch (InterruptedException e)
			{
				// An interrupt while waiting surfaces as an IOException whose cause is the
				// InterruptedException.
				throw new IOException(e);
			}
			
			// Jetzt haben wir eine Antwort
			WebSocketGenericResponse response1 = (WebSocketGenericResponse)waiting.getResponse();
			if(response1 == null)
				throw new IOException("Verbindung wurde ohne Antwort geschlossen");
			if(response1.isResponse())
				return response1.getResponse();
	
			// Wenn wir hier sind, war es eine Exceptionresponse
			throw response1.getException();
		}
	}

	public void transmitMessage(WebSocketMessage message) throws IOException
	{
		getSession().getRemote().sendString(message.toStringData());
	}
}
