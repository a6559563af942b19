/*
 * Composite key embedded in MirrorContact. Equality and hash are both taken over all four fields,
 * so two keys built with the same values, such as (1, 2, 100, 1), stand for the same row.
 */
package de.pridanex.api.db.dmsmirror.entity;

import java.io.Serializable;
import java.util.Objects;
import javax.persistence.Embeddable;

/**
 * Key of a contact person: company, owner type (1 customer, 2 prospect), owner number, running number.
 */
@Embeddable
public class MirrorContactId implements Serializable {

	/**
	 * JPA requires composite keys to be Serializable, and the fixed serialVersionUID pins the
	 * serialized form of this class.
	 */
	private static final long serialVersionUID = 1L;

	private short firma;
	private int ctype;
	private int nr;
	private int lfdnr;

	public MirrorContactId() {
	}

	public MirrorContactId(short firma, int ctype, int nr, int lfdnr) {

		this.firma = firma;
		this.ctype = ctype;
		this.nr = nr;
		this.lfdnr = lfdnr;
	}

	public short getFirma() {
		return firma;
	}

	public void setFirma(short firma) {
		this.firma = firma;
	}

	public int getCtype() {
		return ctype;
	}

	public void setCtype(int ctype) {
		this.ctype = ctype;
	}

	public int getNr() {
		return nr;
	}

	public void setNr(int nr) {
		this.nr = nr;
	}

	public int getLfdnr() {
		return lfdnr;
	}

	public void setLfdnr(int lfdnr) {
		this.lfdnr = lfdnr;
	}

	/**
	 * instanceof is false for null, so equals(null) returns false without a separate check. The
	 * primitives are boxed to pass them to Objects.equals.
	 */
	@Override
	public boolean equals(Object o) {

		if (!(o instanceof MirrorContactId)) {
			return false;
		}
		MirrorContactId other = (MirrorContactId) o;
		return Objects.equals(firma, other.firma) && Objects.equals(ctype, other.ctype) && Objects.equals(nr, other.nr) && Objects.equals(lfdnr, other.lfdnr);
	}

	/**
	 * Uses the same four fields as equals, so equal keys hash alike. A key changed through a
	 * setter after being put in a hash set or map is no longer found there.
	 */
	@Override
	public int hashCode() {

		return Objects.hash(firma, ctype, nr, lfdnr);
	}
}
