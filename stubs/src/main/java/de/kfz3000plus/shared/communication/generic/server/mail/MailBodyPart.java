package de.kfz3000plus.shared.communication.generic.server.mail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.mail.internet.ContentType;

/**
 * Stand-in for the shared library's (kfz3000plus shared, served by no registry) part of a client mail: its content type,
 * its extra headers and its data, given as text or as a file.
 */
public class MailBodyPart {

	private final ContentType contentType;
	private final Map<String, String> headers;
	private final String content;
	private final File file;

	public MailBodyPart(ContentType contentType, Map<String, String> headers, String content, File file) {

		this.contentType = contentType;
		this.headers = headers;
		this.content = content;
		this.file = file;
	}

	public ContentType getContentType() {

		return contentType;
	}

	public Map<String, String> getHeaders() {

		return headers;
	}

	/**
	 * The text in the charset of the content type (UTF-8 if none), or the file's bytes.
	 */
	public InputStream getInputStream() throws IOException {

		if(file != null) {

			return new FileInputStream(file);
		}
		String charset = contentType.getParameter("charset");
		return new ByteArrayInputStream(content.getBytes(charset == null ? StandardCharsets.UTF_8.name() : charset));
	}
}
