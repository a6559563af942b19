/*
 * Mutable bean for one customer record, with a getter and setter per field and no checks or
 * conversions of its own. The @CSVEntity annotation names all 35 properties in the same order as
 * the fields below, so adding, renaming or moving a field means changing that list in step. Dates
 * and times are held apart, each a Date followed by a String time, and the last order value is a
 * BigDecimal.
 */
package de.pridanex.api.db.dmsmirror.csv;

import de.fernausoft.csv.jlcp.CSVEntity;
import java.beans.Transient;
import java.math.BigDecimal;
import java.util.Date;

/**
 * Customer record of the DMS export/change files (getCustomers.cob, changeCustomer.cob).
 */
@CSVEntity(fields = {"id", "kdnr", "anlageAmDatum", "anlageAmUhrzeit", "letzteAenderungAmDatum", "letzteAenderungAmUhrzeit", "suchbegriff", "name1", "name2", "strasse", "plzStadt", "ort", "land", "telefonPrivat", "telefonGeschaeft", "telefonMobil", "fax", "email", "anrede", "briefanrede", "briefanredename", "geburtsdatum", "ustid", "datenschutzerklaerung", "datenschutzerklaerungPost", "datenschutzerklaerungMail", "datenschutzerklaerungTelefon", "datenschutzerklaerungMessenger", "kontoart", "blz", "konto", "verkaeufernummer", "letzterAuftragAm", "letzterAuftragWert", "letzteAenderungDurch"})
public class CSVCustomer {

	// Primitive fields start at 0, or at false for the booleans, so an unset value looks the same
	// as a real 0 or false; reference fields start null.
	private int id;
	private int kdnr;
	// The date part of the creation moment; the time follows as a separate String.
	private Date anlageAmDatum;
	private String anlageAmUhrzeit;
	// Date of the last change, paired with the String time in the next field.
	private Date letzteAenderungAmDatum;
	private String letzteAenderungAmUhrzeit;
	private String suchbegriff;
	private String name1;
	private String name2;
	private String strasse;
	private String plzStadt;
	private String ort;
	private String land;
	private String telefonPrivat;
	private String telefonGeschaeft;
	private String telefonMobil;
	private String fax;
	private String email;
	// anrede and briefanrede are plain int codes; nothing here checks their range.
	private int anrede;
	private int briefanrede;
	private String briefanredename;
	private Date geburtsdatum;
	private String ustid;
	// Five boolean flags, each set on its own; setting one does not change the others.
	private boolean datenschutzerklaerung;
	private boolean datenschutzerklaerungPost;
	private boolean datenschutzerklaerungMail;
	private boolean datenschutzerklaerungTelefon;
	private boolean datenschutzerklaerungMessenger;
	// int like anrede, with no range check here, while blz and konto that follow are Strings.
	private int kontoart;
	private String blz;
	private String konto;
	private int verkaeufernummer;
	private Date letzterAuftragAm;
	// BigDecimal keeps the exact decimal value; it stays null until set.
	private BigDecimal letzterAuftragWert;
	private String letzteAenderungDurch;

	// java.beans.Transient marks the id property as transient in its bean descriptor; only the
	// getters of id and kdnr carry the mark, not their setters or any other property.
	@Transient
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	// Carries the same java.beans.Transient mark as id.
	@Transient
	public int getKdnr() {
		return kdnr;
	}

	public void setKdnr(int kdnr) {
		this.kdnr = kdnr;
	}

	// Returns the stored Date itself, not a copy, so a change the caller makes to it shows in this
	// bean.
	public Date getAnlageAmDatum() {
		return anlageAmDatum;
	}

	// Stores the given reference as is; null is accepted.
	public void setAnlageAmDatum(Date anlageAmDatum) {
		this.anlageAmDatum = anlageAmDatum;
	}

	public String getAnlageAmUhrzeit() {
		return anlageAmUhrzeit;
	}

	public void setAnlageAmUhrzeit(String anlageAmUhrzeit) {
		this.anlageAmUhrzeit = anlageAmUhrzeit;
	}

	public Date getLetzteAenderungAmDatum() {
		return letzteAenderungAmDatum;
	}

	public void setLetzteAenderungAmDatum(Date letzteAenderungAmDatum) {
		this.letzteAenderungAmDatum = letzteAenderungAmDatum;
	}

	public String getLetzteAenderungAmUhrzeit() {
		return letzteAenderungAmUhrzeit;
	}

	public void setLetzteAenderungAmUhrzeit(String letzteAenderungAmUhrzeit) {
		this.letzteAenderungAmUhrzeit = letzteAenderungAmUhrzeit;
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

	public String getPlzStadt() {
		return plzStadt;
	}

	public void setPlzStadt(String plzStadt) {
		this.plzStadt = plzStadt;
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

	// Like the other Date getters, returns the stored object itself, so callers that change it
	// change this record.
	public Date getGeburtsdatum() {
		return geburtsdatum;
	}

	public void setGeburtsdatum(Date geburtsdatum) {
		this.geburtsdatum = geburtsdatum;
	}

	public String getUstid() {
		return ustid;
	}

	public void setUstid(String ustid) {
		this.ustid = ustid;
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

	public int getKontoart() {
		return kontoart;
	}

	public void setKontoart(int kontoart) {
		this.kontoart = kontoart;
	}

	public String getBlz() {
		return blz;
	}

	public void setBlz(String blz) {
		this.blz = blz;
	}

	public String getKonto() {
		return konto;
	}

	public void setKonto(String konto) {
		this.konto = konto;
	}

	public int getVerkaeufernummer() {
		return verkaeufernummer;
	}

	public void setVerkaeufernummer(int verkaeufernummer) {
		this.verkaeufernummer = verkaeufernummer;
	}

	public Date getLetzterAuftragAm() {
		return letzterAuftragAm;
	}

	public void setLetzterAuftragAm(Date letzterAuftragAm) {
		this.letzterAuftragAm = letzterAuftragAm;
	}

	// Returns null when the value was never set; callers doing arithmetic need to check for that.
	public BigDecimal getLetzterAuftragWert() {
		return letzterAuftragWert;
	}

	public void setLetzterAuftragWert(BigDecimal letzterAuftragWert) {
		this.letzterAuftragWert = letzterAuftragWert;
	}

	public String getLetzteAenderungDurch() {
		return letzteAenderungDurch;
	}

	public void setLetzteAenderungDurch(String letzteAenderungDurch) {
		this.letzteAenderungDurch = letzteAenderungDurch;
	}
}
