/*
 * Value object for one company (Mandant) of the DMS: its number and name, set once in the
 * constructor.
 */
package de.pridanex.api.dms.bean;

/**
 * Eine Firma (Mandant) des DMS.
 */
public class Firma {

	private final int firmenNr;
	private final String bezeichnung;

	public Firma(int firmenNr, String bezeichnung) {

		this.firmenNr = firmenNr;
		this.bezeichnung = bezeichnung;
	}

	public int getFirmenNr() {

		return firmenNr;
	}

	public String getBezeichnung() {

		return bezeichnung;
	}
}
