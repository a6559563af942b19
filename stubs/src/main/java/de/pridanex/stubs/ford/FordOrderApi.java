package de.pridanex.stubs.ford;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for Ford's EU e-commerce order API (pullNotification, newOrderStatusZip) and the OAuth token
 * service in front of it, on loopback. Its data: "clients" (client id → secret) and "sites" (site code →
 * "dealer" and "orders", each with its "orbitNumber"). The token service (POST /token, client-credentials
 * form, scope "<tenant>/.default") issues random tokens to known clients; pullNotification lists the orders
 * of the site not yet fetched, newOrderStatusZip answers the requested ones as a ZIP holding the JSON entry
 * "<name>_<market>" ({"orders": [...]}) and marks them fetched. Each call checks its token and the
 * dealer, site and market of the request.
 */
public class FordOrderApi implements AutoCloseable {

	private final JSONObject data;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Set<String> fetched = ConcurrentHashMap.newKeySet();
	private final HttpServer server;

	public FordOrderApi(JSONObject data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/token", e -> answer(e, this::token));
		server.createContext("/api/euoutbound/pullNotification", e -> answer(e, this::pullNotification));
		server.createContext("/api/euoutbound/newOrderStatusZip", e -> answer(e, this::orderStatusZip));
		server.start();
	}

	/** Scheme, host and port of the API, e.g. http://127.0.0.1:40123 */
	public String getUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	public String getTokenUrl() {
		return getUrl() + "/token";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	private interface Handler {

		void handle(HttpExchange exchange, byte[] body) throws IOException;
	}

	private static void answer(HttpExchange exchange, Handler handler) throws IOException {
		try (exchange) {
			if (!"POST".equals(exchange.getRequestMethod())) {
				send(exchange, 405, "application/json", new JSONObject().put("error", "method not allowed").toString().getBytes(StandardCharsets.UTF_8));
				return;
			}
			try {
				handler.handle(exchange, exchange.getRequestBody().readAllBytes());
			} catch (JSONException e) {
				send(exchange, 400, "application/json", new JSONObject().put("error", e.getMessage()).toString().getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static void sendJSON(HttpExchange exchange, int status, JSONObject json) throws IOException {
		send(exchange, status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void token(HttpExchange exchange, byte[] body) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
			String[] kv = pair.split("=", 2);
			form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String secret = data.getJSONObject("clients").optString(form.getOrDefault("client_id", ""), null);
		if (!"client_credentials".equals(form.get("grant_type")) || secret == null || !secret.equals(form.get("client_secret"))) {
			sendJSON(exchange, 401, new JSONObject().put("error", "invalid_client"));
		} else if (!form.getOrDefault("scope", "").endsWith("/.default")) {
			sendJSON(exchange, 400, new JSONObject().put("error", "invalid_scope"));
		} else {
			String token = UUID.randomUUID().toString();
			// Tokens issued here stay valid until the server stops, though the answer states a
			// lifetime of 3599 seconds; under OAuth 2.0, expires_in gives the token's lifetime,
			// after which a real token service no longer accepts it.
			tokens.add(token);
			sendJSON(exchange, 200, new JSONObject().put("access_token", token).put("token_type", "Bearer").put("expires_in", 3599));
		}
	}

	/** The site of the request when token, dealer and market fit; otherwise the error was sent. */
	private JSONObject site(HttpExchange exchange, JSONObject request, String dealerKey, String marketKey) throws IOException {
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
			sendJSON(exchange, 401, new JSONObject().put("error", "invalid token"));
			return null;
		}
		String siteCode = request.getString("siteCode");
		JSONObject site = data.getJSONObject("sites").optJSONObject(siteCode);
		if (site == null || !site.getString("dealer").equals(request.getString(dealerKey)) || !siteCode.startsWith(request.getString(marketKey))) {
			sendJSON(exchange, 404, new JSONObject().put("error", "unknown site " + siteCode + " for dealer " + request.optString(dealerKey)));
			return null;
		}
		return site;
	}

	private void pullNotification(HttpExchange exchange, byte[] body) throws IOException {
		JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
		JSONObject site = site(exchange, request, "senderId", "market");
		if (site == null) {
			return;
		}
		JSONArray context = new JSONArray();
		for (Object o : site.getJSONArray("orders")) {
			String orbitNumber = ((JSONObject) o).getString("orbitNumber");
			if (!fetched.contains(orbitNumber)) {
				context.put(new JSONObject().put("orbitNumber", orbitNumber).put("eventType", "VIUPD"));
			}
		}
		sendJSON(exchange, 200, new JSONObject().put("resource", request.getString("resource")).put("context", context));
	}

	private void orderStatusZip(HttpExchange exchange, byte[] body) throws IOException {
		JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
		JSONObject site = site(exchange, request, "dealerId", "country");
		if (site == null) {
			return;
		}
		JSONArray orders = new JSONArray();
		for (Object c : request.getJSONArray("context")) {
			String orbitNumber = ((JSONObject) c).getString("orbitNumber");
			for (Object o : site.getJSONArray("orders")) {
				if (((JSONObject) o).getString("orbitNumber").equals(orbitNumber)) {
					orders.put(o);
					fetched.add(orbitNumber);
				}
			}
		}
		String name = "OrderStatus_" + request.getString("messageId").substring(0, 8);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			out.putNextEntry(new ZipEntry(name + "_" + request.getString("country")));
			out.write(new JSONObject().put("siteCode", request.getString("siteCode")).put("orders", orders).toString().getBytes(StandardCharsets.UTF_8));
			out.closeEntry();
		}
		exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + name + ".zip\"");
		send(exchange, 200, "application/zip", zip.toByteArray());
	}
}
