package de.kfz3000plus.shared.entity;

import java.time.LocalDate;

/**
 * Stand-in for the shared library's vehicle entity of the DMS, which no registry serves: the vehicle
 * of a workshop order.
 */
public class Fahrzeug {

	private final String hersteller;
	private final String vin;
	private final String kennzeichen;
	private final String typ;
	private final LocalDate erstzulassung;

	public Fahrzeug(String hersteller, String vin, String kennzeichen, String typ, LocalDate erstzulassung) {

		this.hersteller = hersteller;
		this.vin = vin;
		this.kennzeichen = kennzeichen;
		this.typ = typ;
		this.erstzulassung = erstzulassung;
	}

	public String getHersteller() {

		return hersteller;
	}

	public String getVin() {

		return vin;
	}

	public String getKennzeichen() {

		return kennzeichen;
	}

	public String getTyp() {

		return typ;
	}

	/** Null when not known. */
	public LocalDate getErstzulassung() {

		return erstzulassung;
	}
}
