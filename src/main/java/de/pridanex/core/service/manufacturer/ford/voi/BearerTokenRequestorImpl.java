package de.pridanex.core.service.manufacturer.ford.voi;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.fluent.Form;
import org.apache.http.client.fluent.Request;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import de.pridanex.core.ServerContext;

/**
 * Client-credentials flow of the OAuth token service: posts client id, secret and scope, keeps the
 * access_token of the answer. The scope is "<tenant>/.default"; the token service is the server
 * property ford.voi.token.url (default Microsoft's token endpoint of that tenant).
 */
public class BearerTokenRequestorImpl implements BearerTokenRequestor {

	public static final String TOKEN_URL = "ford.voi.token.url";

	private final String scope;
	private final String clientId;
	private final String clientSecret;

	public BearerTokenRequestorImpl(String scope, String clientId, String clientSecret) {
		this.scope = scope;
		this.clientId = clientId;
		this.clientSecret = clientSecret;
	}

	@Override
	public BearerToken requestBearerToken() throws BearerTokenException {
		String url = ServerContext.getSingleInstance().getServerProperties().getProperty(TOKEN_URL,
				"https://login.microsoftonline.com/" + scope.substring(0, scope.indexOf('/') + 1) + "oauth2/v2.0/token");
		return requestBearerToken(url, clientId, clientSecret, scope);
	}

	/**
	 * One token from the token service at the URL.
	 */
	public static BearerToken requestBearerToken(String url, String clientId, String clientSecret, String scope) throws BearerTokenException {
		try {
			List<org.apache.http.NameValuePair> form = Form.form()
					.add("client_id", clientId)
					.add("client_secret", clientSecret)
					.add("grant_type", "client_credentials")
					.add("scope", scope)
					.build();
			HttpResponse response = Request.Post(url).connectTimeout(30000).socketTimeout(30000).bodyForm(form).execute().returnResponse();
			String content = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity());
			if (response.getStatusLine().getStatusCode() >= 300) {
				throw new BearerTokenException("Der Token-Dienst antwortete mit " + response.getStatusLine() + ": " + content);
			}
			return new BearerToken(new JSONObject(content).getString("access_token"));
		} catch (IOException | JSONException e) {
			throw new BearerTokenException("Kein Bearer-Token vom Token-Dienst " + url, e);
		}
	}
}
