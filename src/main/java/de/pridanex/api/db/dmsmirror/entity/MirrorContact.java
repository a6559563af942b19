/*
 * Maps one row of mirror_contact, keyed by the four-part MirrorContactId rather than a single
 * number. A contact is therefore found by company, owner type, owner number and running number
 * together. Apart from the key, every field is a nullable reference, and status and geschlecht
 * each hold a single character.
 */
package de.pridanex.api.db.dmsmirror.entity;

import java.util.Date;
import javax.persistence.Column;
import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A contact person of a DMS customer or prospect; status U marks a change still to be written back.
 */
@Entity
@Table(name = "mirror_contact")
public class MirrorContact {

	/**
	 * The embedded key has no generated part, so a new contact needs a fully built MirrorContactId
	 * before it is persisted.
	 */
	@EmbeddedId
	private MirrorContactId id;
	private String name1;
	private String bereich;
	@Column(name = "telefon_privat")
	private String telefonPrivat;
	@Column(name = "telefon_geschaeft")
	private String telefonGeschaeft;
	@Column(name = "telefon_mobil")
	private String telefonMobil;
	private String email;
	/**
	 * DATE drops the time of day, so a birth date set with a time part is stored as that calendar
	 * day only.
	 */
	@Temporal(TemporalType.DATE)
	private Date geburtsdatum;
	private String bemerkungen;
	private Character geschlecht;
	private Character status;
	/**
	 * Unlike geburtsdatum, this field keeps the time of day.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "letzte_aenderung_am")
	private Date letzteAenderungAm;

	/**
	 * JPA needs this no-argument constructor to create instances when it loads rows.
	 */
	public MirrorContact() {
	}

	/**
	 * Sets only the key. Every other field stays null until its setter is called.
	 */
	public MirrorContact(MirrorContactId id) {

		this.id = id;
	}

	public MirrorContactId getId() {
		return id;
	}

	public void setId(MirrorContactId id) {
		this.id = id;
	}

	public String getName1() {
		return name1;
	}

	public void setName1(String name1) {
		this.name1 = name1;
	}

	public String getBereich() {
		return bereich;
	}

	public void setBereich(String bereich) {
		this.bereich = bereich;
	}

	public String getTelefonPrivat() {
		return telefonPrivat;
	}

	public void setTelefonPrivat(String telefonPrivat) {
		this.telefonPrivat = telefonPrivat;
	}

	public String getTelefonGeschaeft() {
		return telefonGeschaeft;
	}

	public void setTelefonGeschaeft(String telefonGeschaeft) {
		this.telefonGeschaeft = telefonGeschaeft;
	}

	public String getTelefonMobil() {
		return telefonMobil;
	}

	public void setTelefonMobil(String telefonMobil) {
		this.telefonMobil = telefonMobil;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getGeburtsdatum() {
		return geburtsdatum;
	}

	public void setGeburtsdatum(Date geburtsdatum) {
		this.geburtsdatum = geburtsdatum;
	}

	public String getBemerkungen() {
		return bemerkungen;
	}

	public void setBemerkungen(String bemerkungen) {
		this.bemerkungen = bemerkungen;
	}

	public Character getGeschlecht() {
		return geschlecht;
	}

	public void setGeschlecht(Character geschlecht) {
		this.geschlecht = geschlecht;
	}

	public Character getStatus() {
		return status;
	}

	public void setStatus(Character status) {
		this.status = status;
	}

	public Date getLetzteAenderungAm() {
		return letzteAenderungAm;
	}

	public void setLetzteAenderungAm(Date letzteAenderungAm) {
		this.letzteAenderungAm = letzteAenderungAm;
	}
}
