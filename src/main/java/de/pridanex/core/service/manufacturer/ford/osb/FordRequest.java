package de.pridanex.core.service.manufacturer.ford.osb;

import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;

/**
 * One OSB request over HTTP: the company it is meant for (by its site code), Ford's tracking id and
 * the caller's address.
 */
public class FordRequest {

	private final CompanyConfiguration companyConfiguration;
	private final String fordTrackingId;
	private final String forwardedFor;

	public FordRequest(CompanyConfiguration companyConfiguration, String fordTrackingId, String forwardedFor) {
		this.companyConfiguration = companyConfiguration;
		this.fordTrackingId = fordTrackingId;
		this.forwardedFor = forwardedFor;
	}

	public CompanyConfiguration getCompanyConfiguration() {
		return companyConfiguration;
	}

	public String getFordTrackingId() {
		return fordTrackingId;
	}

	public String getForwardedFor() {
		return forwardedFor;
	}
}
