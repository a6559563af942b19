package de.pridanex.core.service.manufacturer.ford;

import de.kfz3000plus.shared.config.Configuration;
import de.pridanex.api.dms.bean.Firma;

/**
 * The Ford settings of one DMS company (keys company[{company}].*).
 */
public class CompanyConfiguration {

	private final Firma firma;
	private final String dealerNumber;
	private final String siteCode;
	private final boolean goasisEnabled;
	private final boolean osbEnabled;
	private final boolean voiEnabled;
	private final boolean owsEnabled;

	public CompanyConfiguration(Firma firma, Configuration configuration) {
		this.firma = firma;
		int company = firma.getFirmenNr();
		this.dealerNumber = configuration.getString(company, "company[{company}].dealer-number");
		this.siteCode = configuration.getString(company, "company[{company}].site-code");
		this.goasisEnabled = configuration.getBoolean(company, "company[{company}].goasis.enable");
		this.osbEnabled = configuration.getBoolean(company, "company[{company}].osb.enable");
		this.voiEnabled = configuration.getBoolean(company, "company[{company}].voi.enable");
		this.owsEnabled = configuration.getBoolean(company, "company[{company}].ows.enable");
	}

	public Firma getFirma() {
		return firma;
	}

	/**
	 * The Ford dealer number (PA code), null when not set.
	 */
	public String getDealerNumber() {
		return dealerNumber;
	}

	/**
	 * The Ford site code, e.g. DEU1N730 (market and dealer), null when not set.
	 */
	public String getSiteCode() {
		return siteCode;
	}

	public boolean isGoasisEnabled() {
		return goasisEnabled;
	}

	public boolean isOsbEnabled() {
		return osbEnabled;
	}

	public boolean isVoiEnabled() {
		return voiEnabled;
	}

	public boolean isOwsEnabled() {
		return owsEnabled;
	}
}
