package _test.central.websocket.client;

import de.lanvotix.websocket.WebSocketMessage;

/**
 * Holds the response to a sent request; the sender waits on this object's monitor.
 */
public class AwaitResponseObject {

	private WebSocketMessage response;

	public AwaitResponseObject(WebSocketMessage request) {
	}

	public synchronized void pushResponse(WebSocketMessage response) {
		
		this.response = response;
		notifyAll();
	}

	public synchronized WebSocketMessage getResponse() {
		
		return response;
	}
}
