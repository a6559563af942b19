/*
 * Maps a row of mirror_log to a JPA entity recording one change to a mirrored table. It stores the
 * company, the table name and row key, the time, the kind of change and the id of the file that
 * caused it. Instances are plain data holders, and the database generates the id on insert.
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
 * A change of the mirror (I insert, U update, D delete, M move) with the file that caused it.
 */
@Entity
@Table(name = "mirror_log")
public class MirrorLog {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private int id;
	private short company;
	@Column(name = "table_name")
	private String tableName;
	/**
	 * A primitive int, so a row key cannot be null and defaults to 0 until set.
	 */
	@Column(name = "table_pk")
	private int tablePk;
	@Temporal(TemporalType.TIMESTAMP)
	@Column(name = "log_time")
	private Date logTime;
	/**
	 * A primitive char: a new instance holds the zero character until a change type is set.
	 */
	private char type;
	/**
	 * Integer, so a change with no source file can be stored as null.
	 */
	@Column(name = "file_id")
	private Integer fileId;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public short getCompany() {
		return company;
	}

	public void setCompany(short company) {
		this.company = company;
	}

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public int getTablePk() {
		return tablePk;
	}

	public void setTablePk(int tablePk) {
		this.tablePk = tablePk;
	}

	public Date getLogTime() {
		return logTime;
	}

	public void setLogTime(Date logTime) {
		this.logTime = logTime;
	}

	public char getType() {
		return type;
	}

	public void setType(char type) {
		this.type = type;
	}

	public Integer getFileId() {
		return fileId;
	}

	public void setFileId(Integer fileId) {
		this.fileId = fileId;
	}
}
