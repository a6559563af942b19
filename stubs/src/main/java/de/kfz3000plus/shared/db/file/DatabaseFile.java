package de.kfz3000plus.shared.db.file;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;

/**
 * Stand-in for the shared library's stored file (kfz3000plus shared), which no registry serves: one row
 * of srv_file with its content.
 */
public class DatabaseFile {

	private final int id;
	private final String name;
	private final String mediaType;
	private final int companyCode;
	private final boolean compressed;
	private final byte[] content;

	DatabaseFile(int id, String name, String mediaType, int companyCode, boolean compressed, byte[] content) {

		this.id = id;
		this.name = name;
		this.mediaType = mediaType;
		this.companyCode = companyCode;
		this.compressed = compressed;
		this.content = content;
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getMediaType() {
		return mediaType;
	}

	public int getCompanyCode() {
		return companyCode;
	}

	public void downloadToFile(Path target) throws IOException {

		try (InputStream in = compressed ? new GZIPInputStream(new ByteArrayInputStream(content)) : new ByteArrayInputStream(content)) {
			Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
		}
	}
}
