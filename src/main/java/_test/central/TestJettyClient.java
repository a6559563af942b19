/*
 * Sends one gzip-compressed JSON request to the generic receiver over HTTPS and prints the
 * response body. main must run first, because it builds the static bearer-token requester that
 * genericHelloWorld passes to the request interceptor.
 */
package _test.central;

import de.pridanex.core.central.BearerTokenOutInterceptorHttpClient;
import de.pridanex.core.utils.SSLUtils;
import de.fernausoft.commons.crypt.CrypterException;
import de.lanvotix.generic.GenericRequest;
import de.kfz3000plus.shared.license.LicenseException;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class TestJettyClient {

	/**
	 * Shared by both methods and null until main assigns it, so calling genericHelloWorld on its
	 * own builds the interceptor from null.
	 */
	private static BearerTokenRequestorImpl requester = null;

	public static void main(String[] args) throws CrypterException, LicenseException, IOException {

		TestJettyClient.requester = new BearerTokenRequestorImpl("https://apidev.central.example",
				"resources/internal/kfz3000plus.lic", null);

		TestJettyClient.genericHelloWorld();
	}

	public static void genericHelloWorld() {
		try {
			System.out.println("Abfrage");

			BearerTokenOutInterceptorHttpClient bearerTokenInterceptor = new BearerTokenOutInterceptorHttpClient(TestJettyClient.requester);

			HttpPost request = new HttpPost("https://apidev.central.example/generic-receiver");
			request.setHeader("Content-type", "application/json");

			SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(SSLUtils.getSslContext());

			// Connect and socket timeouts are each 30 * 1000 = 30000 ms. addInterceptorFirst puts
			// the token interceptor at the head of the request interceptor chain.
			CloseableHttpClient httpClient = HttpClients.custom().setSSLSocketFactory(sslsf)
					.setDefaultRequestConfig(
							RequestConfig.custom().setConnectTimeout(30 * 1000).setSocketTimeout(30 * 1000).build())
					.addInterceptorFirst(bearerTokenInterceptor).setRetryHandler(null).build();
			new DefaultHttpRequestRetryHandler(3, false);

			request.setHeader("Accept", "application/json");

			GenericRequest requestData = new GenericRequest("HelloWorld", "hello");
			requestData.put("hello1", true);
			requestData.put("hello2", "World");

			// The body is the request's toString form, and gzipCompress wraps the entity so it is
			// sent with gzip content encoding.
			HttpEntity httpEntity = EntityBuilder.create().setText(requestData.toString())
					.setContentType(ContentType.APPLICATION_JSON).gzipCompress().build();
			request.setEntity(httpEntity);

			String result = null;
			CloseableHttpResponse response = null;
			try {
				response = httpClient.execute(request);

				// The whole body is read into a String here, before the finally block closes the
				// response and its stream.
				result = EntityUtils.toString(response.getEntity());
			} finally {
				// The response is closed first, and the inner finally still closes the client if
				// that close throws. The client is built on each call, so no connection is reused
				// between calls.
				try {
					if (response != null)
						response.close();
				} finally {
					httpClient.close();
				}
			}

			System.out.println(result);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Also printed after a ClientProtocolException, ParseException or IOException, since those
		// handlers only print the stack trace.
		System.out.println("Beendet");
	}

}
