package de.lanvotix.websocket;

/**
 * Eine WebSocket-Nachricht hat nicht das erwartete Format.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseException(String message, Throwable cause) {

		super(message, cause);
	}
}
