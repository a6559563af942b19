package de.kfz3000plus.shared.service.manufacturer.ford;

import org.json.JSONObject;

import de.lanvotix.generic.GenericServletResponse;

/**
 * Stand-in for the shared library's FSA answer to a DMS client, which no registry serves: the JSON of
 * the central server's answer, handed on as it is.
 */
public class ProxyFSAResponse implements GenericServletResponse {

	private JSONObject json = new JSONObject();

	public void parseJSON(JSONObject json) {
		this.json = json;
	}

	@Override
	public JSONObject toJSON() {
		return json;
	}
}
