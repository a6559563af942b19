/*
 * Holds one row of the deletion log as plain bean properties. Nine of its eleven fields are text
 * and are kept as written. The annotation lists all eleven property names in the same order as the
 * fields are declared, so a field that is added, renamed or removed needs the same change in that
 * list.
 */
package de.pridanex.api.db.dmsmirror.csv;

import de.fernausoft.csv.jlcp.CSVEntity;

/**
 * Record of the DMS deletion log export (getDeletedRecords.cob).
 */
@CSVEntity(fields = {"date", "time", "ldfnr", "id", "origin", "comment", "record", "kuerzel", "program", "additional1", "additional2"})
public class CSVDelp {

	// date and time are two separate strings. This type does no parsing or format check on either.
	private String date;
	private String time;
	// ldfnr is a primitive int, so a row that never sets it leaves 0. id is boxed and stays null
	// in that case, which lets a caller tell an absent id from id 0.
	private int ldfnr;
	private Integer id;
	private String origin;
	private String comment;
	private String record;
	private String kuerzel;
	private String program;
	private String additional1;
	private String additional2;

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public int getLdfnr() {
		return ldfnr;
	}

	public void setLdfnr(int ldfnr) {
		this.ldfnr = ldfnr;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getRecord() {
		return record;
	}

	public void setRecord(String record) {
		this.record = record;
	}

	public String getKuerzel() {
		return kuerzel;
	}

	public void setKuerzel(String kuerzel) {
		this.kuerzel = kuerzel;
	}

	public String getProgram() {
		return program;
	}

	public void setProgram(String program) {
		this.program = program;
	}

	public String getAdditional1() {
		return additional1;
	}

	public void setAdditional1(String additional1) {
		this.additional1 = additional1;
	}

	public String getAdditional2() {
		return additional2;
	}

	public void setAdditional2(String additional2) {
		this.additional2 = additional2;
	}
}
