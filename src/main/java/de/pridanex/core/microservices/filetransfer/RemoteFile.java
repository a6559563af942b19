/*
 * Describes one entry of an FTP or SFTP directory listing (its name, kind, size and modification
 * time) and renders it as JSON. Each builder maps the library's type information onto the private
 * FileType enum. The size is copied only for regular files and entries of unknown kind, so
 * directories and symbolic links keep -1. toJSON then reduces the kind to a one-letter code next
 * to the same name, size and date keys.
 */
package de.pridanex.core.microservices.filetransfer;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpATTRS;

import de.fernausoft.commons.DateUtils;

import java.time.LocalDateTime;

import org.apache.commons.net.ftp.FTPFile;
import org.json.JSONObject;

public class RemoteFile {
	
	// -----------------------------------------------------------------------------------------------------------------
	// Static Builder
	
	public static RemoteFile BuildRemoteFile(FTPFile file) {
		RemoteFile o = new RemoteFile();
		// The FTP type constant decides both the kind and whether the listed size is taken; an
		// unrecognised constant falls to UNKNOWN but still keeps its size.
		switch (file.getType()) {
		case FTPFile.FILE_TYPE:
			o.type = FileType.REGULAR;
			o.size = file.getSize();
			break;
		case FTPFile.DIRECTORY_TYPE:
			o.type = FileType.DIRECTORY;
			break;
		case FTPFile.SYMBOLIC_LINK_TYPE:
			o.type = FileType.SYMBOLIC_LINK;
			break;
		default:
			o.type = FileType.UNKNOWN;
			o.size = file.getSize();
			break;
		}
		o.name = file.getName();
		o.date = DateUtils.asLocalDateTime(file.getTimestamp());
		return o;
	}

	public static RemoteFile BuildRemoteFile(ChannelSftp.LsEntry file) {
		SftpATTRS attr = file.getAttrs();
		RemoteFile o = new RemoteFile();
		// The checks run in the order regular, directory, link, so the first matching test decides
		// the kind; anything matching none becomes UNKNOWN and keeps its size.
		if (attr.isReg()) {
			o.type = FileType.REGULAR;
			o.size = attr.getSize();
		} else if (attr.isDir()) {
			o.type = FileType.DIRECTORY;
		} else if (attr.isLink()) {
			o.type = FileType.SYMBOLIC_LINK;
		} else {
			o.type = FileType.UNKNOWN;
			o.size = attr.getSize();
		}
		o.name = file.getFilename();
		o.date = DateUtils.asLocalDateTime(attr.getMTime());
		return o;
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Atributes

	private String name;
	private FileType type;
	/**
	 * Stays -1 for directories and symbolic links and then appears as file-size -1 in the JSON.
	 */
	private long size = -1;
	private LocalDateTime date;

	// -----------------------------------------------------------------------------------------------------------------
	// Constructor

	private RemoteFile() {
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Java object implementations

	@Override
	public String toString() {
		return "RemoteFile [name=" + name + ", size=" + size + ", date=" + date + ", type=" + type + "]";
	}

	// -----------------------------------------------------------------------------------------------------------------
	// Interne Hilfsmittel

	private enum FileType {
		/**
		 * Private, so callers see the kind only through toString and the file-type letter written
		 * by toJSON.
		 */
		REGULAR, DIRECTORY, SYMBOLIC_LINK, UNKNOWN
	}
	
	// -----------------------------------------------------------------------------------------------------------------
	// Other

	public JSONObject toJSON() {
		JSONObject j = new JSONObject();
		j.put("file-name", name);
		j.put("file-size", size);
		j.put("file-date", date.format(DateUtils.dateTimeFormatter_yyyyMMddHHmmss));
		// Every builder branch sets type, so this switch never receives null: REGULAR gives f,
		// DIRECTORY gives d, SYMBOLIC_LINK gives l, and UNKNOWN reaches the default u.
		switch (type) {
		case REGULAR:
			j.put("file-type", "f");
			break;
		case DIRECTORY:
			j.put("file-type", "d");
			break;
		case SYMBOLIC_LINK:
			j.put("file-type", "l");
			break;
		default:
			j.put("file-type", "u");
			break;
		}
		return j;
	}

}
