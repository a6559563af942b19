package de.pridanex.core.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import de.pridanex.api.http.HTTPServerException;
import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;
import de.pridanex.core.statics.Environment;

class HttpServerEngineTest {

	@Test
	void addedServletAnswersOnTheEnginePortAndIsGoneAfterRemove() throws Exception {
		
		ServerContext context = TestRepository.start(Map.of());
		
		try {
			
			HttpServerEngine engine = context.getHttpServerEngine();
			// The port is taken as the whole HTTP_SERVER_ENGINE_PORTS value, so the test expects a
			// single port there.
			URI uri = URI.create("http://127.0.0.1:" + context.getServerProperties().getProperty(Environment.HTTP_SERVER_ENGINE_PORTS) + "/test/ping");
			HttpServlet servlet = new HttpServlet() {
				
				@Override
				protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
					
					resp.getWriter().print("pong " + req.getPathInfo());
				}
			};
			
			// A mapping without a leading slash is rejected with HTTPServerException before
			// anything is registered.
			assertThrows(HTTPServerException.class, () -> engine.addServlet(new HttpServlet() { }, "ohne-schraegstrich"));
			engine.addServlet(servlet, "/test/*");
			HttpResponse<String> response = get(uri);
			assertEquals(200, response.statusCode());
			assertEquals("pong /ping", response.body());
			
			engine.removeServlet(servlet);
			// After removeServlet the same URI gives 404, so the mapping is really gone and does
			// not just fail.
			assertEquals(404, get(uri).statusCode());
			
		} finally {
			
			context.shutdown();
		}
	}

	/**
	 * Sends a blocking GET and reads the body as a string. Each call uses a new client.
	 */
	private static HttpResponse<String> get(URI uri) throws Exception {
		
		return HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
	}
}
