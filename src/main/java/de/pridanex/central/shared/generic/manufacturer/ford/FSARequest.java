package de.pridanex.central.shared.generic.manufacturer.ford;

import org.json.JSONObject;

/**
 * The GOASIS request for the field service actions of a vehicle, as the central server takes it
 * (Ford::WebGOASIS/getFSA).
 */
public class FSARequest {

	private String vin;
	private int employeeId;
	private String userId;
	private String paCode;

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	public void setEmployeeId(int employeeId) {
		this.employeeId = employeeId;
	}

	/**
	 * The CDS-ID of the employee.
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}

	/**
	 * The dealer number.
	 */
	public void setPaCode(String paCode) {
		this.paCode = paCode;
	}

	public JSONObject toJSON() {
		return new JSONObject()
				.put("vin", vin)
				.put("employeeId", employeeId)
				.put("userId", userId)
				.put("paCode", paCode);
	}
}
