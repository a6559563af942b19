/*
 * Holds the customer record of a workshop order as read from, and written back to, the DMS's
 * '|'-separated files. parse fills every field from a fixed run of columns through the DMSRecord
 * converters, and toRecord writes them back through DMSRecord.join in the same order with "KUNDE"
 * as type column, so the two column lists must be changed together or records shift. Only the
 * customer number can be changed after parsing; the other fields are read-only.
 */
package de.pridanex.core.service.manufacturer.hyundai.wa.bean;

import de.pridanex.core.utils.CobolUtils;
import java.text.ParseException;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * The customer of a workshop order (record KUNDE of the DMS export and hand-over file of the Workshop Automation).
 */
public class CustomerBean {

	/**
	 * The only field with a setter, so it is the one value callers may change before writing the
	 * record back.
	 */
	private String kundennr;
	private String infotyp;
	private String anrede;
	private String firstname;
	private String lastname;
	private String fullname;
	private String email;
	private String kontaktBriefTyp;
	private String kontaktBriefInh;
	private String kontaktBriefYN;
	private String kontaktEmailTyp;
	private String kontaktEmailInh;
	private String kontaktEmailYN;
	private String kontaktTelpTyp;
	private String kontaktTelpInh;
	private String kontaktTelpYN;
	private String kontaktTelgTyp;
	private String kontaktTelgInh;
	private String kontaktTelgYN;
	private String kontaktTelaTyp;
	private String kontaktTelaInh;
	private String kontaktTelaYN;
	private String kontaktFaxTyp;
	private String kontaktFaxInh;
	private String kontaktFaxYN;
	private String kontaktSMSTyp;
	private String kontaktSMSInh;
	private String kontaktSMSYN;
	private String kontaktAgreeYN;
	/**
	 * Column in yyyyMMdd form; null when the column is empty.
	 */
	private LocalDate kontaktAgreeDate;
	/**
	 * Primitive int, so an empty column and an explicit 0 cannot be told apart, and toRecord
	 * writes "0" for both.
	 */
	private int kontaktAgreeGuel;
	private String adresstyp;
	private String adressformattyp;
	private String plz;
	private String ort;
	private String land;
	private String strasse;
	private String fullAddress;
	/**
	 * Both timestamps use yyyyMMddHHmmss and are null when their column is empty.
	 */
	private LocalDateTime anlageDatum;
	private LocalDateTime aenderungsTS;

	public CustomerBean() {
	}

	/**
	 * The bean of the KUNDE record whose columns start at start.
	 */
	public static CustomerBean parse(String[] values, int start) throws ParseException, CobolUtils.TransformationException {
		
		// Reads exactly 40 columns, from start up to start + 39; for a record whose first column
		// is the type, as toRecord writes it, start is 1, so values[1] becomes kundennr.
		CustomerBean bean = new CustomerBean();
		// One running index keeps the reads in strict order; inserting a read anywhere shifts
		// every later field.
		int i = start;
		bean.kundennr = DMSRecord.text(values, i++);
		bean.infotyp = DMSRecord.text(values, i++);
		bean.anrede = DMSRecord.text(values, i++);
		bean.firstname = DMSRecord.text(values, i++);
		bean.lastname = DMSRecord.text(values, i++);
		bean.fullname = DMSRecord.text(values, i++);
		bean.email = DMSRecord.text(values, i++);
		bean.kontaktBriefTyp = DMSRecord.text(values, i++);
		bean.kontaktBriefInh = DMSRecord.text(values, i++);
		bean.kontaktBriefYN = DMSRecord.text(values, i++);
		bean.kontaktEmailTyp = DMSRecord.text(values, i++);
		bean.kontaktEmailInh = DMSRecord.text(values, i++);
		bean.kontaktEmailYN = DMSRecord.text(values, i++);
		bean.kontaktTelpTyp = DMSRecord.text(values, i++);
		bean.kontaktTelpInh = DMSRecord.text(values, i++);
		bean.kontaktTelpYN = DMSRecord.text(values, i++);
		bean.kontaktTelgTyp = DMSRecord.text(values, i++);
		bean.kontaktTelgInh = DMSRecord.text(values, i++);
		bean.kontaktTelgYN = DMSRecord.text(values, i++);
		bean.kontaktTelaTyp = DMSRecord.text(values, i++);
		bean.kontaktTelaInh = DMSRecord.text(values, i++);
		bean.kontaktTelaYN = DMSRecord.text(values, i++);
		bean.kontaktFaxTyp = DMSRecord.text(values, i++);
		bean.kontaktFaxInh = DMSRecord.text(values, i++);
		bean.kontaktFaxYN = DMSRecord.text(values, i++);
		bean.kontaktSMSTyp = DMSRecord.text(values, i++);
		bean.kontaktSMSInh = DMSRecord.text(values, i++);
		bean.kontaktSMSYN = DMSRecord.text(values, i++);
		bean.kontaktAgreeYN = DMSRecord.text(values, i++);
		// A malformed date or time column throws TransformationException, and a malformed number
		// throws ParseException, so one bad column rejects the whole record.
		bean.kontaktAgreeDate = DMSRecord.date(values, i++);
		bean.kontaktAgreeGuel = DMSRecord.integer(values, i++);
		bean.adresstyp = DMSRecord.text(values, i++);
		bean.adressformattyp = DMSRecord.text(values, i++);
		bean.plz = DMSRecord.text(values, i++);
		bean.ort = DMSRecord.text(values, i++);
		bean.land = DMSRecord.text(values, i++);
		bean.strasse = DMSRecord.text(values, i++);
		bean.fullAddress = DMSRecord.text(values, i++);
		bean.anlageDatum = DMSRecord.dateTime(values, i++);
		// Columns after start + 39 are ignored; too few columns make DMSRecord throw, naming the
		// missing column number and the record type.
		bean.aenderungsTS = DMSRecord.dateTime(values, i++);
		
		return bean;
	}

	/**
	 * The KUNDE record of this bean (as parse reads it).
	 */
	public String toRecord() {
		
		// Round-trips with parse only in part: empty texts come back as null, values are trimmed,
		// and '|', CR and LF inside texts turn into spaces.
		return DMSRecord.join("KUNDE", kundennr, infotyp, anrede, firstname, lastname, fullname, email, kontaktBriefTyp, kontaktBriefInh, kontaktBriefYN, kontaktEmailTyp, kontaktEmailInh, kontaktEmailYN, kontaktTelpTyp, kontaktTelpInh, kontaktTelpYN, kontaktTelgTyp, kontaktTelgInh, kontaktTelgYN, kontaktTelaTyp, kontaktTelaInh, kontaktTelaYN, kontaktFaxTyp, kontaktFaxInh, kontaktFaxYN, kontaktSMSTyp, kontaktSMSInh, kontaktSMSYN, kontaktAgreeYN, kontaktAgreeDate, kontaktAgreeGuel, adresstyp, adressformattyp, plz, ort, land, strasse, fullAddress, anlageDatum, aenderungsTS);
	}

	public String getKundennr() {
		
		return kundennr;
	}

	/**
	 * Changes only the in-memory bean; the record text reflects it after the next toRecord.
	 */
	public void setKundennr(String kundennr) {
		
		this.kundennr = kundennr;
	}

	public String getInfotyp() {
		
		return infotyp;
	}

	public String getAnrede() {
		
		return anrede;
	}

	public String getFirstname() {
		
		return firstname;
	}

	public String getLastname() {
		
		return lastname;
	}

	public String getFullname() {
		
		return fullname;
	}

	public String getEmail() {
		
		return email;
	}

	public String getKontaktBriefTyp() {
		
		return kontaktBriefTyp;
	}

	public String getKontaktBriefInh() {
		
		return kontaktBriefInh;
	}

	public String getKontaktBriefYN() {
		
		return kontaktBriefYN;
	}

	public String getKontaktEmailTyp() {
		
		return kontaktEmailTyp;
	}

	public String getKontaktEmailInh() {
		
		return kontaktEmailInh;
	}

	public String getKontaktEmailYN() {
		
		return kontaktEmailYN;
	}

	public String getKontaktTelpTyp() {
		
		return kontaktTelpTyp;
	}

	public String getKontaktTelpInh() {
		
		return kontaktTelpInh;
	}

	public String getKontaktTelpYN() {
		
		return kontaktTelpYN;
	}

	public String getKontaktTelgTyp() {
		
		return kontaktTelgTyp;
	}

	public String getKontaktTelgInh() {
		
		return kontaktTelgInh;
	}

	public String getKontaktTelgYN() {
		
		return kontaktTelgYN;
	}

	public String getKontaktTelaTyp() {
		
		return kontaktTelaTyp;
	}

	public String getKontaktTelaInh() {
		
		return kontaktTelaInh;
	}

	public String getKontaktTelaYN() {
		
		return kontaktTelaYN;
	}

	public String getKontaktFaxTyp() {
		
		return kontaktFaxTyp;
	}

	public String getKontaktFaxInh() {
		
		return kontaktFaxInh;
	}

	public String getKontaktFaxYN() {
		
		return kontaktFaxYN;
	}

	public String getKontaktSMSTyp() {
		
		return kontaktSMSTyp;
	}

	public String getKontaktSMSInh() {
		
		return kontaktSMSInh;
	}

	public String getKontaktSMSYN() {
		
		return kontaktSMSYN;
	}

	public String getKontaktAgreeYN() {
		
		return kontaktAgreeYN;
	}

	public LocalDate getKontaktAgreeDate() {
		
		return kontaktAgreeDate;
	}

	/**
	 * 0 also when the column was empty.
	 */
	public int getKontaktAgreeGuel() {
		
		return kontaktAgreeGuel;
	}

	public String getAdresstyp() {
		
		return adresstyp;
	}

	public String getAdressformattyp() {
		
		return adressformattyp;
	}

	public String getPlz() {
		
		return plz;
	}

	public String getOrt() {
		
		return ort;
	}

	public String getLand() {
		
		return land;
	}

	public String getStrasse() {
		
		return strasse;
	}

	public String getFullAddress() {
		
		return fullAddress;
	}

	/**
	 * Null when the record carried no creation timestamp.
	 */
	public LocalDateTime getAnlageDatum() {
		
		return anlageDatum;
	}

	/**
	 * Null when the record carried no change timestamp.
	 */
	public LocalDateTime getAenderungsTS() {
		
		return aenderungsTS;
	}
}
