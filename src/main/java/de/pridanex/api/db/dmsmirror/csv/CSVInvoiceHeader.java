/*
 * Carries one invoice header row as a bean: numbers, two dates, customer and vehicle text, three
 * money amounts and a status. The amounts are BigDecimal, so decimal cents are held exactly rather
 * than rounded as a double would be. Only nummer and kdnr are primitives. Every other numeric or
 * date field is boxed or a reference, and is null when the row gives no value. The annotation
 * names all twenty fields in declaration order.
 */
package de.pridanex.api.db.dmsmirror.csv;

import de.fernausoft.csv.jlcp.CSVEntity;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Invoice header record of the DMS export (getInvoices.cob, first file).
 */
@CSVEntity(fields = {"nummer", "datum", "kdnr", "rechnungsNummer", "rechnungsDatum", "belegart", "kennzeichen", "name1", "name2", "strasse", "plz", "ort", "land", "vin", "typenbezeichnung", "tachostand", "wertInclMwst", "wertExclMwst", "endbetrag", "status"})
public class CSVInvoiceHeader {

	// nummer and kdnr default to 0 when unset, so 0 cannot be told apart from a missing value.
	// nummer and datum are also the only two fields this type shares with the invoice position
	// record, with the same types.
	private int nummer;
	private Date datum;
	private int kdnr;
	// rechnungsNummer and rechnungsDatum are boxed or references, unlike nummer, so a header
	// without them keeps null for both.
	private Integer rechnungsNummer;
	private Date rechnungsDatum;
	private Integer belegart;
	private String kennzeichen;
	private String name1;
	private String name2;
	private String strasse;
	// plz is a String, so a postcode such as 01067 keeps its leading zero, which an int would
	// drop.
	private String plz;
	private String ort;
	private String land;
	private String vin;
	private String typenbezeichnung;
	private Integer tachostand;
	// The three amounts are stored side by side as given; nothing here computes or cross-checks
	// them. A header with wertInclMwst 119.00 and wertExclMwst 100.00 is kept as exactly those two
	// values.
	private BigDecimal wertInclMwst;
	private BigDecimal wertExclMwst;
	private BigDecimal endbetrag;
	private Integer status;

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

	public int getKdnr() {
		return kdnr;
	}

	public void setKdnr(int kdnr) {
		this.kdnr = kdnr;
	}

	public Integer getRechnungsNummer() {
		return rechnungsNummer;
	}

	public void setRechnungsNummer(Integer rechnungsNummer) {
		this.rechnungsNummer = rechnungsNummer;
	}

	public Date getRechnungsDatum() {
		return rechnungsDatum;
	}

	public void setRechnungsDatum(Date rechnungsDatum) {
		this.rechnungsDatum = rechnungsDatum;
	}

	public Integer getBelegart() {
		return belegart;
	}

	public void setBelegart(Integer belegart) {
		this.belegart = belegart;
	}

	public String getKennzeichen() {
		return kennzeichen;
	}

	public void setKennzeichen(String kennzeichen) {
		this.kennzeichen = kennzeichen;
	}

	public String getName1() {
		return name1;
	}

	public void setName1(String name1) {
		this.name1 = name1;
	}

	public String getName2() {
		return name2;
	}

	public void setName2(String name2) {
		this.name2 = name2;
	}

	public String getStrasse() {
		return strasse;
	}

	public void setStrasse(String strasse) {
		this.strasse = strasse;
	}

	public String getPlz() {
		return plz;
	}

	public void setPlz(String plz) {
		this.plz = plz;
	}

	public String getOrt() {
		return ort;
	}

	public void setOrt(String ort) {
		this.ort = ort;
	}

	public String getLand() {
		return land;
	}

	public void setLand(String land) {
		this.land = land;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	public String getTypenbezeichnung() {
		return typenbezeichnung;
	}

	public void setTypenbezeichnung(String typenbezeichnung) {
		this.typenbezeichnung = typenbezeichnung;
	}

	public Integer getTachostand() {
		return tachostand;
	}

	public void setTachostand(Integer tachostand) {
		this.tachostand = tachostand;
	}

	public BigDecimal getWertInclMwst() {
		return wertInclMwst;
	}

	public void setWertInclMwst(BigDecimal wertInclMwst) {
		this.wertInclMwst = wertInclMwst;
	}

	public BigDecimal getWertExclMwst() {
		return wertExclMwst;
	}

	public void setWertExclMwst(BigDecimal wertExclMwst) {
		this.wertExclMwst = wertExclMwst;
	}

	public BigDecimal getEndbetrag() {
		return endbetrag;
	}

	public void setEndbetrag(BigDecimal endbetrag) {
		this.endbetrag = endbetrag;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}
}
