/*
 * Captures the name, size and modification time of one file from an FTP or SFTP listing, and
 * renders them as JSON with the keys file-name, file-size and file-date. Each static builder
 * copies the three values from the library's own listing entry. The private constructor means
 * instances come only from these builders.
 */
package de.pridanex.core.microservices.filetransfer;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import de.fernausoft.commons.DateUtils;

import java.time.LocalDateTime;

import org.apache.commons.net.ftp.FTPFile;
import org.json.JSONObject;

public class DownloadedFile {
	
	// -----------------------------------------------------------------------------------------------------------------
	// Static Builder
	
	public static DownloadedFile BuildDownloadedFile(FTPFile file) {
		DownloadedFile o = new DownloadedFile();
		o.size = file.getSize();
		o.name = file.getName();
		// Apache Commons Net gives the timestamp as a Calendar, and DateUtils turns it into the
		// LocalDateTime kept in date.
		o.date = DateUtils.asLocalDateTime(file.getTimestamp());
		return o;
	}

	public static DownloadedFile BuildDownloadedFile(ChannelSftp.LsEntry file) {
		SftpATTRS attr = file.getAttrs();
		DownloadedFile o = new DownloadedFile();
		o.size = attr.getSize();
		o.name = file.getFilename();
		// JSch reports the modification time as whole seconds, so date carries no sub-second part
		// here.
		o.date = DateUtils.asLocalDateTime(attr.getMTime());
		return o;
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Atributes

	private String name;
	/**
	 * -1 marks an unset size, and both builders overwrite it.
	 */
	private long size = -1;
	private LocalDateTime date;

	// -----------------------------------------------------------------------------------------------------------------
	// Constructor

	private DownloadedFile() {
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Java object implementations

	@Override
	public String toString() {
		return "DownloadedFile [name=" + name + ", size=" + size + ", date=" + date + "]";
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Other

	public JSONObject toJSON() {
		JSONObject j = new JSONObject();
		j.put("file-name", name);
		j.put("file-size", size);
		// Uses the same yyyyMMddHHmmss formatter that the parameter classes use to parse filter
		// dates; a null date makes format throw NullPointerException.
		j.put("file-date", date.format(DateUtils.dateTimeFormatter_yyyyMMddHHmmss));
		return j;
	}

}
