/*
 * Holds the settings for fetching files from a remote server: connection data, remote and local
 * paths, FTP transfer options, optional name and date filters, and a list of per-file entries.
 * parse reads them from a JSON object. It checks the three required keys first, fills the optional
 * ones with defaults, and builds one DownloadFile per element of the files array. Getters and
 * setters let callers adjust the object afterwards, and the entry list is handed out directly
 * rather than copied.
 */
package de.pridanex.core.microservices.filetransfer;

import de.fernausoft.commons.DateUtils;
import de.fernausoft.commons.JSONUtils;
import de.lanvotix.generic.GenericException;

import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SimpleFileDownloadParameter {
	
	// -----------------------------------------------------------------------------------------------------------------
	// Atributes
	
	private Protocol protocol;
	private String host;
	private int port;
	private String username;
	private String password;
	private String remotePath;
	private String localPath;
	private boolean delete;
	private boolean strictMode;

	// -----------------------------------------------------------------------------------------------------------------
	// Static Builder
	
	public static SimpleFileDownloadParameter parse(JSONObject parameter, Path dmsBasePath) throws GenericException {
		SimpleFileDownloadParameter params = new SimpleFileDownloadParameter();
		try {
			// protocol, host and files are checked before any value is read, so a missing key
			// stops parsing before the object is filled.
			JSONUtils.requireParameterNonNull(parameter, "protocol");
			JSONUtils.requireParameterNonNull(parameter, "host");
			JSONUtils.requireParameterNonNull(parameter, "files");
			// The protocol text must match a Protocol constant name exactly, otherwise valueOf
			// throws IllegalArgumentException, which the JSONException handler below does not
			// catch.
			params.protocol = Protocol.valueOf(parameter.getString("protocol"));
			params.host = parameter.getString("host");
			// An absent port becomes 0 and is stored unchanged.
			params.port = JSONUtils.getIntOrDefault(parameter, "port", 0);
			params.username = JSONUtils.getStringOrNull(parameter, "username");
			params.password = JSONUtils.getStringOrNull(parameter, "password");
			params.remotePath = JSONUtils.getStringOrNull(parameter, "remote-path");
			params.localPath = JSONUtils.getStringOrNull(parameter, "local-path");
			params.delete = JSONUtils.getBooleanOrDefault(parameter, "delete", false);
			params.strictMode = JSONUtils.getBooleanOrDefault(parameter, "strict-mode", false);
			// Without ftp-filetype the default is ASCII; any other text must name an FTPFileType
			// constant exactly.
			params.ftpFileType = FTPFileType.valueOf(JSONUtils.getStringOrDefault(parameter, "ftp-filetype", FTPFileType.ASCII.toString()));
			params.ftpPassiveMode = JSONUtils.getBooleanOrDefault(parameter, "ftp-passive-mode", false);
			params.filter = JSONUtils.getStringOrNull(parameter, "filter");
			// Both date bounds are optional and must match the 14-digit yyyyMMddHHmmss pattern; a
			// malformed value raises DateTimeParseException, which is not a JSONException and so
			// leaves parse unwrapped.
			String s = JSONUtils.getStringOrNull(parameter, "filter-min-date");
			if(s != null) params.filterMinDate = LocalDateTime.parse(s, DateUtils.dateTimeFormatter_yyyyMMddHHmmss);
			s = JSONUtils.getStringOrNull(parameter, "filter-max-date");
			if(s != null) params.filterMaxDate = LocalDateTime.parse(s, DateUtils.dateTimeFormatter_yyyyMMddHHmmss);
			// Each element must be a JSON object and is parsed into a DownloadFile in array order;
			// an empty array yields an empty list.
			JSONArray files = parameter.getJSONArray("files");
			for(int i = 0; i < files.length(); i++) {
				params.downloadFiles.add(DownloadFile.parse(files.getJSONObject(i)));
			}
			return params;
		} catch (JSONException e) {
			// Wraps JSON access errors in GenericException, appending the library message and
			// keeping the original as cause.
			throw new GenericException("Fehler bei der Parameterprüfung: "+e.getLocalizedMessage(), e);
		}
	}

	// Optional ----------------------------------------------------------------------------------------------------------
	
	// Ftp Optional ------------------------------------------------------------------------------------------------------
	private FTPFileType ftpFileType = FTPFileType.ASCII;
	private boolean ftpPassiveMode = false;
	
	// Filter Optional ---------------------------------------------------------------------------------------------------
	private String filter;
	private LocalDateTime filterMinDate;
	private LocalDateTime filterMaxDate;
	
	/**
	 * Starts empty so parse and addDownloadFile can append without a null check.
	 */
	private List<DownloadFile> downloadFiles = new ArrayList<DownloadFile>();
	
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

	public boolean isDelete() {
		return delete;
	}

	public void setDelete(boolean delete) {
		this.delete = delete;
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

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public List<DownloadFile> getDownloadFiles() {
		// Returns the live list, so changes made by the caller show up in this object.
		return downloadFiles;
	}

	public void setUploadFiles(List<DownloadFile> downloadFiles) {
		// A null argument leaves the current list in place; despite its name, this method replaces
		// downloadFiles.
		if(downloadFiles == null) return;
		this.downloadFiles = downloadFiles;
	}
	
	public void addDownloadFile(DownloadFile downloadFile) {
		downloadFiles.add(downloadFile);
	}

	public boolean isStrictMode() {
		return strictMode;
	}

	public void setStrictMode(boolean strictMode) {
		this.strictMode = strictMode;
	}

	public void setDownloadFiles(List<DownloadFile> downloadFiles) {
		// Unlike setUploadFiles, this stores null as given, after which addDownloadFile throws
		// NullPointerException.
		this.downloadFiles = downloadFiles;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public LocalDateTime getFilterMinDate() {
		return filterMinDate;
	}

	public void setFilterMinDate(LocalDateTime filterMinDate) {
		this.filterMinDate = filterMinDate;
	}

	public LocalDateTime getFilterMaxDate() {
		return filterMaxDate;
	}

	public void setFilterMaxDate(LocalDateTime filterMaxDate) {
		this.filterMaxDate = filterMaxDate;
	}
}
