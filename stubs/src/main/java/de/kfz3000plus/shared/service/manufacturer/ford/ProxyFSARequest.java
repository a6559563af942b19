package de.kfz3000plus.shared.service.manufacturer.ford;

import org.json.JSONObject;

/**
 * Stand-in for the shared library's FSA request of a DMS client (Ford::FSA/getFSA), which no registry
 * serves: vin, orderNr and writeToDMS (the result goes to the order in the DMS).
 */
public class ProxyFSARequest {

	private String vin;
	private int orderNr;
	private boolean writeToDMS;

	public static ProxyFSARequest parse(JSONObject json) {
		ProxyFSARequest request = new ProxyFSARequest();
		request.vin = json.getString("vin");
		request.orderNr = json.optInt("orderNr");
		request.writeToDMS = json.optBoolean("writeToDMS");
		return request;
	}

	public String getVin() {
		return vin;
	}

	public int getOrderNr() {
		return orderNr;
	}

	public boolean isWriteToDMS() {
		return writeToDMS;
	}
}
