/*
 * Maps one row of mirror_appointment to a JPA entity. It holds the appointment time and length,
 * the customer and vehicle concerned, work flags and reminder settings. Customer, vehicle,
 * receiver and mechanic are stored as plain id, number and name columns rather than as entity
 * relations. Loading an appointment therefore joins no other table, and the stored texts are only
 * as current as the row itself. The id is assigned by the application, and deleted is an ordinary
 * column that no mapping here filters on.
 */
package de.pridanex.api.db.dmsmirror.entity;

import java.math.BigDecimal;
import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A workshop appointment (Termin) of the DMS in the mirror.
 */
@Entity
@Table(name = "mirror_appointment")
public class MirrorAppointment {

	@Id
	private int id;
	private short firma;
	/**
	 * The entity declares no filter on deleted, so every query returns deleted appointments too
	 * unless it tests this column.
	 */
	private boolean deleted;
	/**
	 * TIMESTAMP keeps both the date and the time of day. The anlage and letzte_aenderung pairs
	 * each combine such a timestamp with a text column naming who made the entry.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "anlage_am")
	private Date anlageAm;
	@Column(name = "anlage_durch")
	private String anlageDurch;
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "letzte_aenderung_am")
	private Date letzteAenderungAm;
	@Column(name = "letzte_aenderung_durch")
	private String letzteAenderungDurch;
	/**
	 * termin holds date and time of day in one value. dauer beside it is a BigDecimal, so a
	 * fractional length such as 1.5 is held exactly.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date termin;
	/**
	 * nummer is a short like firma, with the same range.
	 */
	private short nummer;
	private BigDecimal dauer;
	/**
	 * splitTermin and all the flag fields below are primitive booleans, so a new entity starts
	 * with each of them false and none can hold null.
	 */
	@Column(name = "split_termin")
	private boolean splitTermin;
	/**
	 * kundeId, kundeNummer, fahrzeugId and the other reference numbers are Integer, so each may be
	 * null; the name and vehicle texts beside them are separate columns that nothing here keeps in
	 * step with those numbers.
	 */
	@Column(name = "kunde_id")
	private Integer kundeId;
	@Column(name = "kunde_nummer")
	private Integer kundeNummer;
	@Column(name = "kunde_name")
	private String kundeName;
	@Column(name = "kunde_suchbegriff")
	private String kundeSuchbegriff;
	@Column(name = "fahrzeug_id")
	private Integer fahrzeugId;
	@Column(name = "fahrzeug_fahrgestellnummer")
	private String fahrzeugFahrgestellnummer;
	@Column(name = "fahrzeug_kennzeichen")
	private String fahrzeugKennzeichen;
	@Column(name = "fahrzeug_typ")
	private String fahrzeugTyp;
	@Column(name = "flag_ersatzfahrzeug")
	private boolean flagErsatzfahrzeug;
	@Column(name = "flag_mechanik")
	private boolean flagMechanik;
	@Column(name = "flag_lack")
	private boolean flagLack;
	@Column(name = "flag_elektrik")
	private boolean flagElektrik;
	@Column(name = "flag_wartekunde")
	private boolean flagWartekunde;
	@Column(name = "flag_holbringservice")
	private boolean flagHolbringservice;
	@Column(name = "flag_karosserie")
	private boolean flagKarosserie;
	@Column(name = "flag_reifenwechsel")
	private boolean flagReifenwechsel;
	@Column(name = "flag_abholtermin")
	private boolean flagAbholtermin;
	/**
	 * holbringserviceUhrzeit is mapped as a full TIMESTAMP, while smsErinnerungUhrzeit below is a
	 * String, so the two times come back as different types.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "holbringservice_uhrzeit")
	private Date holbringserviceUhrzeit;
	private String bemerkung;
	private String text;
	/**
	 * werkstattAuftragNummer is an Integer, while mietwagenAuftragNummer is a String, so the
	 * second can hold any text, including leading zeros.
	 */
	@Column(name = "werkstatt_auftrag_nummer")
	private Integer werkstattAuftragNummer;
	@Column(name = "mietwagen_auftrag_nummer")
	private String mietwagenAuftragNummer;
	/**
	 * Receiver and mechanic follow the same pattern of nullable id and number. A name column
	 * exists only for the receiver.
	 */
	@Column(name = "annehmer_id")
	private Integer annehmerId;
	@Column(name = "annehmer_nummer")
	private Integer annehmerNummer;
	@Column(name = "annehmer_name")
	private String annehmerName;
	@Column(name = "monteur_id")
	private Integer monteurId;
	@Column(name = "monteur_nummer")
	private Integer monteurNummer;
	/**
	 * team is free text with no relation mapping.
	 */
	private String team;
	/**
	 * The SMS reminder spans four columns: an on/off flag, a single-character day field, a time as
	 * text and a full timestamp. Nothing in this class keeps them consistent with one another.
	 */
	@Column(name = "sms_erinnerung")
	private boolean smsErinnerung;
	@Column(name = "sms_erinnerung_tag")
	private Character smsErinnerungTag;
	@Column(name = "sms_erinnerung_uhrzeit")
	private String smsErinnerungUhrzeit;
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "sms_erinnerung_datum")
	private Date smsErinnerungDatum;
	/**
	 * The email reminder has only its on/off flag, with no day or time columns of its own.
	 */
	@Column(name = "email_erinnerung")
	private boolean emailErinnerung;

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

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public Date getAnlageAm() {
		return anlageAm;
	}

	public void setAnlageAm(Date anlageAm) {
		this.anlageAm = anlageAm;
	}

	public String getAnlageDurch() {
		return anlageDurch;
	}

	public void setAnlageDurch(String anlageDurch) {
		this.anlageDurch = anlageDurch;
	}

	public Date getLetzteAenderungAm() {
		return letzteAenderungAm;
	}

	public void setLetzteAenderungAm(Date letzteAenderungAm) {
		this.letzteAenderungAm = letzteAenderungAm;
	}

	public String getLetzteAenderungDurch() {
		return letzteAenderungDurch;
	}

	public void setLetzteAenderungDurch(String letzteAenderungDurch) {
		this.letzteAenderungDurch = letzteAenderungDurch;
	}

	public Date getTermin() {
		return termin;
	}

	public void setTermin(Date termin) {
		this.termin = termin;
	}

	public short getNummer() {
		return nummer;
	}

	public void setNummer(short nummer) {
		this.nummer = nummer;
	}

	public BigDecimal getDauer() {
		return dauer;
	}

	public void setDauer(BigDecimal dauer) {
		this.dauer = dauer;
	}

	public boolean isSplitTermin() {
		return splitTermin;
	}

	public void setSplitTermin(boolean splitTermin) {
		this.splitTermin = splitTermin;
	}

	public Integer getKundeId() {
		return kundeId;
	}

	public void setKundeId(Integer kundeId) {
		this.kundeId = kundeId;
	}

	public Integer getKundeNummer() {
		return kundeNummer;
	}

	public void setKundeNummer(Integer kundeNummer) {
		this.kundeNummer = kundeNummer;
	}

	public String getKundeName() {
		return kundeName;
	}

	public void setKundeName(String kundeName) {
		this.kundeName = kundeName;
	}

	public String getKundeSuchbegriff() {
		return kundeSuchbegriff;
	}

	public void setKundeSuchbegriff(String kundeSuchbegriff) {
		this.kundeSuchbegriff = kundeSuchbegriff;
	}

	public Integer getFahrzeugId() {
		return fahrzeugId;
	}

	public void setFahrzeugId(Integer fahrzeugId) {
		this.fahrzeugId = fahrzeugId;
	}

	public String getFahrzeugFahrgestellnummer() {
		return fahrzeugFahrgestellnummer;
	}

	public void setFahrzeugFahrgestellnummer(String fahrzeugFahrgestellnummer) {
		this.fahrzeugFahrgestellnummer = fahrzeugFahrgestellnummer;
	}

	public String getFahrzeugKennzeichen() {
		return fahrzeugKennzeichen;
	}

	public void setFahrzeugKennzeichen(String fahrzeugKennzeichen) {
		this.fahrzeugKennzeichen = fahrzeugKennzeichen;
	}

	public String getFahrzeugTyp() {
		return fahrzeugTyp;
	}

	public void setFahrzeugTyp(String fahrzeugTyp) {
		this.fahrzeugTyp = fahrzeugTyp;
	}

	public boolean isFlagErsatzfahrzeug() {
		return flagErsatzfahrzeug;
	}

	public void setFlagErsatzfahrzeug(boolean flagErsatzfahrzeug) {
		this.flagErsatzfahrzeug = flagErsatzfahrzeug;
	}

	public boolean isFlagMechanik() {
		return flagMechanik;
	}

	public void setFlagMechanik(boolean flagMechanik) {
		this.flagMechanik = flagMechanik;
	}

	public boolean isFlagLack() {
		return flagLack;
	}

	public void setFlagLack(boolean flagLack) {
		this.flagLack = flagLack;
	}

	public boolean isFlagElektrik() {
		return flagElektrik;
	}

	public void setFlagElektrik(boolean flagElektrik) {
		this.flagElektrik = flagElektrik;
	}

	public boolean isFlagWartekunde() {
		return flagWartekunde;
	}

	public void setFlagWartekunde(boolean flagWartekunde) {
		this.flagWartekunde = flagWartekunde;
	}

	public boolean isFlagHolbringservice() {
		return flagHolbringservice;
	}

	public void setFlagHolbringservice(boolean flagHolbringservice) {
		this.flagHolbringservice = flagHolbringservice;
	}

	public boolean isFlagKarosserie() {
		return flagKarosserie;
	}

	public void setFlagKarosserie(boolean flagKarosserie) {
		this.flagKarosserie = flagKarosserie;
	}

	public boolean isFlagReifenwechsel() {
		return flagReifenwechsel;
	}

	public void setFlagReifenwechsel(boolean flagReifenwechsel) {
		this.flagReifenwechsel = flagReifenwechsel;
	}

	public boolean isFlagAbholtermin() {
		return flagAbholtermin;
	}

	public void setFlagAbholtermin(boolean flagAbholtermin) {
		this.flagAbholtermin = flagAbholtermin;
	}

	public Date getHolbringserviceUhrzeit() {
		return holbringserviceUhrzeit;
	}

	public void setHolbringserviceUhrzeit(Date holbringserviceUhrzeit) {
		this.holbringserviceUhrzeit = holbringserviceUhrzeit;
	}

	public String getBemerkung() {
		return bemerkung;
	}

	public void setBemerkung(String bemerkung) {
		this.bemerkung = bemerkung;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Integer getWerkstattAuftragNummer() {
		return werkstattAuftragNummer;
	}

	public void setWerkstattAuftragNummer(Integer werkstattAuftragNummer) {
		this.werkstattAuftragNummer = werkstattAuftragNummer;
	}

	public String getMietwagenAuftragNummer() {
		return mietwagenAuftragNummer;
	}

	public void setMietwagenAuftragNummer(String mietwagenAuftragNummer) {
		this.mietwagenAuftragNummer = mietwagenAuftragNummer;
	}

	public Integer getAnnehmerId() {
		return annehmerId;
	}

	public void setAnnehmerId(Integer annehmerId) {
		this.annehmerId = annehmerId;
	}

	public Integer getAnnehmerNummer() {
		return annehmerNummer;
	}

	public void setAnnehmerNummer(Integer annehmerNummer) {
		this.annehmerNummer = annehmerNummer;
	}

	public String getAnnehmerName() {
		return annehmerName;
	}

	public void setAnnehmerName(String annehmerName) {
		this.annehmerName = annehmerName;
	}

	public Integer getMonteurId() {
		return monteurId;
	}

	public void setMonteurId(Integer monteurId) {
		this.monteurId = monteurId;
	}

	public Integer getMonteurNummer() {
		return monteurNummer;
	}

	public void setMonteurNummer(Integer monteurNummer) {
		this.monteurNummer = monteurNummer;
	}

	public String getTeam() {
		return team;
	}

	public void setTeam(String team) {
		this.team = team;
	}

	public boolean isSmsErinnerung() {
		return smsErinnerung;
	}

	public void setSmsErinnerung(boolean smsErinnerung) {
		this.smsErinnerung = smsErinnerung;
	}

	public Character getSmsErinnerungTag() {
		return smsErinnerungTag;
	}

	public void setSmsErinnerungTag(Character smsErinnerungTag) {
		this.smsErinnerungTag = smsErinnerungTag;
	}

	public String getSmsErinnerungUhrzeit() {
		return smsErinnerungUhrzeit;
	}

	public void setSmsErinnerungUhrzeit(String smsErinnerungUhrzeit) {
		this.smsErinnerungUhrzeit = smsErinnerungUhrzeit;
	}

	public Date getSmsErinnerungDatum() {
		return smsErinnerungDatum;
	}

	public void setSmsErinnerungDatum(Date smsErinnerungDatum) {
		this.smsErinnerungDatum = smsErinnerungDatum;
	}

	public boolean isEmailErinnerung() {
		return emailErinnerung;
	}

	public void setEmailErinnerung(boolean emailErinnerung) {
		this.emailErinnerung = emailErinnerung;
	}
}
