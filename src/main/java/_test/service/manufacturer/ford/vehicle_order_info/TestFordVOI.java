/*
 * Drives a two-step order-status exchange against QA endpoints. main checks that a log4j
 * configuration file was given. genericHelloWorld then gets a bearer token through the shared
 * requester, posts a pull-notification request, and posts an order-status request whose reply is a
 * ZIP saved to the working directory. Both POSTs carry the same token, and their JSON bodies are
 * built from one set of site, sender and market values. A non-200 status stops the sequence with
 * an IOException carrying the response body, which is caught and printed. downloadTest repeats the
 * download-and-save steps for a plain GET and prints each Content-Disposition element and
 * parameter.
 */
package _test.service.manufacturer.ford.vehicle_order_info;

import de.pridanex.core.utils.Utils;
import de.fernausoft.commons.DateUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.time.LocalDateTime;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.fluent.Request;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestFordVOI
{
    /**
     * Receives error bodies at error level and the pull-notification reply at debug level.
     */
    private static Logger logger = Logger.getLogger(TestFordVOI.class);
    
    /**
     * Credentials and scope handed to requestBearerToken in genericHelloWorld.
     */
    private static final String QA_CLIENT_ID = "<QA_CLIENT_ID>";
    private static final String QA_SECRET = "<QA_SECRET>";
    private static final String QA_SCOPE ="<QA_SCOPE_ID>/.default";

    /**
     * First call made by genericHelloWorld; a 200 reply is parsed as a JSON object.
     */
    private static final String QA_PULL_NOTIFICATION_API_ENDPOINT = "https://api.qa01e.gcp.ford.com/api/euoutbound/pullNotification"; 
    /**
     * Second call; on status 200 its body is written to disk as the downloaded file.
     */
    private static final String QA_VEHICLE_ORDER_INFO_API_ENDPOINT = "https://api.qa01e.gcp.ford.com/api/euoutbound/newOrderStatusZip"; 
    private static final String QA_VEHICLE_ORDER_INFO_MARKET_ENDPOINT = "https://api.qa01e.gcp.ford.com/api/euoutbound/newOrderMarketDownloadZip"; 
    
    /**
     * Shared token requester used by genericHelloWorld.
     */
    private static BearerTokenRequestorImpl requester = new BearerTokenRequestorImpl();
    
    public static void main(String[] args)
    {
        // These checks only warn: whether the property is missing, the file is absent or the URI
        // is malformed, execution continues into genericHelloWorld.
        String log4jLocation = System.getProperty("log4j.configuration");
        if(log4jLocation == null)
        {
            System.err.println("Es sollte das folgende VM-Argument angegeben werden: -Dlog4j.configuration=file:${resource_loc:/server/src/main/resources/log4j_tests.properties}");
        }
        else
        {
            try
            {
                // The property must be an absolute file URI such as
                // file:/opt/conf/log4j.properties; new File(URI) rejects other forms with
                // IllegalArgumentException, which the catch below also handles.
                URI uri = new URI(log4jLocation);
                File f = new File(uri);
                if(!f.exists())
                {
                    System.err.println("Die log4j Konfiguration wurde nicht gefunden!");
                }
            } 
            catch (Exception e)
            {
                System.err.println("Die angegebene URI für die log4j Konfiguration ist irgendwie nicht korrekt");
                e.printStackTrace();
            }
        }
        genericHelloWorld();
    }
    
    /**
     * Runs the pull notification and then the order-status download in sequence; a failure at any
     * step prints the exception and skips the remaining steps, and 'Beendet' is printed either
     * way.
     */
    public static void genericHelloWorld()
    {
        
        try
        {
            // These values fill the first request; senderId is sent again as dealerId and market
            // as country in the second request.
            String siteCode = "DEU1N730";
            String resource = "urn:Ford/EU/Ecommerce/OrderStatus/V1";
            String senderId = "1N730";
            String senderType = "DLR";
            String market = "DEU";
            
            BearerToken token = requester.requestBearerToken(
                    QA_CLIENT_ID, 
                    QA_SECRET, 
                    QA_SCOPE);
            
            Request httpRequest = Request.Post(QA_PULL_NOTIFICATION_API_ENDPOINT)
                    .body(new StringEntity(
                            new JSONObject()
                            .put("siteCode", siteCode)
                            .put("resource", resource)
                            .put("senderId", senderId)
                            .put("senderType", senderType)
                            .put("market", market)
                            .toString()
                            ))
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", "Bearer " + token.getToken());
            
            // execute() sends the request and returnResponse() hands back the whole response, so
            // the status and headers can be inspected before the body is read.
            HttpResponse response = httpRequest.execute().returnResponse();
            
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode!= HttpStatus.SC_OK)
            {
                InputStream inputStream = response.getEntity().getContent();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Utils.copyStream(inputStream, out);
                // No charset is passed, so the error body is decoded with the platform default
                // charset.
                String errorResponse = new String(out.toByteArray());
                logger.error(errorResponse);
                throw new IOException(errorResponse);
            }
            // BasicResponseHandler returns the body as a string; the status has already been
            // checked as 200, so its own check for codes of 300 and above cannot fire here.
            ResponseHandler<String> handler = new BasicResponseHandler();
            String detailedResponse = handler.handleResponse(response);
            logger.debug(detailedResponse);
            JSONObject responseObject = new JSONObject(detailedResponse);
            
            // messageId is a fresh random UUID and transmitTime is the current local time
            // converted through DateUtils; context holds two entries, each pairing an order number
            // with a change type.
            httpRequest = Request.Post(QA_VEHICLE_ORDER_INFO_API_ENDPOINT)
                    .body(new StringEntity(
                            new JSONObject()
                                .put("applicationName", "KFZ3000")
                                .put("messageId", UUID.randomUUID().toString())
                                .put("transmitTime", DateUtils.asZonedDateTime(LocalDateTime.now()).format(DateUtils.dateTimeFormatter_yyyy_MM_dd_T_HH_mm_ssX))
                                .put("siteCode", siteCode)
                                .put("country", market)
                                .put("dealerId", senderId)
                                .put("resource", "urn:Ford/EU/Ecommerce/OrderStatus/V1")
                                .put("context", 
                                        new JSONArray()
                                            .put(new JSONObject().put("orbitNumber", "77960085").put("changeType", "VIUPD"))
                                            .put(new JSONObject().put("orbitNumber", "77255513").put("changeType", "VIUPD"))
                                        )
                                .toString()
                            ))
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Authorization", "Bearer " + token.getToken());
            
            response = httpRequest.execute().returnResponse();
            statusCode = response.getStatusLine().getStatusCode();
            if(statusCode!= HttpStatus.SC_OK)
            {
                // TODO Was müsste als Fehlerinhalt geliefert werden?
                InputStream inputStream = response.getEntity().getContent();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Utils.copyStream(inputStream, out);
                String errorResponse = new String(out.toByteArray());
                logger.error(errorResponse);
                
                
                throw new IOException(errorResponse);
            }
            // Fallback name used when the reply has no Content-Disposition header or no filename
            // parameter.
            String filename = "ford.zip";
            Header header = response.getFirstHeader("content-disposition");
            if(header != null)
            {
                // A header such as attachment; filename='orders.zip' parses to one element named
                // attachment with a filename parameter whose value is orders.zip; the labelled
                // break leaves both loops at the first match.
                HeaderElement[] elements  = header.getElements();
                out:
                for(HeaderElement headerElement : elements)
                {
                    if("attachment".equals(headerElement.getName()))
                    {
                        NameValuePair[] nameValues = headerElement.getParameters();
                        for(NameValuePair nameValue : nameValues)
                        {
                            if("filename".equals(nameValue.getName()))
                            {
                                filename = nameValue.getValue();
                                break out;
                            }
                        }
                    }
                }
            }

            // Nur den Dateinamen ohne Verzeichnisanteile aus dem Header verwenden
            try (   InputStream in = new BufferedInputStream(response.getEntity().getContent());
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(new File(filename).getName())))) {
                // The body is streamed straight to disk through buffered streams;
                // try-with-resources closes both even if the copy fails, and any partial file
                // stays in place.
                IOUtils.copy(in, out);
            }
        }
        catch(BearerTokenException | IOException | JSONException e)
        {
            // Token, I/O and JSON errors from any step end up here and are only printed.
            e.printStackTrace();
        }
        System.out.println("Beendet");
    }
    
    /**
     * Fetches a file by GET, prints the raw Content-Disposition header with each of its elements
     * and parameters, and saves the body under a fixed name whatever the header says.
     */
    private static void downloadTest()
    {
        try
        {              
            Request httpRequest = Request.Get("http://intranet.company.example/Downloads.zip");
            
            HttpResponse response = httpRequest.execute().returnResponse();
            
            int statusCode = response.getStatusLine().getStatusCode();
            if(statusCode!= HttpStatus.SC_OK)
            {
                InputStream inputStream = response.getEntity().getContent();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Utils.copyStream(inputStream, out);
                String detailedResponse = new String(out.toByteArray());
                logger.error(detailedResponse);
                
                
                throw new IOException(detailedResponse);
            }
            
            Header header = response.getFirstHeader("content-disposition");
            if(header != null)
            {
                System.out.println(header);
                HeaderElement[] elements  = header.getElements();
                for(HeaderElement headerElement : elements)
                {
                    System.out.println(headerElement);
                    NameValuePair[] nameValues = headerElement.getParameters();
                    for(NameValuePair nameValue : nameValues)
                    {
                        System.out.println(nameValue);
                    }
                }

            }
            
            // Writes to sometest.zip in the working directory and truncates any existing file of
            // that name.
            try (   InputStream in = new BufferedInputStream(response.getEntity().getContent());
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(new File("sometest.zip")))) {
                IOUtils.copy(in, out);
            }
           
        }
        catch(JSONException | UnsupportedOperationException | IOException e)
        {
            // UnsupportedOperationException is listed because HttpEntity.getContent declares it.
            e.printStackTrace();
        }        
    }
    
}
