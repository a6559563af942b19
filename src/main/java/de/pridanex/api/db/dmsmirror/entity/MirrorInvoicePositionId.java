/*
 * Composite key of MirrorInvoicePosition. It holds the same firma, nummer and datum as
 * MirrorInvoiceHeaderId plus positionsart1 and positionsnummer, so every position of one header
 * shares its first three fields. equals and hashCode are built from all five fields, as JPA
 * requires for an embedded id.
 */
package de.pridanex.api.db.dmsmirror.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Key of an invoice position: company, order number, order date, position type, position number.
 */
@Embeddable
public class MirrorInvoicePositionId implements Serializable {

	private static final long serialVersionUID = 1L;

	private short firma;
	private int nummer;
	@Temporal(TemporalType.DATE)
	private Date datum;
	/**
	 * A primitive char: an unset instance holds the zero character, and Objects.equals boxes it to
	 * Character before comparing.
	 */
	private char positionsart1;
	private int positionsnummer;

	public MirrorInvoicePositionId() {
	}

	public MirrorInvoicePositionId(short firma, int nummer, Date datum, char positionsart1, int positionsnummer) {

		this.firma = firma;
		this.nummer = nummer;
		this.datum = datum;
		this.positionsart1 = positionsart1;
		this.positionsnummer = positionsnummer;
	}

	public short getFirma() {
		return firma;
	}

	public void setFirma(short firma) {
		this.firma = firma;
	}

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

	public char getPositionsart1() {
		return positionsart1;
	}

	public void setPositionsart1(char positionsart1) {
		this.positionsart1 = positionsart1;
	}

	public int getPositionsnummer() {
		return positionsnummer;
	}

	public void setPositionsnummer(int positionsnummer) {
		this.positionsnummer = positionsnummer;
	}

	/**
	 * All five fields must match. datum is compared by millisecond value, so two keys for the same
	 * day differ if only one Date carries a time of day.
	 */
	@Override
	public boolean equals(Object o) {

		if (!(o instanceof MirrorInvoicePositionId)) {
			return false;
		}
		MirrorInvoicePositionId other = (MirrorInvoicePositionId) o;
		return Objects.equals(firma, other.firma) && Objects.equals(nummer, other.nummer) && Objects.equals(datum, other.datum) && Objects.equals(positionsart1, other.positionsart1) && Objects.equals(positionsnummer, other.positionsnummer);
	}

	/**
	 * Uses the same five fields as equals, which keeps hashing consistent for the persistence
	 * context and for hash-based collections.
	 */
	@Override
	public int hashCode() {

		return Objects.hash(firma, nummer, datum, positionsart1, positionsnummer);
	}
}
