package de.pridanex.core.service.manufacturer.ford.osb;

import de.pridanex.core.service.manufacturer.ford.CompanyConfiguration;

/**
 * One OSB request over HTTP: the company it is meant for (by its site code) and the caller's address;
 * Ford's tracking id is checked by the servlet only.
 */
public class FordRequest {

	private final CompanyConfiguration companyConfiguration;
	private final String forwardedFor;

	public FordRequest(CompanyConfiguration companyConfiguration, String fordTrackingId, String forwardedFor) {
		this.companyConfiguration = companyConfiguration;
		this.forwardedFor = forwardedFor;
	}

	public CompanyConfiguration getCompanyConfiguration() {
		return companyConfiguration;
	}

	public String getForwardedFor() {
		return forwardedFor;
	}
}
