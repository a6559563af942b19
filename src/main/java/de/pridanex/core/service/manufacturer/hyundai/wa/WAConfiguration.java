package de.pridanex.core.service.manufacturer.hyundai.wa;

/**
 * The DMS company of a Workshop Automation dealer id, with its manufacturer code and its area of hourly
 * rates (Bereich Stundensatz).
 */
public class WAConfiguration {

	private final int firma;
	private final String herstellerCode;
	private final String bereichStundensatz;

	public WAConfiguration(int firma, String herstellerCode, String bereichStundensatz) {
		
		this.firma = firma;
		this.herstellerCode = herstellerCode;
		this.bereichStundensatz = bereichStundensatz;
	}

	public int getFirma() {
		
		return firma;
	}

	public String getHerstellerCode() {
		
		return herstellerCode;
	}

	public String getBereichStundensatz() {
		
		return bereichStundensatz;
	}
}
