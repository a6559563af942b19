/*
 * Maps one row of the mirror_delp table to a mutable JPA entity. It holds the logged entry's
 * company, timestamp and identifiers, its text fields, and processedState and processedLog, which
 * record how the entry was handled. The persistence provider fills and flushes the fields, and
 * callers reach them only through plain getters and setters. No method checks or derives a value.
 */
package de.pridanex.api.db.dmsmirror.entity;

import java.util.Date;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An entry of the DMS deletion log (DELP) and how the mirror processed it.
 */
@Entity
@Table(name = "mirror_delp")
public class MirrorDelp {

	/**
	 * The database assigns id on insert (IDENTITY), so a new instance holds 0 until it is
	 * persisted and flushed, and the generated value is then written back into this field.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;
	private short firma;
	/**
	 * Stored with date and time of day, unlike the date-only key columns of the invoice entities.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date datum;
	private int lfdnr;
	/**
	 * Integer rather than int, so a row without a reference loads as null.
	 */
	@Column(name = "reference_id")
	private Integer referenceId;
	private String origin;
	private String comment;
	private String record;
	private String kuerzel;
	private String program;
	private String additional1;
	private String additional2;
	/**
	 * A primitive short, so it cannot be null and a new instance starts at 0 until a state is set.
	 */
	@Column(name = "processed_state")
	private short processedState;
	@Column(name = "processed_log")
	private String processedLog;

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

	public Date getDatum() {
		return datum;
	}

	public void setDatum(Date datum) {
		this.datum = datum;
	}

	public int getLfdnr() {
		return lfdnr;
	}

	public void setLfdnr(int lfdnr) {
		this.lfdnr = lfdnr;
	}

	public Integer getReferenceId() {
		return referenceId;
	}

	public void setReferenceId(Integer referenceId) {
		this.referenceId = referenceId;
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

	public short getProcessedState() {
		return processedState;
	}

	public void setProcessedState(short processedState) {
		this.processedState = processedState;
	}

	public String getProcessedLog() {
		return processedLog;
	}

	public void setProcessedLog(String processedLog) {
		this.processedLog = processedLog;
	}

	@Override
	public String toString() {

		// Prints only the identifying fields; the text fields, processedState and processedLog are
		// left out of the output.
		return "MirrorDelp[id=" + id + ", firma=" + firma + ", datum=" + datum + ", lfdnr=" + lfdnr + ", referenceId=" + referenceId + ", origin=" + origin + "]";
	}
}
