/*
 * Holds the vehicle columns of a workshop order and converts them both ways: parse builds a bean
 * from a split record by reading thirteen consecutive columns from a start index, and toRecord
 * writes the same fields back in the same order under the type FAHRZEUG. The column order in parse
 * and toRecord must stay identical, so that a written record parses back into the same values.
 * Only the two chassis numbers and amtlKennz have setters; every other field is set by parse
 * alone.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.bean;

import de.pridanex.core.utils.CobolUtils;
import java.text.ParseException;
import java.time.LocalDate;

/**
 * The vehicle of a workshop order (record FAHRZEUG): Fahrgestellnr1 is the DMS vehicle number, Fahrgestellnr2 the VIN.
 */
public class VehicleBean {

	private String fahrgestellnr1;
	private String fahrgestellnr2;
	private String amtlKennz;
	private String modell;
	private String modelCode;
	private String farbe;
	private String motornr;
	private LocalDate folgezulassung;
	private LocalDate nInspektion;
	private String kmStand;
	private String kbaNr;
	private String kw;
	private String hubraum;

	/**
	 * Leaves every field null; parse fills them, and the three setters can change the identifiers
	 * afterwards.
	 */
	public VehicleBean() {
	}

	/**
	 * The bean of the FAHRZEUG record whose columns start at start.
	 */
	public static VehicleBean parse(String[] values, int start) throws ParseException, CobolUtils.TransformationException {
		
		VehicleBean bean = new VehicleBean();
		// i advances once per field, so the order of the assignments below is the column order;
		// with start = 1, fahrgestellnr1 comes from column 1 and hubraum from column 13.
		int i = start;
		bean.fahrgestellnr1 = DMSRecord.text(values, i++);
		bean.fahrgestellnr2 = DMSRecord.text(values, i++);
		bean.amtlKennz = DMSRecord.text(values, i++);
		bean.modell = DMSRecord.text(values, i++);
		bean.modelCode = DMSRecord.text(values, i++);
		bean.farbe = DMSRecord.text(values, i++);
		bean.motornr = DMSRecord.text(values, i++);
		// The two date columns go through the date helper, whose exceptions pass to the caller,
		// and no bean is returned then; kmStand, kbaNr, kw and hubraum stay strings.
		bean.folgezulassung = DMSRecord.date(values, i++);
		bean.nInspektion = DMSRecord.date(values, i++);
		bean.kmStand = DMSRecord.text(values, i++);
		bean.kbaNr = DMSRecord.text(values, i++);
		bean.kw = DMSRecord.text(values, i++);
		bean.hubraum = DMSRecord.text(values, i++);
		
		return bean;
	}

	/**
	 * The FAHRZEUG record of this bean (as parse reads it).
	 */
	public String toRecord() {
		
		// Lists the fields in parse's column order; a new field must be added at the same position
		// in both methods.
		return DMSRecord.join("FAHRZEUG", fahrgestellnr1, fahrgestellnr2, amtlKennz, modell, modelCode, farbe, motornr, folgezulassung, nInspektion, kmStand, kbaNr, kw, hubraum);
	}

	public String getFahrgestellnr1() {
		
		return fahrgestellnr1;
	}

	public void setFahrgestellnr1(String fahrgestellnr1) {
		
		this.fahrgestellnr1 = fahrgestellnr1;
	}

	public String getFahrgestellnr2() {
		
		return fahrgestellnr2;
	}

	public void setFahrgestellnr2(String fahrgestellnr2) {
		
		this.fahrgestellnr2 = fahrgestellnr2;
	}

	public String getAmtlKennz() {
		
		return amtlKennz;
	}

	public void setAmtlKennz(String amtlKennz) {
		
		this.amtlKennz = amtlKennz;
	}

	public String getModell() {
		
		return modell;
	}

	public String getModelCode() {
		
		return modelCode;
	}

	public String getFarbe() {
		
		return farbe;
	}

	public String getMotornr() {
		
		return motornr;
	}

	public LocalDate getFolgezulassung() {
		
		return folgezulassung;
	}

	public LocalDate getnInspektion() {
		
		return nInspektion;
	}

	public String getKmStand() {
		
		return kmStand;
	}

	public String getKbaNr() {
		
		return kbaNr;
	}

	public String getKw() {
		
		return kw;
	}

	public String getHubraum() {
		
		return hubraum;
	}
}
