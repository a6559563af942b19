package de.pridanex.core.central;

import de.pridanex.api.license.LicenseException;
import de.pridanex.core.engine.ServerEngine;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericRequest;

import java.io.IOException;
import java.time.ZonedDateTime;

import org.apache.cxf.endpoint.Client;
import org.json.JSONObject;

/**
 * Engine for requests to the central server. The first overload reports licence problems as
 * LicenseException; the other two report them as CentralServerException.
 */
public interface CentralServerEngine extends ServerEngine {
	
	/**
	 * Generic-Request an den CentralServer übertragen. Die Antwort wird als
	 * JSONObject zurückgereicht.
	 * 
	 * @param serviceName Ziel der Message
	 * @param action Action der Message
	 * @param documentTime Dokumentzeit der Message
	 * @param params Parameter der Message
	 * @return JSONObject der Antwort
	 * @throws GenericException
	 * @throws LicenseException
	 * @throws IOException
	 */
	JSONObject genericRequest(String serviceName, String action, ZonedDateTime documentTime, JSONObject params) throws GenericException, LicenseException, IOException;
	
	/**
	 * Generic-Request an den CentralServer übertragen. Die Antwort wird als
	 * JSONObject zurückgereicht.
	 * 
	 * @param genericRequest GenericRequest-Objekt
	 * @return JSONObject der Antwort
	 * @throws GenericException
	 * @throws IOException
	 * @throws CentralServerException 
	 */
	JSONObject genericRequest(GenericRequest genericRequest) throws GenericException, CentralServerException, IOException;
	
	/**
	 * Generic-Request an den CentralServer übertragen. Die Antwort wird als
	 * JSONObject zurückgereicht.
	 * 
	 * @param module Module der Message
	 * @param action Action der Message
	 * @param params Parameter der Message
	 * @return JSONObject der Antwort
	 * @throws GenericException
	 * @throws IOException
	 * @throws CentralServerException 
	 */
	JSONObject genericRequest(String module, String action, JSONObject params) throws GenericException, CentralServerException, IOException;
	
	/**
	 * Takes a SOAP client proxy and returns its CXF Client, prepared for calls to the central
	 * server.
	 */
	Client configureSOAPClient(Object clientProxy);
}
