package de.pridanex.core.microservices.filetransfer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONException;
import org.json.JSONObject;

import de.fernausoft.commons.JSONUtils;

/**
 * A local file to upload, by default under its own name. Remote path, override mode and delete
 * are null unless set for this file, then the job's values apply. JSON {"local-file" (relative to
 * the DMS base path), "remote-name", "remote-path", "override-mode", "delete"}.
 */
public class UploadFile {

	private final Path file;
	private final long size;
	private String remoteName;
	private String remotePath;
	private OverrideMode overrideMode;
	private Boolean delete;

	/**
	 * Throws when the file can't be read.
	 */
	public UploadFile(Path file) throws IOException {

		this.file = file;
		this.size = Files.size(file);
		this.remoteName = file.getFileName().toString();
	}

	public static UploadFile parse(JSONObject parameter, Path dmsBasePath) throws JSONException, IOException {

		UploadFile uploadFile = new UploadFile(dmsBasePath.resolve(parameter.getString("local-file")));
		uploadFile.remoteName = JSONUtils.getStringOrDefault(parameter, "remote-name", uploadFile.remoteName);
		uploadFile.remotePath = JSONUtils.getStringOrNull(parameter, "remote-path");
		String overrideMode = JSONUtils.getStringOrNull(parameter, "override-mode");
		if (overrideMode != null) {
			uploadFile.overrideMode = OverrideMode.valueOf(overrideMode);
		}
		uploadFile.delete = JSONUtils.getBooleanOrNull(parameter, "delete");
		return uploadFile;
	}

	public Path getFile() {

		return file;
	}

	public long getSize() {

		return size;
	}

	public String getRemoteName() {

		return remoteName;
	}

	public void setRemoteName(String remoteName) {

		this.remoteName = remoteName;
	}

	public String getRemotePath() {

		return remotePath;
	}

	public OverrideMode getOverrideMode() {

		return overrideMode;
	}

	public Boolean getDelete() {

		return delete;
	}
}
