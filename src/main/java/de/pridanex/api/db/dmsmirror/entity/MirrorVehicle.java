/*
 * Maps a row of mirror_vehicle to a JPA entity holding one vehicle's identification, technical
 * data, dates, prices and audit fields. It also has a nullable kdnr and a deleted flag on the row.
 * The caller assigns the id; it is not generated. Dates use three representations: LocalDateTime
 * for erstzulassung, date-only Date for the order and delivery dates, and timestamp Date for the
 * audit fields. All methods are plain accessors, with no validation or derived values.
 */
package de.pridanex.api.db.dmsmirror.entity;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A DMS vehicle in the mirror: customer vehicle (lagerart K) or sales vehicle.
 */
@Entity
@Table(name = "mirror_vehicle")
public class MirrorVehicle {

	@Id
	private int id;
	private short firma;
	/**
	 * Integer, so a vehicle with no kdnr loads as null, and unboxing that into an int throws
	 * NullPointerException.
	 */
	private Integer kdnr;
	/**
	 * Character, which is null when the row has no lagerart. Compare with equals, because == on
	 * two Character objects compares references.
	 */
	private Character lagerart;
	/**
	 * A primitive boolean that is false for a new instance until set.
	 */
	private boolean deleted;
	private String vin;
	private String hersteller;
	private String herstellercode;
	private String kennzeichen;
	@Column(name = "bezeichnung_1")
	private String bezeichnung1;
	private String typenbezeichnung;
	private String farbe;
	private Integer kw;
	private Integer tachostand;
	private LocalDateTime erstzulassung;
	/**
	 * TemporalType.DATE stores only the calendar date; a time of day on the given Date is dropped.
	 */
	@Temporal(TemporalType.DATE)
	@Column(name = "letzter_auftrag_am")
	private Date letzterAuftragAm;
	@Column(name = "ngwa_art")
	private Character ngwaArt;
	@Column(name = "ngwa_einkaufspreis")
	private BigDecimal einkaufspreis;
	/**
	 * The ngwa_ prefix stays in the field names ngwaArt and ngwaLieferdatum but not in
	 * verkaufspreis, so JPQL must use verkaufspreis and not a prefixed name.
	 */
	@Column(name = "ngwa_verkaufspreis")
	private BigDecimal verkaufspreis;
	@Temporal(TemporalType.DATE)
	@Column(name = "ngwa_lieferdatum")
	private Date ngwaLieferdatum;
	private String ordernummer;
	@Column(name = "vorbesitzer_name")
	private String vorbesitzerName;
	/**
	 * anlageAm and letzteAenderungAm keep date and time. No method or callback in this class fills
	 * them.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "anlage_am")
	private Date anlageAm;
	@Column(name = "letzte_aenderung_durch")
	private String letzteAenderungDurch;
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

	public Integer getKdnr() {
		return kdnr;
	}

	public void setKdnr(Integer kdnr) {
		this.kdnr = kdnr;
	}

	public Character getLagerart() {
		return lagerart;
	}

	public void setLagerart(Character lagerart) {
		this.lagerart = lagerart;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getVin() {
		return vin;
	}

	public void setVin(String vin) {
		this.vin = vin;
	}

	public String getHersteller() {
		return hersteller;
	}

	public void setHersteller(String hersteller) {
		this.hersteller = hersteller;
	}

	public String getHerstellercode() {
		return herstellercode;
	}

	public void setHerstellercode(String herstellercode) {
		this.herstellercode = herstellercode;
	}

	public String getKennzeichen() {
		return kennzeichen;
	}

	public void setKennzeichen(String kennzeichen) {
		this.kennzeichen = kennzeichen;
	}

	public String getBezeichnung1() {
		return bezeichnung1;
	}

	public void setBezeichnung1(String bezeichnung1) {
		this.bezeichnung1 = bezeichnung1;
	}

	public String getTypenbezeichnung() {
		return typenbezeichnung;
	}

	public void setTypenbezeichnung(String typenbezeichnung) {
		this.typenbezeichnung = typenbezeichnung;
	}

	public String getFarbe() {
		return farbe;
	}

	public void setFarbe(String farbe) {
		this.farbe = farbe;
	}

	public Integer getKw() {
		return kw;
	}

	public void setKw(Integer kw) {
		this.kw = kw;
	}

	public Integer getTachostand() {
		return tachostand;
	}

	public void setTachostand(Integer tachostand) {
		this.tachostand = tachostand;
	}

	public LocalDateTime getErstzulassung() {
		return erstzulassung;
	}

	public void setErstzulassung(LocalDateTime erstzulassung) {
		this.erstzulassung = erstzulassung;
	}

	public Date getLetzterAuftragAm() {
		return letzterAuftragAm;
	}

	public void setLetzterAuftragAm(Date letzterAuftragAm) {
		this.letzterAuftragAm = letzterAuftragAm;
	}

	public Character getNgwaArt() {
		return ngwaArt;
	}

	public void setNgwaArt(Character ngwaArt) {
		this.ngwaArt = ngwaArt;
	}

	public BigDecimal getVerkaufspreis() {
		return verkaufspreis;
	}

	public void setVerkaufspreis(BigDecimal verkaufspreis) {
		this.verkaufspreis = verkaufspreis;
	}

	public Date getNgwaLieferdatum() {
		return ngwaLieferdatum;
	}

	public void setNgwaLieferdatum(Date ngwaLieferdatum) {
		this.ngwaLieferdatum = ngwaLieferdatum;
	}

	public String getOrdernummer() {
		return ordernummer;
	}

	public void setOrdernummer(String ordernummer) {
		this.ordernummer = ordernummer;
	}

	public String getVorbesitzerName() {
		return vorbesitzerName;
	}

	public void setVorbesitzerName(String vorbesitzerName) {
		this.vorbesitzerName = vorbesitzerName;
	}

	public Date getAnlageAm() {
		return anlageAm;
	}

	public void setAnlageAm(Date anlageAm) {
		this.anlageAm = anlageAm;
	}

	public String getLetzteAenderungDurch() {
		return letzteAenderungDurch;
	}

	public void setLetzteAenderungDurch(String letzteAenderungDurch) {
		this.letzteAenderungDurch = letzteAenderungDurch;
	}

	public Date getLetzteAenderungAm() {
		return letzteAenderungAm;
	}

	public void setLetzteAenderungAm(Date letzteAenderungAm) {
		this.letzteAenderungAm = letzteAenderungAm;
	}
}
