/*
 * One mail attachment: the file, the name it is sent under and an optional content type. The
 * factory methods always leave the content type null and default the name to the file's own name.
 */
package de.pridanex.api.mail;

import java.io.File;

/**
 * Dateianhang einer Mail; contentType null = aus dem Dateinamen bestimmen.
 */
public class Attachment {

	private final File file;
	private final String fileName;
	private final String contentType;

	public Attachment(File file, String fileName, String contentType) {

		this.file = file;
		this.fileName = fileName;
		this.contentType = contentType;
	}

	public static Attachment fromFile(File file) {

		return fromFile(file, file.getName());
	}

	public static Attachment fromFile(File file, String fileName) {

		return new Attachment(file, fileName, null);
	}

	public static Attachment[] fromFiles(File[] files) {

		Attachment[] attachments = new Attachment[files.length];
		for(int i = 0; i < files.length; i++) {

			// A null file stays null at the same index instead of failing, so the result always
			// has files.length slots.
			attachments[i] = files[i] == null ? null : fromFile(files[i]);
		}
		return attachments;
	}

	public File getFile() {

		return file;
	}

	public String getFileName() {

		return fileName;
	}

	public String getContentType() {

		return contentType;
	}
}
