/*
 * Holds one line item of an invoice as a bean. nummer and datum are the only values in it that
 * also appear in the header record, and they have the same types there. Quantity and prices are
 * BigDecimal, so a fractional menge such as 1.5 is kept exactly.
 */
package de.pridanex.api.db.dmsmirror.csv;

import de.fernausoft.csv.jlcp.CSVEntity;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Invoice position record of the DMS export (getInvoices.cob, second file).
 */
@CSVEntity(fields = {"nummer", "datum", "positionsart1", "positionsnummer", "text", "bezeichnung1", "bezeichnung2", "bezeichnung3", "bezeichnung4", "teilenummer", "menge", "einzelpreis", "gesamtpreis"})
public class CSVInvoicePosition {

	private int nummer;
	private Date datum;
	// positionsart1 is a boxed Character holding a single character, or null when unset.
	// positionsnummer is a primitive and reads 0 in that case.
	private Character positionsart1;
	private int positionsnummer;
	// text and the four bezeichnung fields are five separate strings; this type neither joins nor
	// trims them.
	private String text;
	private String bezeichnung1;
	private String bezeichnung2;
	private String bezeichnung3;
	private String bezeichnung4;
	private String teilenummer;
	private BigDecimal menge;
	// einzelpreis and gesamtpreis are stored as delivered, with no multiplication by menge here. A
	// row with menge 2, einzelpreis 10.00 and gesamtpreis 18.00 keeps those three values
	// unchanged.
	private BigDecimal einzelpreis;
	private BigDecimal gesamtpreis;

	public int getNummer() {
		return nummer;
	}

	public void setNummer(int nummer) {
		this.nummer = nummer;
	}

	public Date getDatum() {
		return datum;
	}

	public void setDatum(Date datum) {
		this.datum = datum;
	}

	public Character getPositionsart1() {
		return positionsart1;
	}

	public void setPositionsart1(Character positionsart1) {
		this.positionsart1 = positionsart1;
	}

	public int getPositionsnummer() {
		return positionsnummer;
	}

	public void setPositionsnummer(int positionsnummer) {
		this.positionsnummer = positionsnummer;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getBezeichnung1() {
		return bezeichnung1;
	}

	public void setBezeichnung1(String bezeichnung1) {
		this.bezeichnung1 = bezeichnung1;
	}

	public String getBezeichnung2() {
		return bezeichnung2;
	}

	public void setBezeichnung2(String bezeichnung2) {
		this.bezeichnung2 = bezeichnung2;
	}

	public String getBezeichnung3() {
		return bezeichnung3;
	}

	public void setBezeichnung3(String bezeichnung3) {
		this.bezeichnung3 = bezeichnung3;
	}

	public String getBezeichnung4() {
		return bezeichnung4;
	}

	public void setBezeichnung4(String bezeichnung4) {
		this.bezeichnung4 = bezeichnung4;
	}

	public String getTeilenummer() {
		return teilenummer;
	}

	public void setTeilenummer(String teilenummer) {
		this.teilenummer = teilenummer;
	}

	public BigDecimal getMenge() {
		return menge;
	}

	public void setMenge(BigDecimal menge) {
		this.menge = menge;
	}

	public BigDecimal getEinzelpreis() {
		return einzelpreis;
	}

	public void setEinzelpreis(BigDecimal einzelpreis) {
		this.einzelpreis = einzelpreis;
	}

	public BigDecimal getGesamtpreis() {
		return gesamtpreis;
	}

	public void setGesamtpreis(BigDecimal gesamtpreis) {
		this.gesamtpreis = gesamtpreis;
	}
}
