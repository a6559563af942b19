/*
 * Value object for a remote directory listing request. parse requires protocol and host, reads the
 * optional keys with defaults, and wraps JSON errors in a GenericException with a German message
 * prefix. The setters let callers adjust the values after parsing.
 */
package de.pridanex.core.microservices.filetransfer;

import java.nio.file.Path;

import org.json.JSONException;
import org.json.JSONObject;

import de.fernausoft.commons.JSONUtils;
import de.lanvotix.generic.GenericException;

/**
 * Parameters of a directory listing, read from a JSON request by parse (keys as for a download:
 * protocol and host required; port, username, password, remote-path, ftp-passive-mode, filter).
 */
public class SimpleFileListingParameter {

	private Protocol protocol;
	private String host;
	/**
	 * 0 when the request gives no port.
	 */
	private int port;
	private String username;
	private String password;
	private String remotePath;
	private boolean ftpPassiveMode;
	private String filter;

	public static SimpleFileListingParameter parse(JSONObject parameter, Path dmsBasePath) throws GenericException {

		SimpleFileListingParameter params = new SimpleFileListingParameter();
		try {
			JSONUtils.requireParameterNonNull(parameter, "protocol");
			JSONUtils.requireParameterNonNull(parameter, "host");
			// valueOf is case sensitive: "SFTP" parses, but "sftp" throws
			// IllegalArgumentException. That exception is not a JSONException, so it passes
			// through without being wrapped.
			params.protocol = Protocol.valueOf(parameter.getString("protocol"));
			params.host = parameter.getString("host");
			// Missing optional keys give port 0, null for the strings and false for passive mode.
			params.port = JSONUtils.getIntOrDefault(parameter, "port", 0);
			params.username = JSONUtils.getStringOrNull(parameter, "username");
			params.password = JSONUtils.getStringOrNull(parameter, "password");
			params.remotePath = JSONUtils.getStringOrNull(parameter, "remote-path");
			params.ftpPassiveMode = JSONUtils.getBooleanOrDefault(parameter, "ftp-passive-mode", false);
			params.filter = JSONUtils.getStringOrNull(parameter, "filter");
			return params;
		} catch (JSONException e) {
			// The message is the German prefix plus the JSON library's own message, and the
			// original exception is kept as the cause.
			throw new GenericException("Fehler bei der Parameterprüfung: " + e.getLocalizedMessage(), e);
		}
	}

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

	public boolean isFtpPassiveMode() {

		return ftpPassiveMode;
	}

	public void setFtpPassiveMode(boolean ftpPassiveMode) {

		this.ftpPassiveMode = ftpPassiveMode;
	}

	public String getFilter() {

		return filter;
	}
}
