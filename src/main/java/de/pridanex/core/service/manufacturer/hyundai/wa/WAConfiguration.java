package de.pridanex.core.service.manufacturer.hyundai.wa;

/**
 * The DMS company of a Workshop Automation dealer id, with its manufacturer code and its area of hourly
 * rates (Bereich Stundensatz).
 */
public class WAConfiguration {

	private final int firma;
	private final String herstellerCode;
	private final int bereichStundensatz;

	public WAConfiguration(int firma, String herstellerCode, int bereichStundensatz) {
		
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

	public int getBereichStundensatz() {
		
		return bereichStundensatz;
	}
}
