/*
 * Exercises an appointment REST API for one dealer site. main runs an availability query, and
 * separate routines create an appointment from a JSON resource or delete one by its identifier.
 * Each call first gets a bearer token from requestAccessToken, which fetches it once with an
 * OAuth2 client-credentials request and caches it in a static field for all later calls. Every
 * routine builds its own HTTP client with a custom SSL context and 30-second timeouts, sends one
 * request carrying the token and a fresh random trackingId header, reads the body as UTF-8 and
 * closes the client in a finally block.
 */
package _test.service.manufacturer.ford.osb;

import de.pridanex.core.utils.SSLUtils;
import de.fernausoft.commons.Utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class RequestOSBAppointments
{
    /**
     * Dealer site code placed in the path of every appointment URL, between /dealers/ and
     * /appointments.
     */
    private static String siteCode = "DEU2H583";
    
    /**
     * Cached access token: null until requestAccessToken succeeds once, then returned to every
     * later caller for the life of the JVM.
     */
    private static String currentToken;
    /**
     * Base URL; each routine appends the country segment /DEU and the dealer path to it.
     */
    private static String ServletUrl = "https://stage-api.vendor.example/services/439/osb/spapi/v1";
    
    /**
     * The logging manager property has to be set before any other work, because java.util.logging
     * reads it only once, when its LogManager is first initialised, and ignores later settings.
     */
    public static void main(String[] args)
    {   System.setProperty("java.util.logging.manager", "org.apache.logging.log4j.jul.LogManager");
        try
        {
            // Only the availability query runs; IOExceptions, including wrapped URI errors, are
            // printed rather than rethrown.
            testGetAvailability(); 
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Queries the appointments endpoint with a GET for a fixed window, 08:00 to 18:00 UTC on one
     * day, and prints either the body or the error code and body; HTTP errors are neither returned
     * nor thrown.
     */
    private static void testGetAvailability() throws IOException 
    {
        try
        {
            // The token is fetched before the client is built, so a failed token request leaves no
            // client that would need closing.
            String token = requestAccessToken();
            UUID trackingId = UUID.randomUUID();
             
            // SSLUtils supplies the SSL context; the 30000 values are milliseconds, so connecting
            // and each socket read may each wait up to 30 seconds.
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(SSLUtils.getSslContext());
            CloseableHttpClient httpClient = HttpClients.custom()
                                                        .setSSLSocketFactory(sslsf)
                                                        .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(30000).setSocketTimeout(30000).build())
                                                        .setRetryHandler(null)
                                                        .build();                               
            
            String url = ServletUrl+"/DEU/dealers/" + siteCode + "/appointments";
            
            // URIBuilder percent-encodes the query values, so the colons in the timestamps go out
            // encoded, e.g. startDateTime=2023-07-19T08%3A00%3A00Z.
            URIBuilder uriBuilder = new URIBuilder(url);
            
            uriBuilder.addParameter("startDateTime", "2023-07-19T08:00:00Z");
            uriBuilder.addParameter("endDateTime", "2023-07-19T18:00:00Z");
            uriBuilder.addParameter("appointmentType", "Primaryservice");
            
            // Authorization carries the token as 'Bearer <token>'; trackingId is a new random UUID
            // per call, so each request can be told apart.
            HttpUriRequest dmsRequest = RequestBuilder.get(uriBuilder.build())
                                                       .addHeader("Authorization", String.format("Bearer %s", token))
                                                       .addHeader("trackingId", trackingId.toString())
                                                       .build();
                       
            try
            {
            // Executing with a response handler lets the client consume the entity and release the
            // connection after the lambda returns, even when the lambda throws.
            httpClient.execute(dmsRequest, response -> 
            {
                String content = null;
                HttpEntity responseEntity = response.getEntity();              
                if(responseEntity != null)
                {
                    try (InputStream inputStream = responseEntity.getContent())
                    {
                        // The whole body is buffered in memory and decoded as UTF-8, whatever
                        // charset the response declares.
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        Utils.copyStream(inputStream, out);
                        content = new String(out.toByteArray(), Charset.forName("UTF-8"));
                    }
                    // An empty body is normalised to null, so a reply without a body prints as
                    // 'null'.
                    if("".equals(content)) content = null; 
                }
                // Any status of 300 or above, redirects included, is reported on stderr; below 300
                // the body goes to stdout.
                if(response.getStatusLine().getStatusCode()>=300)
                {
                    System.err.println("HTTP-Fehlercode: " + response.getStatusLine().getStatusCode());
                    System.err.println("Fehlerinhalt: " + content);
                } 
                else
                {
                    System.out.println("Response: ");
                    System.out.println(content);
                }
             
                // The handler's result is not used here, so it returns null.
                return null;
            } );
            }
            finally
            {
                // Each routine owns its client, so closing it here releases that client's
                // connections whether or not execute threw.
                httpClient.close();
            }
        } 
        catch (URISyntaxException e)
        {
            // Wraps the URI error so that callers handle a single IOException type.
            throw new IOException(e);
        }
    }
    
    
    
    /**
     * Posts the JSON read from a classpath resource as a new appointment and returns the
     * appointmentIdentifier field of the reply.
     */
    private static String testCreateAppointment() throws IOException
    {
        // The resource path is resolved from the classpath root and the file is read as UTF-8.
        String requestContent = Utils.getResourceStringContent("/internal/service/manufacturer/ford/osb/createAppointmentExample1.json", "UTF-8");

        String token = requestAccessToken();
        UUID trackingId = UUID.randomUUID();
         
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(SSLUtils.getSslContext());
        CloseableHttpClient httpClient = HttpClients.custom()
                .setSSLSocketFactory(sslsf)
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(30000).setSocketTimeout(30000).build())
                .setRetryHandler(null)
                .build();                               

        String url = ServletUrl+"/DEU/dealers/" + siteCode + "/appointments";
        
        // The body is sent as UTF-8, the same charset used when reading the resource.
        HttpUriRequest dmsRequest = RequestBuilder.post(url)
                .addHeader("Authorization", String.format("Bearer %s", token))
                .addHeader("trackingId", trackingId.toString())
                .addHeader("Content-type", "application/json")
                .setEntity(new StringEntity(requestContent, Charset.forName("UTF-8")))
                .build();

        try
        {
        return httpClient.execute(dmsRequest, response -> 
        {
            String content = null;
            HttpEntity responseEntity = response.getEntity();              
            if(responseEntity != null)
            {
                try (InputStream inputStream = responseEntity.getContent())
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    Utils.copyStream(inputStream, out);
                    content = new String(out.toByteArray(), Charset.forName("UTF-8"));
                }
                if("".equals(content)) content = null;
            }
            // Unlike the query and delete routines, a status of 300 or above raises an IOException
            // whose message is the response body, which may be null.
            if(response.getStatusLine().getStatusCode()>=300)
            { 
                System.err.println("HTTP-Fehlercode: " + response.getStatusLine().getStatusCode());
                System.err.println("Fehlerinhalt: " + content);
                throw new IOException(content);
            }
            else
            {
                System.out.println("Response: ");
                System.out.println(content);
                // A success reply must be a JSON object; getString throws JSONException when
                // appointmentIdentifier is absent.
                JSONObject responseJson = new JSONObject(content);
                return responseJson.getString("appointmentIdentifier");
            }
        } ) ;
        }
        finally
        {
            httpClient.close();
        }
        
    }
    
    /**
     * Deletes one appointment: uuid becomes the last path segment, so uuid abc gives
     * .../appointments/abc.
     */
    private static void testCancelAppointment(String uuid) throws IOException
    {
        String token = requestAccessToken();
        UUID trackingId = UUID.randomUUID();
         
        SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(SSLUtils.getSslContext());
        CloseableHttpClient httpClient = HttpClients.custom()
                .setSSLSocketFactory(sslsf)
                .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(30000).setSocketTimeout(30000).build())
                .setRetryHandler(null)
                .build();                               

        String url = ServletUrl+"/DEU/dealers/" + siteCode + "/appointments/" + uuid;
        
        HttpUriRequest dmsRequest = RequestBuilder.delete(url)
                .addHeader("Authorization", String.format("Bearer %s", token))
                .addHeader("trackingId", trackingId.toString())
                .build();

        try
        {
        httpClient.execute(dmsRequest, response -> 
        {
            String content = null;
            HttpEntity responseEntity = response.getEntity();              
            if(responseEntity != null)
            {
                try (InputStream inputStream = responseEntity.getContent())
                {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    Utils.copyStream(inputStream, out);
                    content = new String(out.toByteArray(), Charset.forName("UTF-8"));
                }
                if("".equals(content)) content = null;
            }
            // HTTP errors are printed and not thrown, so the method returns normally either way.
            if(response.getStatusLine().getStatusCode()>=300)
            {
                System.err.println("HTTP-Fehlercode: " + response.getStatusLine().getStatusCode());
                System.err.println("Fehlerinhalt: " + content);
            } 
            else
            {
                System.out.println("Response: ");
                System.out.println(content);
            }
         
            return null;
        } ) ;
        }
        finally
        {
            httpClient.close();
        }
    }
    
    /**
     * Returns the cached token; on the first call it obtains one with a form-encoded
     * client-credentials POST and stores the access_token field of the reply.
     */
    private static String requestAccessToken() throws IOException
    {
        // Der Token wird nur einmal angefordert und danach wiederverwendet
        if(currentToken == null)
        {
            SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(SSLUtils.getSslContext());
            CloseableHttpClient httpClient = HttpClients.custom()
                                                        .setSSLSocketFactory(sslsf)
                                                        .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(30000).setSocketTimeout(30000).build())
                                                        .setRetryHandler(null)
                                                        .build();                               
            
            String url = "https://login.microsoftonline.com/<TENANT_ID>/oauth2/v2.0/token";
            
            List<NameValuePair> urlParameters = new ArrayList<>();         

            urlParameters.add(new BasicNameValuePair("client_id", "<CLIENT_ID>"));
            urlParameters.add(new BasicNameValuePair("client_secret", "<CLIENT_SECRET>"));
            // The client_credentials grant asks for a token for the application itself, with no
            // user involved; scope names the target resource with the .default suffix.
            urlParameters.add(new BasicNameValuePair("grant_type", "client_credentials"));
            urlParameters.add(new BasicNameValuePair("scope", "<SCOPE_ID>/.default"));

            
            
            // UrlEncodedFormEntity encodes the four pairs as a single key=value&key=value body.
            HttpUriRequest dmsRequest = RequestBuilder.post(url)
                    .addHeader("Content-type", "application/x-www-form-urlencoded")
                    .setEntity(new UrlEncodedFormEntity(urlParameters))
                    .build();

            String authResponse;
            try
            {
            authResponse = httpClient.execute(dmsRequest, response -> 
            {
                String content = null;
                HttpEntity responseEntity = response.getEntity();               
                if(responseEntity != null)
                {
                    try (InputStream inputStream = responseEntity.getContent())
                    {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        Utils.copyStream(inputStream, out);
                        content = new String(out.toByteArray(), Charset.forName("UTF-8"));
                    }
                    if("".equals(content)) content = null; 
                }
                // On an error status the handler prints the status line and body and returns null
                // instead of throwing.
                if(response.getStatusLine().getStatusCode()>=300)
                {
                    System.err.println(response.getStatusLine());
                    System.err.println(content);
                    return null;
                } 
                else
                {
                    return content;
                }
             
            } ) ;
            
            }
            finally
            {
                httpClient.close();
            }
            // currentToken is assigned only after parsing succeeds, so if parsing or the field
            // lookup throws, the cache stays null and the next call requests a token again.
            JSONObject auth = new JSONObject(authResponse);
            currentToken = auth.getString("access_token");
        }
        
        return currentToken;
    }

}
