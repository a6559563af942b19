/*
 * Maps a row of mirror_prospect to a JPA entity holding a prospect's name, address, contact data,
 * salutation numbers, consent flags and audit fields. The id is not generated, so the caller must
 * assign it before persisting. deleted is a flag on the row, so a prospect marked deleted still
 * exists as a row. status is a nullable Character. No method validates or derives a value, and
 * toString prints only the identifying fields.
 */
package de.pridanex.api.db.dmsmirror.entity;

import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A DMS prospect (Interessent) in the mirror; status U marks a change still to be written back.
 */
@Entity
@Table(name = "mirror_prospect")
public class MirrorProspect {

	@Id
	private int id;
	/**
	 * firma and nr are ordinary columns; the primary key is id alone.
	 */
	private short firma;
	private int nr;
	/**
	 * Character rather than char, so a prospect without a status loads as null, and unboxing it
	 * throws NullPointerException. Compare with equals, because == on two Character objects
	 * compares references.
	 */
	private Character status;
	/**
	 * A primitive boolean, so a new instance counts as not deleted until set.
	 */
	private boolean deleted;
	private String suchbegriff;
	private String name1;
	private String name2;
	private String strasse;
	private String plz;
	private String ort;
	private String land;
	@Column(name = "telefon_privat")
	private String telefonPrivat;
	@Column(name = "telefon_geschaeft")
	private String telefonGeschaeft;
	@Column(name = "telefon_mobil")
	private String telefonMobil;
	private String fax;
	private String email;
	/**
	 * anrede and briefanrede are primitive ints, so an unset value reads as 0, not null.
	 */
	private int anrede;
	private int briefanrede;
	private String briefanredename;
	/**
	 * Only the calendar date is stored; a time of day on the Date is dropped.
	 */
	@Temporal(TemporalType.DATE)
	private Date geburtsdatum;
	/**
	 * The general consent flag and the four channel flags are separate columns, and no code in
	 * this class keeps them consistent with each other.
	 */
	private boolean datenschutzerklaerung;
	@Column(name = "datenschutzerklaerung_post")
	private boolean datenschutzerklaerungPost;
	@Column(name = "datenschutzerklaerung_mail")
	private boolean datenschutzerklaerungMail;
	@Column(name = "datenschutzerklaerung_telefon")
	private boolean datenschutzerklaerungTelefon;
	/**
	 * The field name and column name differ: JPQL uses datenschutzerklaerungMessenger, while
	 * native SQL uses the datenschutzerklaerung_mobil column.
	 */
	@Column(name = "datenschutzerklaerung_mobil")
	private boolean datenschutzerklaerungMessenger;
	private int verkaeufernummer;
	@Column(name = "letzte_aenderung_durch")
	private String letzteAenderungDurch;
	/**
	 * anlageAm and letzteAenderungAm keep date and time. No method or callback in this class sets
	 * them, so their values come from whoever calls the setters.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "anlage_am")
	private Date anlageAm;
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "letzte_aenderung_am")
	private Date letzteAenderungAm;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public short getFirma() {
		return firma;
	}

	public void setFirma(short firma) {
		this.firma = firma;
	}

	public int getNr() {
		return nr;
	}

	public void setNr(int nr) {
		this.nr = nr;
	}

	public Character getStatus() {
		return status;
	}

	public void setStatus(Character status) {
		this.status = status;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getSuchbegriff() {
		return suchbegriff;
	}

	public void setSuchbegriff(String suchbegriff) {
		this.suchbegriff = suchbegriff;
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

	public String getFax() {
		return fax;
	}

	public void setFax(String fax) {
		this.fax = fax;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getAnrede() {
		return anrede;
	}

	public void setAnrede(int anrede) {
		this.anrede = anrede;
	}

	public int getBriefanrede() {
		return briefanrede;
	}

	public void setBriefanrede(int briefanrede) {
		this.briefanrede = briefanrede;
	}

	public String getBriefanredename() {
		return briefanredename;
	}

	public void setBriefanredename(String briefanredename) {
		this.briefanredename = briefanredename;
	}

	public Date getGeburtsdatum() {
		return geburtsdatum;
	}

	public void setGeburtsdatum(Date geburtsdatum) {
		this.geburtsdatum = geburtsdatum;
	}

	public boolean isDatenschutzerklaerung() {
		return datenschutzerklaerung;
	}

	public void setDatenschutzerklaerung(boolean datenschutzerklaerung) {
		this.datenschutzerklaerung = datenschutzerklaerung;
	}

	public boolean isDatenschutzerklaerungPost() {
		return datenschutzerklaerungPost;
	}

	public void setDatenschutzerklaerungPost(boolean datenschutzerklaerungPost) {
		this.datenschutzerklaerungPost = datenschutzerklaerungPost;
	}

	public boolean isDatenschutzerklaerungMail() {
		return datenschutzerklaerungMail;
	}

	public void setDatenschutzerklaerungMail(boolean datenschutzerklaerungMail) {
		this.datenschutzerklaerungMail = datenschutzerklaerungMail;
	}

	public boolean isDatenschutzerklaerungTelefon() {
		return datenschutzerklaerungTelefon;
	}

	public void setDatenschutzerklaerungTelefon(boolean datenschutzerklaerungTelefon) {
		this.datenschutzerklaerungTelefon = datenschutzerklaerungTelefon;
	}

	public boolean isDatenschutzerklaerungMessenger() {
		return datenschutzerklaerungMessenger;
	}

	public void setDatenschutzerklaerungMessenger(boolean datenschutzerklaerungMessenger) {
		this.datenschutzerklaerungMessenger = datenschutzerklaerungMessenger;
	}

	public int getVerkaeufernummer() {
		return verkaeufernummer;
	}

	public void setVerkaeufernummer(int verkaeufernummer) {
		this.verkaeufernummer = verkaeufernummer;
	}

	public String getLetzteAenderungDurch() {
		return letzteAenderungDurch;
	}

	public void setLetzteAenderungDurch(String letzteAenderungDurch) {
		this.letzteAenderungDurch = letzteAenderungDurch;
	}

	public Date getAnlageAm() {
		return anlageAm;
	}

	public void setAnlageAm(Date anlageAm) {
		this.anlageAm = anlageAm;
	}

	public Date getLetzteAenderungAm() {
		return letzteAenderungAm;
	}

	public void setLetzteAenderungAm(Date letzteAenderungAm) {
		this.letzteAenderungAm = letzteAenderungAm;
	}

	@Override
	public String toString() {

		// Leaves out name, address, contact and consent data; only the key, status, deleted and
		// suchbegriff fields appear.
		return "MirrorProspect[id=" + id + ", firma=" + firma + ", nr=" + nr + ", status=" + status + ", deleted=" + deleted + ", suchbegriff=" + suchbegriff + "]";
	}
}
