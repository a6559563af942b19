/*
 * Holds the settings for sending files to a remote server: connection data, remote path, how
 * existing targets are handled, actions after upload, FTP transfer options and the list of files
 * to send. parse reads them from JSON, requiring protocol, host and files, and passes dmsBasePath
 * on to each UploadFile.parse call. Getters and setters expose the parsed values for later
 * adjustment; the override mode and the file list both fall back to defaults instead of taking
 * null.
 */
package de.pridanex.core.microservices.filetransfer;

import de.fernausoft.commons.JSONUtils;
import de.lanvotix.generic.GenericException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleFileUploadParameter {
	
	// -----------------------------------------------------------------------------------------------------------------
	// Atributes
	
	private Protocol protocol;
	private String host;
	private int port;
	private String username;
	private String password;
	private String remotePath;
	/**
	 * Defaults to OVERRIDE, and parse and setOverrideMode fall back to the same value, so neither
	 * path leaves it null.
	 */
	private OverrideMode overrideMode = OverrideMode.OVERRIDE;
	private boolean delete;
	private boolean renameAfterUpload;

	// -----------------------------------------------------------------------------------------------------------------
	// Static Builder
	
	public static SimpleFileUploadParameter parse(JSONObject parameter, Path dmsBasePath) throws GenericException {
		SimpleFileUploadParameter params = new SimpleFileUploadParameter();
		try {
			// The three required keys are checked before any value is read.
			JSONUtils.requireParameterNonNull(parameter, "protocol");
			JSONUtils.requireParameterNonNull(parameter, "host");
			JSONUtils.requireParameterNonNull(parameter, "files");
			params.protocol = Protocol.valueOf(parameter.getString("protocol"));
			params.host = parameter.getString("host");
			params.port = JSONUtils.getIntOrDefault(parameter, "port", 0);
			params.username = JSONUtils.getStringOrNull(parameter, "username");
			params.password = JSONUtils.getStringOrNull(parameter, "password");
			params.remotePath = JSONUtils.getStringOrNull(parameter, "remote-path");
			// An absent override-mode gives OVERRIDE; present text must name an OverrideMode
			// constant, or valueOf throws IllegalArgumentException, which neither handler below
			// catches.
			params.overrideMode = OverrideMode.valueOf(JSONUtils.getStringOrDefault(parameter, "override-mode", OverrideMode.OVERRIDE.toString()));
			params.delete = JSONUtils.getBooleanOrDefault(parameter, "delete", false);
			// delete and rename-after-upload are false when absent.
			params.renameAfterUpload = JSONUtils.getBooleanOrDefault(parameter, "rename-after-upload", false);
			params.ftpFileType = FTPFileType.valueOf(JSONUtils.getStringOrDefault(parameter, "ftp-filetype", FTPFileType.ASCII.toString()));
			params.ftpPassiveMode = JSONUtils.getBooleanOrDefault(parameter, "ftp-passive-mode", false);
			JSONArray files = parameter.getJSONArray("files");
			for(int i = 0; i < files.length(); i++) {
				// dmsBasePath goes to every entry; an IOException from any entry stops parsing and
				// is wrapped below, so no partly filled object is returned.
				params.uploadFiles.add(UploadFile.parse(files.getJSONObject(i), dmsBasePath));
			}
			return params;
		} catch (JSONException e) {
			// JSON and I/O failures both become GenericException with the same message prefix and
			// the original exception as cause.
			throw new GenericException("Fehler bei der Parameterprüfung: "+e.getLocalizedMessage(), e);
		} catch (IOException e) {
			throw new GenericException("Fehler bei der Parameterprüfung: "+e.getLocalizedMessage(), e);
		}
	}

	// Optional ----------------------------------------------------------------------------------------------------------
	
	// Ftp Optional ------------------------------------------------------------------------------------------------------
	private FTPFileType ftpFileType = FTPFileType.ASCII;
	private boolean ftpPassiveMode = false;
	
	/**
	 * Starts empty so parse and addUploadFile can append without a null check.
	 */
	private List<UploadFile> uploadFiles = new ArrayList<UploadFile>();
	
	// -----------------------------------------------------------------------------------------------------------------
	// Getters and Setters

	public Protocol getProtocol() {
		return protocol;
	}

	public void setProtocol(Protocol protocol) {
		this.protocol = protocol;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}

	public OverrideMode getOverrideMode() {
		return overrideMode;
	}

	public void setOverrideMode(OverrideMode overrideMode) {
		// null maps to OVERRIDE, matching the field default and the fallback in parse.
		if(overrideMode == null) overrideMode = OverrideMode.OVERRIDE;
		this.overrideMode = overrideMode;
	}

	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
	}

	public List<UploadFile> getUploadFiles() {
		// Returns the live list, not a copy, so caller changes affect this object.
		return uploadFiles;
	}

	public void setUploadFiles(List<UploadFile> uploadFiles) {
		// A null argument leaves the current list in place, so this setter never makes uploadFiles
		// null.
		if(uploadFiles == null) return;
		this.uploadFiles = uploadFiles;
	}
	
	public void addUploadFile(UploadFile uploadFile) {
		uploadFiles.add(uploadFile);
	}

	public FTPFileType getFtpFileType() {
		return ftpFileType;
	}

	public void setFtpFileType(FTPFileType ftpFileType) {
		this.ftpFileType = ftpFileType;
	}

	public boolean isFtpPassiveMode() {
		return ftpPassiveMode;
	}

	public void setFtpPassiveMode(boolean ftpPassiveMode) {
		this.ftpPassiveMode = ftpPassiveMode;
	}

	public boolean isRenameAfterUpload() {
		return renameAfterUpload;
	}

	public void setRenameAfterUpload(boolean renameAfterUpload) {
		this.renameAfterUpload = renameAfterUpload;
	}
}
