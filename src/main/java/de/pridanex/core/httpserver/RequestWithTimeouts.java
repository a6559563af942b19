/*
 * Wraps a fluent-hc Request so that every request built through Put carries fixed connect and
 * socket timeouts. Callers chain body and headers on the same wrapped request, and execute sends
 * it through a newly built client.
 */
package de.pridanex.core.httpserver;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.client.fluent.Executor;
import org.apache.http.client.fluent.Request;
import org.apache.http.client.fluent.Response;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.HttpClients;

import de.pridanex.core.utils.SSLUtils;

/**
 * An outgoing HTTP request (fluent-hc) with connect and socket timeouts whose TLS trusts the
 * server's truststore (SSLUtils).
 */
public class RequestWithTimeouts {

	/**
	 * 30 000 ms to establish the connection.
	 */
	private static final int CONNECT_TIMEOUT = 30 * 1000;
	/**
	 * 300 000 ms, i.e. five minutes, allowed without data while reading the response.
	 */
	private static final int SOCKET_TIMEOUT = 5 * 60 * 1000;

	private final Request request;

	private RequestWithTimeouts(Request request) {
		
		// The timeouts are set once here, before any body or header is added.
		this.request = request.connectTimeout(CONNECT_TIMEOUT).socketTimeout(SOCKET_TIMEOUT);
	}

	public static RequestWithTimeouts Put(String url) {
		
		return new RequestWithTimeouts(Request.Put(url));
	}

	public RequestWithTimeouts body(HttpEntity entity) {
		
		request.body(entity);
		
		return this;
	}

	public RequestWithTimeouts addHeader(String name, String value) {
		
		request.addHeader(name, value);
		
		return this;
	}

	public Response execute() throws IOException {
		
		// Each call builds a new client with the SSLUtils context and no connection reuse, so
		// connections are not kept for later requests.
		return Executor.newInstance(HttpClients.custom().setSSLContext(SSLUtils.getSslContext()).setConnectionReuseStrategy(NoConnectionReuseStrategy.INSTANCE).build()).execute(request);
	}
}
