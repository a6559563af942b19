/*
 * Composite key embedded in MirrorInvoiceHeader, identifying a header by firma, nummer and datum,
 * with value-based equals and hashCode over all three fields.
 */
package de.pridanex.api.db.dmsmirror.entity;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;
import javax.persistence.Embeddable;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Key of an invoice header: company, order number, order date.
 */
@Embeddable
public class MirrorInvoiceHeaderId implements Serializable {

	private static final long serialVersionUID = 1L;

	private short firma;
	private int nummer;
	@Temporal(TemporalType.DATE)
	private Date datum;

	public MirrorInvoiceHeaderId() {
	}

	public MirrorInvoiceHeaderId(short firma, int nummer, Date datum) {

		this.firma = firma;
		this.nummer = nummer;
		this.datum = datum;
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

	/**
	 * Returns false for null or any other type. datum is compared by millisecond value, so two
	 * keys for the same day differ if only one Date carries a time of day.
	 */
	@Override
	public boolean equals(Object o) {

		if (!(o instanceof MirrorInvoiceHeaderId)) {
			return false;
		}
		MirrorInvoiceHeaderId other = (MirrorInvoiceHeaderId) o;
		return Objects.equals(firma, other.firma) && Objects.equals(nummer, other.nummer) && Objects.equals(datum, other.datum);
	}

	/**
	 * Hashes the same three fields as equals, so equal keys get equal hash codes; a null datum
	 * contributes 0.
	 */
	@Override
	public int hashCode() {

		return Objects.hash(firma, nummer, datum);
	}
}
