/*
 * Maps a row of mirror_invoice_position to a JPA entity keyed by MirrorInvoicePositionId. That key
 * repeats the header's firma, nummer and datum and adds positionsart1 and positionsnummer.
 * Positions can therefore be matched to a header by key values, since no JPA relationship links
 * the two classes. Amounts and texts are stored as given; gesamtpreis is not derived from menge
 * and einzelpreis.
 */
package de.pridanex.api.db.dmsmirror.entity;

import java.math.BigDecimal;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An invoice position of the DMS in the mirror.
 */
@Entity
@Table(name = "mirror_invoice_position")
public class MirrorInvoicePosition {

	/**
	 * The id passed to the constructor or setId is stored by reference, so later changes to that
	 * object alter this entity's key.
	 */
	@EmbeddedId
	private MirrorInvoicePositionId id;
	private String text;
	/**
	 * The four text lines map to columns with an underscore before the digit; JPQL uses the field
	 * names bezeichnung1 to bezeichnung4.
	 */
	@Column(name = "bezeichnung_1")
	private String bezeichnung1;
	@Column(name = "bezeichnung_2")
	private String bezeichnung2;
	@Column(name = "bezeichnung_3")
	private String bezeichnung3;
	@Column(name = "bezeichnung_4")
	private String bezeichnung4;
	private String teilenummer;
	/**
	 * The BigDecimal amounts may be null, unlike the primitive fields of the key.
	 */
	private BigDecimal menge;
	private BigDecimal einzelpreis;
	private BigDecimal gesamtpreis;

	public MirrorInvoicePosition() {
	}

	public MirrorInvoicePosition(MirrorInvoicePositionId id) {

		this.id = id;
	}

	public MirrorInvoicePositionId getId() {
		return id;
	}

	public void setId(MirrorInvoicePositionId id) {
		this.id = id;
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
