/*
 * Moves files between the local file system and remote FTP, FTPS or SFTP servers. It can upload
 * given local files, list a remote directory, and download selected remote files. A request
 * arrives by method name in genericServletRequest, is parsed into a parameter object and is routed
 * by protocol to either the FTP-based or the SFTP-based implementation of that operation. Each
 * operation opens its own connection through connectFTP or connectSFTP, works in one remote
 * directory and closes the connection in a finally block, so calls share no connection state.
 * Downloads pick files by explicit name or by regex filter, narrow them by date, and write them
 * under a local directory whose names are checked by resolveLocalFile.
 */
package de.pridanex.core.microservices.filetransfer;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.ChannelSftp.LsEntry;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;

import de.pridanex.api.client.ClientSession;
import de.pridanex.api.client.LoginSession;
import de.pridanex.api.utils.LoggerUtils;
import de.pridanex.core.ServerContext;
import de.pridanex.core.dms.DMSEngine;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.generic.JSONMethodResponse;
import de.pridanex.core.microservices.AbstractMicroservice;
import de.fernausoft.commons.DateUtils;
import de.fernausoft.commons.Utils;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.FileTime;
import java.text.DecimalFormat;
import java.time.ZoneId;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Microservice whose only instance state is the DMS engine. The engine supplies the base path
 * handed to the request parsers and resolves default or relative local download directories.
 */
public class FileTransferService extends AbstractMicroservice {

	private static Logger logger = Logger.getLogger(FileTransferService.class);

	/**
	 * Timeout in milliseconds. It is applied as the FTP data-connection timeout, and as the SFTP
	 * socket timeout once a session is connected.
	 */
	private static int DATA_TIMEOUT = 30000;

	/**
	 * Taken from the ServerContext in the main constructor; it stays null when the no-argument
	 * constructor is used.
	 */
	private DMSEngine dmsEngine;

	/**
	 * Opens, logs in and configures an FTP or FTPS control connection; the caller owns the
	 * returned client and must log out and disconnect it. A missing host, user or password is
	 * rejected before any network access. When login or the switch to binary mode fails, the
	 * client is disconnected here before throwing, because the caller never receives it and its
	 * finally block would only see null.
	 */
	private static FTPClient connectFTP(String host, int port, String user, String pass, Protocol protocol, FTPFileType fileType, boolean passive) throws SocketException, IOException, FileTransferException {

		if (host == null || "".equals(host)) {
			throw new FileTransferException("Es wurde kein Host angegeben");
		}
		if (user == null || "".equals(user)) {
			throw new FileTransferException("Es wurde kein Benutzer angegeben");
		}
		if (pass == null || "".equals(pass)) {
			throw new FileTransferException("Es wurde kein Passwort angegeben");
		}

		FTPClient ftpClient = null;

		// The no-argument FTPSClient uses explicit TLS on the normal control port, which is why
		// callers default to port 21 for both FTP and FTPS.
		if (protocol == Protocol.FTPS) {
			ftpClient = new FTPSClient();
		} else {
			ftpClient = new FTPClient();
		}

		ftpClient.connect(host, port);

		// PBSZ 0 and PROT P must follow connect and precede any transfer, so that data connections
		// are encrypted as well as the control channel. The instanceof test only guards the cast.
		if (protocol == Protocol.FTPS && ftpClient instanceof FTPSClient) {
			FTPSClient ftpsClient = (FTPSClient) ftpClient;
			ftpsClient.execPBSZ(0);
			ftpsClient.execPROT("P");
		}

		// The data timeout is applied to each data connection opened afterwards, so setting it
		// once here covers every listing and transfer on this client.
		ftpClient.setDataTimeout(DATA_TIMEOUT);

		if (!ftpClient.login(user, pass)) {
			String reply = ftpClient.getReplyString().trim();
			ftpClient.disconnect();
			throw new FileTransferException("Login fehlgeschlagen: " + reply);
		}

		// A null or ASCII fileType sends no TYPE command and leaves the client in its default
		// ASCII mode; the directory listing passes null on purpose.
		if (fileType == FTPFileType.BINARY) {
			logger.debug("Setze den BINARY-Dateityp zur Übertragung an den Server");
			if (!ftpClient.setFileType(FTP.BINARY_FILE_TYPE)) {
				String reply = ftpClient.getReplyString().trim();
				ftpClient.disconnect();
				throw new FileTransferException("Wechsel in den Binärmodus fehlgeschlagen: " + reply);
			}
		} else {
			logger.debug("Setze den ASCII-Dateityp zur Übertragung an den Server");
		}

		// enterLocalPassiveMode only affects data connections opened later, so it can be set after
		// login; without it the client stays in active mode.
		if (passive) {
			logger.debug("Verwende den Passiv-Modus als Verbindungsart");
			ftpClient.enterLocalPassiveMode();
		} else {
			logger.debug("Verwende den Aktiv-Modus als Verbindungsart");
		}

		return ftpClient;

	}

	/**
	 * Opens a password-authenticated SSH session with JSch. The caller then opens the sftp channel
	 * on it and must disconnect both channel and session. As in connectFTP, a missing host, user
	 * or password is rejected before connecting, so an empty password is refused as well.
	 */
	private static Session connectSFTP(String host, int port, String user, String pass) throws JSchException, FileTransferException {
		if (host == null || "".equals(host)) {
			throw new FileTransferException("Es wurde kein Host angegeben");
		}
		if (user == null || "".equals(user)) {
			throw new FileTransferException("Es wurde kein Benutzer angegeben");
		}
		if (pass == null || "".equals(pass)) {
			throw new FileTransferException("Es wurde kein Passwort angegeben");
		}

		LoggerUtils.trace(logger, "connect() - Aufbau einer Verbindung");

		JSch jsch = new JSch();

		Session connection = jsch.getSession(user, host, port);

		if (pass != null) {
			connection.setPassword(pass);
		}

		Hashtable<String, String> config = new Hashtable<>();
		config.put("StrictHostKeyChecking", "no");
		connection.setConfig(config);
		// The 60-second limit covers only establishing the session; setTimeout then switches the
		// socket read timeout to DATA_TIMEOUT for all later commands.
		connection.connect(60000);
		connection.setTimeout(DATA_TIMEOUT);

		return connection;

	}

	/**
	 * Maps a remote file name onto localPath and throws when the normalized result would leave
	 * that directory or equal it. Example: base /data/in with "../x" normalizes to /data/x, which
	 * does not start with /data/in, so it throws; "" and "." normalize to the base itself and are
	 * rejected too. The returned path is localPath.resolve(fileName) without normalization, so it
	 * stays relative when localPath is relative.
	 */
	private static Path resolveLocalFile(Path localPath, String fileName) throws FileTransferException {
		Path base = localPath.toAbsolutePath().normalize();
		Path target = base.resolve(fileName).normalize();
		if (!target.startsWith(base) || target.equals(base)) {
			throw new FileTransferException("Ungültiger Dateiname für den Download: " + fileName);
		}
		return localPath.resolve(fileName);
	}

	/**
	 * Returns true when a name is to be excluded, so callers keep an entry only on false. "." and
	 * ".." are always excluded, and a null or empty filter keeps everything else. Otherwise the
	 * filter is a regex that must match the whole name, case-insensitively: ".*\\.csv" becomes
	 * "(?i).*\\.csv", so "DATA.CSV" is kept while "data.csv.bak" is excluded. A filter that
	 * already contains "?i" anywhere is used unchanged.
	 */
	private static boolean filterFileName(String fileName, String filter) {
		if (".".equals(fileName) || "..".equals(fileName)) {
			return true;
		}
		if (filter != null && !"".equals(filter)) {
			if (!filter.contains("?i")) {
				filter = "(?i)" + filter;
			}
			if (!fileName.matches(filter)) {
				return true;
			}
			return false;
		}
		return false;
	}

	public FileTransferService(ServerContext serverContext) {
		super(serverContext);
		this.dmsEngine = serverContext.getDmsEngine();
	}

	@Override
	public String getModuleName() {
		return "Core::FileTransfer";
	}

	/**
	 * Passes no context and leaves dmsEngine null. Of the public operations, upload and listing
	 * never read it; downloads read it only when localPath is null or relative. The three request
	 * handlers always read it.
	 */
	public FileTransferService() {
		super(null);
	}

	/**
	 * Routes a request by method name to one of three handlers, and any other name throws
	 * GenericException. The client and login sessions are read from the parameter and passed
	 * along.
	 */
	@Override
	public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {

		JSONObject params = parameter.getRequestParameter();
		ClientSession clientSession = parameter.getClientSession();
		LoginSession loginSession = parameter.getLoginSession();

		switch (method) {
		case "simpleFileUpload": {
			return this.simpleFileUploadGenericRequest(params, clientSession, loginSession);
		}
		case "simpleFileListing": {
			return this.simpleFileListingGenericRequest(params, clientSession, loginSession);
		}
		case "simpleFileDownload": {
			return this.simpleFileDownloadGenericRequest(params, clientSession, loginSession);
		}
		default:
			throw new GenericException("Unbekannte Funktion " + method);
		}
	}

	/**
	 * Parses the JSON with the DMS base path and runs the upload. Transfer and I/O errors become a
	 * GenericException that keeps the original message and cause, while runtime exceptions pass
	 * through unchanged. VOID is returned because success is signalled only by the absence of an
	 * exception.
	 */
	private GenericServletResponse simpleFileUploadGenericRequest(JSONObject params, ClientSession clientSession, LoginSession loginSession) throws GenericException {

		try {
			this.simpleFileUpload(SimpleFileUploadParameter.parse(params, this.dmsEngine.getDmsBasePath().toPath()));
		} catch (FileTransferException | IOException e) {
			throw new GenericException("Fehler bei der Datenübertragung: " + e.getLocalizedMessage(), e);
		}

		return GenericServletResponse.VOID;
	}

	/**
	 * Uses the same error mapping as the upload handler. Each RemoteFile becomes one JSON object
	 * in the "files" array, in the order the server listed them.
	 */
	private GenericServletResponse simpleFileListingGenericRequest(JSONObject params, ClientSession clientSession, LoginSession loginSession) throws GenericException {

		try {
			List<RemoteFile> files = this.simpleFileListing(SimpleFileListingParameter.parse(params, this.dmsEngine.getDmsBasePath().toPath()));
			JSONArray result = new JSONArray();
			for (RemoteFile remoteFile : files) {
				result.put(remoteFile.toJSON());
			}
			return JSONMethodResponse.newBuilder().put("files", result).build();
		} catch (FileTransferException | IOException e) {
			throw new GenericException("Fehler beim Verzeichnis-Listing: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * The "files" array holds only files that were written locally; an FTP file whose retrieve
	 * failed is skipped and therefore absent.
	 */
	private GenericServletResponse simpleFileDownloadGenericRequest(JSONObject params, ClientSession clientSession, LoginSession loginSession) throws GenericException {

		try {
			List<DownloadedFile> files = this.simpleFileDownload(SimpleFileDownloadParameter.parse(params, this.dmsEngine.getDmsBasePath().toPath()));
			JSONArray result = new JSONArray();

			for (DownloadedFile downloadedFile : files) {
				result.put(downloadedFile.toJSON());
			}

			return JSONMethodResponse.newBuilder().put("files", result).build();
		} catch (FileTransferException | IOException e) {
			throw new GenericException("Fehler beim Download von Dateien: " + e.getLocalizedMessage(), e);
		}
	}

	/**
	 * FTP and FTPS share one implementation, because connectFTP picks the client class from the
	 * protocol. Any other enum value throws, and a null protocol already fails in the switch with
	 * a NullPointerException.
	 */
	public void simpleFileUpload(SimpleFileUploadParameter parameter) throws FileTransferException, IOException {

		switch (parameter.getProtocol()) {
		case FTP:
		case FTPS: {
			this.simpleFileUploadFTP(parameter);
			break;
		}
		case SFTP: {
			this.simpleFileUploadSFTP(parameter);
			break;
		}
		default:
			throw new FileTransferException("Unbekanntes Übertragungsprotokoll: " + parameter.getProtocol());
		}

	}

	/**
	 * Routes by protocol exactly like simpleFileUpload, including the shared FTP/FTPS branch.
	 */
	public List<RemoteFile> simpleFileListing(SimpleFileListingParameter parameter) throws FileTransferException, IOException {
		switch (parameter.getProtocol()) {
		case FTP:
		case FTPS: {
			return this.simpleFileListingFTP(parameter);
		}
		case SFTP: {
			return this.simpleFileListingSFTP(parameter);
		}
		default:
			throw new FileTransferException("Unbekanntes Übertragungsprotokoll: " + parameter.getProtocol());
		}
	}

	/**
	 * Routes by protocol exactly like simpleFileUpload, including the shared FTP/FTPS branch.
	 */
	public List<DownloadedFile> simpleFileDownload(SimpleFileDownloadParameter parameter) throws FileTransferException, IOException {
		switch (parameter.getProtocol()) {
		case FTP:
		case FTPS: {
			return this.simpleFileDownloadFTP(parameter);
		}
		case SFTP: {
			return this.simpleFileDownloadSFTP(parameter);
		}
		default:
			throw new FileTransferException("Unbekanntes Übertragungsprotokoll: " + parameter.getProtocol());
		}
	}

	/**
	 * Uploads each file in list order over one FTP or FTPS connection. The first failing file
	 * aborts the run, and files uploaded, or locally deleted, before it remain so.
	 */
	private void simpleFileUploadFTP(SimpleFileUploadParameter parameter) throws FileTransferException, IOException {

		String host = parameter.getHost();
		int port = parameter.getPort();
		String remotePath = parameter.getRemotePath();
		if (remotePath != null) {
			// Backslashes become slashes so Windows-style remote paths can be used as FTP paths.
			remotePath = remotePath.replace('\\', '/');
		}
		boolean delete = parameter.isDelete();
		boolean renameAfterUpload = parameter.isRenameAfterUpload();
		OverrideMode overrideMode = parameter.getOverrideMode();
		List<UploadFile> uploadFiles = parameter.getUploadFiles();

		if (uploadFiles.size() == 0) {
			throw new FileTransferException("Es wurden keine Dateien für den Upload angegeben");
		}

		// Port 0 means unset and is replaced by the FTP default 21.
		if (port == 0) {
			port = 21;
		}
		if (remotePath == null || "".equals(remotePath)) {
			remotePath = ".";
		}

		// Berechnung der gesamten Transfergröße
		long transferringBytes = uploadFiles.stream().mapToLong(f -> f.getSize()).sum();

		LoggerUtils.info(logger, "{0}-Upload von {1} {2} auf Host: {3} (port: {4}). Übertragungsmodus: {6}, Datei-Modus: {7}. Gesamtgröße der zu übertragenenden Daten: {5}", parameter.getProtocol(), uploadFiles.size(),
				uploadFiles.size() > 1 ? "Dateien" : "Datei", host, port, Utils.humanReadableByteCount(transferringBytes, false), parameter.isFtpPassiveMode() ? "PASSIV" : "AKTIV", parameter.getFtpFileType());

		FTPClient ftpClient = null;
		try {
			ftpClient = connectFTP(host, port, parameter.getUsername(), parameter.getPassword(), parameter.getProtocol(), parameter.getFtpFileType(), parameter.isFtpPassiveMode());

			// The directory reached after login anchors relative upload paths, so it must be read
			// before the loop starts changing directories.
			String rootPath = ftpClient.printWorkingDirectory();
			logger.trace("Server Root-Pfad: " + rootPath);

			for (UploadFile uploadFile : uploadFiles) {

				// Per-file override mode, delete flag and remote path take precedence over the
				// request-wide values; a null per-file value falls back to the request value.
				OverrideMode localOverrideMode = uploadFile.getOverrideMode() != null ? uploadFile.getOverrideMode() : overrideMode;
				boolean localDelete = uploadFile.getDelete() != null ? uploadFile.getDelete() : delete;
				String uploadPath = uploadFile.getRemotePath() != null ? uploadFile.getRemotePath() : remotePath;

				// Rejects paths that step upward with ".."; a name that only contains two dots,
				// such as "a..b", still passes.
				if (uploadPath.contains("../") || uploadPath.contains("/..") || "..".equals(uploadPath)) {
					throw new FileTransferException("Keine '..' Pfade erlaubt");
				}

				// Example with rootPath "/home/u": "out" becomes "/home/u/out", "." or "" becomes
				// "/home/u", and "/srv/in" is used as given.
				if (!uploadPath.startsWith("/")) {
					if (!"".equals(uploadPath) && !".".equals(uploadPath)) {
						uploadPath = rootPath + "/" + uploadPath;
					} else {
						uploadPath = rootPath;
					}
				}

				// The directory change is needed because storeFile and rename below use bare file
				// names relative to it; a missing path, or a path that names a plain file, fails
				// here.
				if (!ftpClient.changeWorkingDirectory(uploadPath)) {
					throw new FileTransferException("Der angegebene Ziel-Pfad '" + uploadPath + "' ist kein Verzeichnis oder existiert nicht");
				}

				String remoteFilePath = null;
				String tmpUploadFile = null;

				// With renameAfterUpload, the data goes to a temporary name first, so the final
				// name appears only after storeFile has completed.
				if (renameAfterUpload) {
					tmpUploadFile = this.generateTempUploadFileName(uploadFile.getRemoteName());
				}

				// remoteFilePath serves only for logging and the SKIP check; the transfer itself
				// uses the bare name in the current directory.
				if (uploadPath.endsWith("/")) {
					remoteFilePath = uploadPath + uploadFile.getRemoteName();
				} else {
					remoteFilePath = uploadPath + "/" + uploadFile.getRemoteName();
				}

				LoggerUtils.trace(logger, "Upload der lokalen Datei ''{0}'' nach ''{1}''. Dateigröße: {4}, Überschreibungsmodus: {2}, Löschen nach Upload: {3}", uploadFile.getFile().toString(), remoteFilePath, localOverrideMode,
						localDelete, Utils.humanReadableByteCount(uploadFile.getSize(), false));

				// With SKIP, exactly one listed entry counts as an existing file and the upload is
				// skipped; the local file is then kept even when delete is set. For any other mode
				// no existence check is made.
				if (localOverrideMode == OverrideMode.SKIP) {
					FTPFile[] ftpFiles = ftpClient.listFiles(remoteFilePath);
					if (ftpFiles.length == 1) {
						logger.info("Die Remote-Datei '" + remoteFilePath + "' existiert bereits und ein Überschreiben wurde nicht gewünscht. Überspringe...");
						continue;
					}
				}

				try (// @formatter:off
					BufferedInputStream in = new BufferedInputStream(Files.newInputStream(uploadFile.getFile(), StandardOpenOption.READ));
				){ //@formatter:on

					if (tmpUploadFile != null) {
						logger.trace("Upload via temporärer Datei " + tmpUploadFile);
						// storeFile reports a negative server reply by returning false rather than
						// throwing, so the reply text is turned into an exception here.
						if (!ftpClient.storeFile(tmpUploadFile, in)) {
							throw new FileTransferException("Es wurde ein Fehler während der Übertragung von der Gegenstelle gemeldet: " + ftpClient.getReplyString().trim());
						}
						final String replyUpload = ftpClient.getReplyString().trim();
						logger.trace("Upload nach " + tmpUploadFile + " abgeschlossen. Gegemstelle meldet: " + replyUpload);
						logger.trace("Umbenennen nach " + remoteFilePath);
						// The rename target is the bare remote name, resolved in the current
						// directory like the temporary file.
						if (!ftpClient.rename(tmpUploadFile, uploadFile.getRemoteName())) {
							throw new FileTransferException(
									"Die temporäre Datei " + tmpUploadFile + " konnte nicht nach " + uploadFile.getRemoteName() + " umbenannt werden. Die Gegenstelle meldete: " + ftpClient.getReplyString().trim());
						}
						LoggerUtils.info(logger, "Upload der Datei ''{0}'' erfolgreich. Gegenstelle meldet: {1}", uploadFile.getRemoteName(), replyUpload + ", " + ftpClient.getReplyString().trim());
						logger.trace("Umbenennen nach " + remoteFilePath + " erfolgreich. Gegenstelle meldet: " + ftpClient.getReplyString().trim());
					} else {
						if (!ftpClient.storeFile(uploadFile.getRemoteName(), in)) {
							throw new FileTransferException("Es wurde ein Fehler während der Übertragung von der Gegenstelle gemeldet: " + ftpClient.getReplyString().trim());
						}
						logger.trace("Upload nach " + remoteFilePath + " abgeschlossen");
						LoggerUtils.info(logger, "Upload der Datei ''{0}'' erfolgreich. Gegenstelle meldet: {1}", uploadFile.getRemoteName(), ftpClient.getReplyString().trim());
					}
				}

				// The local file is deleted only after the store and any rename succeeded, because
				// every failure above throws before reaching this point.
				if (localDelete) {
					logger.trace("Löschen nach Übertragung: Lokale Datei wird gelöscht.");
					Files.delete(uploadFile.getFile());
				}

			}
			logger.info("Upload abgeschlossen");
		} catch (RuntimeException e) {
			logger.error("FTP-Übertragung fehlgeschlagen", e);
			throw e;
		} catch (Exception e) {
			logger.warn("FTP-Übertragung fehlgeschlagen: " + e.getLocalizedMessage());
			throw e;
		} finally {
			if (ftpClient != null) {
				try {
					ftpClient.logout();
				} catch (IOException e) {
				}
				try {
					ftpClient.disconnect();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * Lists one remote directory over FTP or FTPS and returns the entries that pass
	 * filterFileName, in server order. Defaults are port 21 and the login directory. connectFTP
	 * receives a null file type, so no TYPE command is sent. Without a catch block, errors
	 * propagate unlogged after cleanup.
	 */
	private List<RemoteFile> simpleFileListingFTP(SimpleFileListingParameter parameter) throws FileTransferException, IOException {

		String host = parameter.getHost();
		int port = parameter.getPort();
		String remotePath = parameter.getRemotePath();
		if (remotePath != null) {
			remotePath = remotePath.replace('\\', '/');
		}

		if (port == 0) {
			port = 21;
		}
		if (remotePath == null || "".equals(remotePath)) {
			remotePath = ".";
		}

		LoggerUtils.trace(logger, "{0} Verzeichnislisting in {1} auf Host: {2} (port: {3})", parameter.getProtocol(), remotePath, host, port);

		FTPClient ftpClient = null;
		try {
			ftpClient = connectFTP(host, port, parameter.getUsername(), parameter.getPassword(), parameter.getProtocol(), null, parameter.isFtpPassiveMode());

			// mlistDir lists the current directory, so the directory change must come first; a
			// failed change throws with the server's reply.
			if (!ftpClient.changeWorkingDirectory(remotePath)) {
				throw new FileTransferException("Der Verzeichniswechsel schlug fehl. Die Gegenstelle meldete: " + ftpClient.getReplyString().trim());
			}

			FTPFile[] files = ftpClient.mlistDir();
			List<RemoteFile> remoteFiles = new LinkedList<>();
			for (FTPFile ftpFile : files) {
				if (!filterFileName(ftpFile.getName(), parameter.getFilter())) {
					remoteFiles.add(RemoteFile.BuildRemoteFile(ftpFile));
				}
			}
			return remoteFiles;
		} finally {
			if (ftpClient != null) {
				try {
					ftpClient.logout();
				} catch (IOException e) {
				}
				try {
					ftpClient.disconnect();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Downloads selected files from one remote directory over FTP or FTPS into a local directory.
	 * A file is selected by a case-insensitive explicit name or, failing that, by the regex
	 * filter. It is then dropped if it is a directory or falls outside the optional date range.
	 * The guard below needs a filter or at least one explicit name. An empty-string filter passes
	 * the guard and, because filterFileName keeps everything for an empty filter, selects every
	 * plain file.
	 */
	private List<DownloadedFile> simpleFileDownloadFTP(SimpleFileDownloadParameter parameter) throws FileTransferException, IOException {

		if (parameter.getFilter() == null && parameter.getDownloadFiles().size() == 0) {
			throw new FileTransferException("Es wurden keine Dateien für den Download angegeben");
		}

		String host = parameter.getHost();
		int port = parameter.getPort();
		String remotePath = parameter.getRemotePath();
		String localPathStr = parameter.getLocalPath();

		Path localPath = null;
		if (remotePath != null) {
			remotePath = remotePath.replace('\\', '/');
		}
		// Example local paths: null uses the DMS temp directory, and "import/in" resolves under
		// the DMS base path. "/var/in" and "C:\\in" are used as given, because a colon is taken to
		// mark a drive.
		if (localPathStr == null) {
			// Wenn kein localPath angegeben wurde, übertragen wir die Dateien in das Tmp-Verzeichnis
			localPath = this.dmsEngine.getTmpPath();
		} else {
			if (!localPathStr.contains(":") && !localPathStr.startsWith("/")) {
				// Relative Pfade bauen wir auf dem DMS-spezifischen Basispfad auf.
				localPath = this.dmsEngine.getBasePath().resolve(localPathStr);
			} else {
				localPath = Paths.get(localPathStr);
			}
		}
		boolean delete = parameter.isDelete();
		boolean strictMode = parameter.isStrictMode();
		String filter = parameter.getFilter();

		if (port == 0) {
			port = 21;
		}
		if (remotePath == null || "".equals(remotePath)) {
			remotePath = ".";
		}

		LoggerUtils.trace(logger, "Beginne {0} Download nach {1} von Host: {2} (port: {3})", parameter.getProtocol(), localPath.toAbsolutePath().toString(), host, port);

		FTPClient ftpClient = null;
		try {
			ftpClient = connectFTP(host, port, parameter.getUsername(), parameter.getPassword(), parameter.getProtocol(), parameter.getFtpFileType(), parameter.isFtpPassiveMode());

			if (!ftpClient.changeWorkingDirectory(remotePath)) {
				throw new FileTransferException("Der Verzeichniswechsel schlug fehl. Die Gegenstelle meldete: " + ftpClient.getReplyString().trim());
			}

			// Explicit names are lower-cased so matching ignores case. A name is removed once
			// matched, so what remains afterwards are the names not found on the server.
			List<FTPFile> downloadFiles = new LinkedList<>();
			Set<String> explicitDownloadFile = new HashSet<>();
			for (DownloadFile downloadFile : parameter.getDownloadFiles()) {
				explicitDownloadFile.add(downloadFile.getFileName().toLowerCase());
			}
			FTPFile[] files = ftpClient.mlistDir();
			for (FTPFile ftpFile : files) {
				FTPFile downloadFile = null;
				// A name counts as found before the directory and date checks, so an explicitly
				// named directory or out-of-range file is not downloaded yet does not trigger
				// strict mode. When the server lists two names that differ only in case, only the
				// first is taken by name.
				if (explicitDownloadFile.contains(ftpFile.getName().toLowerCase())) {
					downloadFile = ftpFile;
					explicitDownloadFile.remove(ftpFile.getName().toLowerCase());
				} else if (filter != null && !filterFileName(ftpFile.getName(), filter)) {
					downloadFile = ftpFile;
				}

				// Both date bounds are inclusive: a file whose timestamp equals filterMinDate or
				// filterMaxDate is kept.
				if (downloadFile != null && !downloadFile.isDirectory()) {

					LoggerUtils.trace(logger, "Datei {0} wurde zum Download auf dem Server gefunden", downloadFile.getName());

					// Wenn sowohl filterMinDate, filterMaxDate und die Datei das Kriterium einhält, dann wird sie zum Download vorgemerkt.
					if (parameter.getFilterMinDate() != null && parameter.getFilterMinDate().isAfter(DateUtils.asLocalDateTime(downloadFile.getTimestamp()))) {
						LoggerUtils.trace(logger, "Datei {0} ist älter als 'filter-min-date' und wird aussortiert", downloadFile.getName());
					} else if (parameter.getFilterMaxDate() != null && parameter.getFilterMaxDate().isBefore(DateUtils.asLocalDateTime(downloadFile.getTimestamp()))) {
						LoggerUtils.trace(logger, "Datei {0} ist jünger als 'filter-max-date' und wird aussortiert", downloadFile.getName());
					} else {
						downloadFiles.add(downloadFile);
					}
				}
			}

			// Strict mode is checked after listing and before any transfer, so no local file is
			// written when an explicit name is missing.
			if (strictMode && !explicitDownloadFile.isEmpty()) {
				throw new FileTransferException("Nicht alle für den Download angegebenen Dateien wurden gefunden");
			}

			long transferringBytes = 0;
			for (FTPFile ftpFile : downloadFiles) {
				transferringBytes += ftpFile.getSize();
			}

			LoggerUtils.info(logger, "{0}-Download von {1} {2} von Host: {3} (port: {4}). Übertragungsmodus: {6}, Datei-Modus: {7}. Gesamtgröße der zu übertragenenden Daten: {5}", parameter.getProtocol(), downloadFiles.size(),
					downloadFiles.size() > 1 ? "Dateien" : "Datei", host, port, Utils.humanReadableByteCount(transferringBytes, false), parameter.isFtpPassiveMode() ? "PASSIV" : "AKTIV", parameter.getFtpFileType());

			List<DownloadedFile> downloadedFiles = new LinkedList<>();
			for (FTPFile ftpFile : downloadFiles) {

				// Each remote name passes resolveLocalFile before a local file is opened; a name
				// that would leave localPath aborts the whole download.
				Path outFile = resolveLocalFile(localPath, ftpFile.getName());
				boolean transferred;
				// Files.newOutputStream without options creates or truncates the target, so an
				// existing local file of the same name is overwritten.
				try (// @formatter:off
					BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(outFile));
				){ //@formatter:on
					transferred = ftpClient.retrieveFile(ftpFile.getName(), out);
				}
				// retrieveFile reports failure by returning false. The partial local file is then
				// removed, and the file is skipped: it is neither returned nor deleted remotely.
				if (!transferred) {
					logger.warn("Die Datei " + ftpFile.getName() + " konnte nicht übertragen werden. Die Gegenstelle meldete: " + ftpClient.getReplyString().trim());
					Files.delete(outFile);
					continue;
				}

				// Wir übertragen noch den Zeitstempel, damit dieser auch auf dem heruntergeladenen Element korrekt ist
				try {
					// The remote timestamp is interpreted in the system default zone. A failure to
					// set it is only logged, and the file still counts as downloaded.
					FileTime lastTimestamp = FileTime.from(DateUtils.toInstant(DateUtils.asLocalDateTime(ftpFile.getTimestamp()), ZoneId.systemDefault()));
					Files.setLastModifiedTime(outFile, lastTimestamp);
				} catch (IOException e) {
					logger.warn("Fehler beim Anpassen des Zeitstempels für die herunter geladene Datei " + outFile.toAbsolutePath().toString(), e);
				}

				// Remote deletion happens only after a successful retrieve. A refused delete is
				// logged, and the file is still reported as downloaded.
				if (delete) {
					if (!ftpClient.deleteFile(ftpFile.getName())) {
						logger.warn("Die entfernte Datei " + ftpFile.getName() + " konnte nicht gelöscht werden. Die Gegenstelle meldete: " + ftpClient.getReplyString().trim());
					}
				}

				DownloadedFile downloadedFile = DownloadedFile.BuildDownloadedFile(ftpFile);
				downloadedFiles.add(downloadedFile);

			}

			return downloadedFiles;

		} catch (RuntimeException e) {
			logger.error("FTP-Download fehlgeschlagen", e);
			throw e;
		} catch (Exception e) {
			logger.warn("FTP-Download fehlgeschlagen: " + e.getLocalizedMessage());
			throw e;
		} finally {
			if (ftpClient != null) {
				try {
					ftpClient.logout();
				} catch (IOException e) {
				}
				try {
					ftpClient.disconnect();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Uploads over SFTP with the same per-file precedence, ".." check, path anchoring and
	 * abort-on-first-error behaviour as the FTP variant; the default port is 22. Paths here are
	 * kept absolute and passed whole to put and rename, so no directory change is needed.
	 */
	private void simpleFileUploadSFTP(SimpleFileUploadParameter parameter) throws FileTransferException, IOException {

		String host = parameter.getHost();
		int port = parameter.getPort();
		String remotePath = parameter.getRemotePath();
		if (remotePath != null) {
			remotePath = remotePath.replace('\\', '/');
		}
		boolean delete = parameter.isDelete();
		boolean renameAfterUpload = parameter.isRenameAfterUpload();
		OverrideMode overrideMode = parameter.getOverrideMode();
		List<UploadFile> uploadFiles = parameter.getUploadFiles();

		if (uploadFiles.size() == 0) {
			throw new FileTransferException("Es wurden keine Dateien für den Upload angegeben");
		}

		if (port == 0) {
			port = 22;
		}
		if (remotePath == null || "".equals(remotePath)) {
			remotePath = ".";
		}

		// Berechnung der gesamten Transfergröße
		long transferringBytes = uploadFiles.stream().mapToLong(f -> f.getSize()).sum();

		LoggerUtils.info(logger, "{0}-Upload von {1} {2} auf Host: {3} (port: {4}). Gesamtgröße der zu übertragenenden Daten: {5}", parameter.getProtocol(), uploadFiles.size(), uploadFiles.size() > 1 ? "Dateien" : "Datei", host, port,
				Utils.humanReadableByteCount(transferringBytes, false));

		Session session = null;
		ChannelSftp channelSftp = null;
		try {
			session = connectSFTP(host, port, parameter.getUsername(), parameter.getPassword());
			// The sftp channel must be opened and connected on the session before any file
			// command; finally disconnects it before the session.
			channelSftp = (ChannelSftp) session.openChannel("sftp");
			channelSftp.connect();

			String rootPath = channelSftp.pwd();
			logger.trace("Server Root-Pfad: " + rootPath);

			for (UploadFile uploadFile : uploadFiles) {

				OverrideMode localOverrideMode = uploadFile.getOverrideMode() != null ? uploadFile.getOverrideMode() : overrideMode;
				boolean localDelete = uploadFile.getDelete() != null ? uploadFile.getDelete() : delete;
				String uploadPath = uploadFile.getRemotePath() != null ? uploadFile.getRemotePath() : remotePath;

				if (uploadPath.contains("../") || uploadPath.contains("/..") || "..".equals(uploadPath)) {
					throw new FileTransferException("Keine '..' Pfade erlaubt");
				}

				if (!uploadPath.startsWith("/")) {
					if (!"".equals(uploadPath) && !".".equals(uploadPath)) {
						uploadPath = rootPath + "/" + uploadPath;
					} else {
						uploadPath = rootPath;
					}
				}

				SftpATTRS attr = null;
				try {
					// lstat does not follow symbolic links, so a link that points to a directory
					// fails the isDir check. A missing path surfaces as SftpException and is
					// reported as not existing.
					attr = channelSftp.lstat(uploadPath);
					if (!attr.isDir()) {
						throw new FileTransferException("Der angegebene Ziel-Pfad '" + uploadPath + "' ist kein Verzeichnis");
					}
				} catch (SftpException e) {
					throw new FileTransferException("Der angegebene Ziel-Pfad '" + uploadPath + "' exsitiert nicht", e);
				}

				String remoteFilePath = null;
				String tmpUploadFilePath = null;
				// The temporary file is placed in the target directory, so the rename stays within
				// it. Example: uploadPath "/in" and name "a.txt" give "/in/a.txt" and a temporary
				// path such as "/in/in_progress_0000043.upload".
				if (uploadPath.endsWith("/")) {
					remoteFilePath = uploadPath + uploadFile.getRemoteName();
					if (renameAfterUpload) {
						tmpUploadFilePath = uploadPath + this.generateTempUploadFileName(uploadFile.getRemoteName());
					}
				} else {
					remoteFilePath = uploadPath + "/" + uploadFile.getRemoteName();
					if (renameAfterUpload) {
						tmpUploadFilePath = uploadPath + "/" + this.generateTempUploadFileName(uploadFile.getRemoteName());
					}
				}

				LoggerUtils.trace(logger, "Upload der lokalen Datei ''{0}'' nach ''{1}'' (via temporärer Datei ''{5}''). Dateigröße: {4}, Überschreibungsmodus: {2}, Löschen nach Upload: {3}", uploadFile.getFile().toString(), remoteFilePath,
						localOverrideMode, localDelete, Utils.humanReadableByteCount(uploadFile.getSize(), false), tmpUploadFilePath);

				// ls on a missing path throws SSH_FX_NO_SUCH_FILE, which leaves the empty vector
				// and lets the upload proceed; any other SFTP error is rethrown. Exactly one entry
				// means the file exists and is skipped.
				if (localOverrideMode == OverrideMode.SKIP) {
					@SuppressWarnings("rawtypes")
					Vector files = new Vector();
					try {
						files = channelSftp.ls(remoteFilePath);
					} catch (SftpException e) {
						// Die Remote-Datei existiert noch nicht
						if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE) {
							throw e;
						}
					}
					if (files.size() == 1) {
						logger.info("Die Remote-Datei '" + remoteFilePath + "' existiert bereits und ein Überschreiben wurde nicht gewünscht. Überspringe...");
						continue;
					}
				}

				try (// @formatter:off
					BufferedInputStream in = new BufferedInputStream(Files.newInputStream(uploadFile.getFile(), StandardOpenOption.READ));
				){ //@formatter:on

					if (tmpUploadFilePath != null) {
						logger.trace("Upload via temporärer Datei " + tmpUploadFilePath);
						// put and rename throw SftpException on failure instead of returning a
						// flag; the outer catch turns that into an IOException.
						channelSftp.put(in, tmpUploadFilePath);
						logger.trace("Upload nach " + tmpUploadFilePath + " abgeschlossen. Umbenennen nach " + remoteFilePath);
						channelSftp.rename(tmpUploadFilePath, remoteFilePath);
						LoggerUtils.info(logger, "Upload der Datei ''{0}'' erfolgreich", uploadFile.getRemoteName());
						logger.trace("Umbenennen nach " + remoteFilePath + " erfolgreich");
					} else {
						channelSftp.put(in, remoteFilePath);
						LoggerUtils.info(logger, "Upload der Datei ''{0}'' erfolgreich", uploadFile.getRemoteName());
						logger.trace("Upload nach " + remoteFilePath + " abgeschlossen");
					}
				}

				// As in the FTP variant, the local file is deleted only after put and any rename
				// succeeded.
				if (localDelete) {
					logger.trace("Löschen nach Übertragung: Lokale Datei wird gelöscht.");
					Files.delete(uploadFile.getFile());
				}
			}
			logger.info("Upload abgeschlossen");
		} catch (RuntimeException e) {
			logger.error("SFTP-Übertragung fehlgeschlagen", e);
			throw e;
		} catch (JSchException e) {
			logger.warn("SFTP-Übertragung fehlgeschlagen. Fehler während der Kommunikation mit dem remote host: " + e.getLocalizedMessage());
			throw new IOException("Fehler während der Kommunikation mit dem remote host", e);
		} catch (SftpException e) {
			logger.warn("SFTP-Übertragung fehlgeschlagen. Fehler während des Uploads: " + e.getLocalizedMessage());
			throw new IOException("Fehler während des Uploads", e);
		} finally {
			if (channelSftp != null) {
				channelSftp.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}
		}

	}

	/**
	 * Lists a remote directory over SFTP with the same filterFileName rules as the FTP variant;
	 * the default port is 22. ls is called on the path directly without changing directory. JSch
	 * and SFTP errors are wrapped in IOException and are not logged.
	 */
	private List<RemoteFile> simpleFileListingSFTP(SimpleFileListingParameter parameter) throws FileTransferException, IOException {

		String host = parameter.getHost();
		int port = parameter.getPort();
		String remotePath = parameter.getRemotePath();
		if (remotePath != null) {
			remotePath = remotePath.replace('\\', '/');
		}

		if (port == 0) {
			port = 22;
		}
		if (remotePath == null || "".equals(remotePath)) {
			remotePath = ".";
		}

		LoggerUtils.trace(logger, "{0} Verzeichnislisting in {1} auf Host: {2} (port: {3})", parameter.getProtocol(), remotePath, host, port);

		Session session = null;
		ChannelSftp channelSftp = null;

		try {
			session = connectSFTP(host, port, parameter.getUsername(), parameter.getPassword());
			channelSftp = (ChannelSftp) session.openChannel("sftp");
			channelSftp.connect();

			@SuppressWarnings("unchecked")
			Vector<LsEntry> files = channelSftp.ls(remotePath);
			List<RemoteFile> remoteFiles = new LinkedList<>();
			for (LsEntry sftpFile : files) {
				if (filterFileName(sftpFile.getFilename(), parameter.getFilter())) {
					continue;
				}
				remoteFiles.add(RemoteFile.BuildRemoteFile(sftpFile));
			}
			return remoteFiles;
		} catch (JSchException e) {
			throw new IOException("Fehler während der Kommunikation mit dem remote host", e);
		} catch (SftpException e) {
			throw new IOException("Fehler während des Verarbeitung des Befehls", e);
		} finally {
			if (channelSftp != null) {
				channelSftp.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}
		}
	}

	/**
	 * Downloads over SFTP with the same guard, local-path, selection, strict-mode and inclusive
	 * date rules as the FTP variant. Here the dates come from the entry's modification time. A
	 * failing get or rm throws and ends the whole run rather than skipping one file.
	 */
	private List<DownloadedFile> simpleFileDownloadSFTP(SimpleFileDownloadParameter parameter) throws FileTransferException, IOException {

		if (parameter.getFilter() == null && parameter.getDownloadFiles().size() == 0) {
			throw new FileTransferException("Es wurden keine Dateien für den Download angegeben");
		}

		String host = parameter.getHost();
		int port = parameter.getPort();
		String remotePath = parameter.getRemotePath();
		String localPathStr = parameter.getLocalPath();

		Path localPath = null;
		if (remotePath != null) {
			remotePath = remotePath.replace('\\', '/');
		}

		if (localPathStr == null) {
			// Wenn kein localPath angegeben wurde, übertragen wir die Dateien in das Tmp-Verzeichnis
			localPath = this.dmsEngine.getTmpPath();
		} else {
			if (!localPathStr.contains(":") && !localPathStr.startsWith("/")) {
				// Relative Pfade bauen wir auf dem DMS-spezifischen Basispfad auf.
				localPath = this.dmsEngine.getBasePath().resolve(localPathStr);
			} else {
				localPath = Paths.get(localPathStr);
			}
		}
		boolean delete = parameter.isDelete();
		boolean strictMode = parameter.isStrictMode();
		String filter = parameter.getFilter();

		if (port == 0) {
			port = 22;
		}
		if (remotePath == null || "".equals(remotePath)) {
			remotePath = ".";
		}

		LoggerUtils.trace(logger, "{0} Download nach {1} von Host: {2} (port: {3})", parameter.getProtocol(), localPath.toAbsolutePath().toString(), host, port);

		Session session = null;
		ChannelSftp channelSftp = null;
		try {
			session = connectSFTP(host, port, parameter.getUsername(), parameter.getPassword());
			channelSftp = (ChannelSftp) session.openChannel("sftp");
			channelSftp.connect();

			// After cd, ls(".") and the later get and rm calls all use bare names relative to this
			// directory.
			channelSftp.cd(remotePath);

			List<LsEntry> downloadFiles = new LinkedList<>();
			Set<String> explicitDownloadFile = new HashSet<>();
			for (DownloadFile downloadFile : parameter.getDownloadFiles()) {
				explicitDownloadFile.add(downloadFile.getFileName().toLowerCase());
			}
			@SuppressWarnings("unchecked")
			Vector<LsEntry> files = channelSftp.ls(".");
			for (LsEntry sftpFile : files) {
				LsEntry downloadFile = null;
				if (explicitDownloadFile.contains(sftpFile.getFilename().toLowerCase())) {
					downloadFile = sftpFile;
					explicitDownloadFile.remove(sftpFile.getFilename().toLowerCase());
				} else if (filter != null && !filterFileName(sftpFile.getFilename(), filter)) {
					downloadFile = sftpFile;
				}
				if (downloadFile != null && !downloadFile.getAttrs().isDir()) {

					LoggerUtils.trace(logger, "Datei {0} wurde zum Download auf dem Server gefunden", downloadFile.getFilename());

					// Wenn sowohl filterMinDate, filterMaxDate und die Datei das Kriterium einhält, dann wird sie zum Download vorgemerkt.
					if (parameter.getFilterMinDate() != null && parameter.getFilterMinDate().isAfter(DateUtils.asLocalDateTime(downloadFile.getAttrs().getMTime()))) {
						LoggerUtils.trace(logger, "Datei {0} ist älter als 'filter-min-date' und wird aussortiert", downloadFile.getFilename());
						continue;
					}
					if (parameter.getFilterMaxDate() != null && parameter.getFilterMaxDate().isBefore(DateUtils.asLocalDateTime(downloadFile.getAttrs().getMTime()))) {
						LoggerUtils.trace(logger, "Datei {0} ist jünger als 'filter-max-date' und wird aussortiert", downloadFile.getFilename());
						continue;
					}

					downloadFiles.add(downloadFile);

				}

			}

			if (strictMode && !explicitDownloadFile.isEmpty()) {
				throw new FileTransferException("Nicht alle für den Doanload angegebenen Dateien wurden gefunden");
			}

			long transferringBytes = 0;
			for (LsEntry sftpFile : downloadFiles) {
				transferringBytes += sftpFile.getAttrs().getSize();
			}

			LoggerUtils.info(logger, "{0}-Download von {1} {2} von Host: {3} (port: {4}). Gesamtgröße der zu übertragenenden Daten: {5}", parameter.getProtocol(), downloadFiles.size(), downloadFiles.size() > 1 ? "Dateien" : "Datei", host,
					port, Utils.humanReadableByteCount(transferringBytes, false));

			List<DownloadedFile> downloadedFiles = new LinkedList<>();
			for (LsEntry sftpFile : downloadFiles) {

				// The same name check as in the FTP path runs before the output file is opened.
				Path outFile = resolveLocalFile(localPath, sftpFile.getFilename());
				try (// @formatter:off
					BufferedOutputStream out = new BufferedOutputStream(Files.newOutputStream(outFile));
				){ //@formatter:on
					// get streams the remote file into out. If it throws, try-with-resources
					// closes the stream, and the partly written local file stays on disk.
					channelSftp.get(sftpFile.getFilename(), out);
				}

				// Wir übertragen noch den Zeitstempel, damit dieser auch auf dem heruntergeladenen Element korrekt ist
				try {
					// getMTime is the SFTP modification time in seconds; it is interpreted in the
					// system default zone, and a failure here is only logged.
					FileTime lastTimestamp = FileTime.from(DateUtils.toInstant(DateUtils.asLocalDateTime(sftpFile.getAttrs().getMTime()), ZoneId.systemDefault()));
					Files.setLastModifiedTime(outFile, lastTimestamp);
				} catch (IOException e) {
					logger.warn("Fehler beim Anpassen des Zeitstempels für die herunter geladene Datei " + outFile.toAbsolutePath().toString(), e);
				}

				// rm runs only after get succeeded; if rm throws, the local copy has already been
				// written, yet the run still ends with an IOException.
				if (delete) {
					channelSftp.rm(sftpFile.getFilename());
				}

				DownloadedFile downloadedFile = DownloadedFile.BuildDownloadedFile(sftpFile);
				downloadedFiles.add(downloadedFile);

			}

			return downloadedFiles;

		} catch (RuntimeException e) {
			logger.error("SFTP-Download fehlgeschlagen", e);
			throw e;
		} catch (JSchException e) {
			logger.warn("SFTP-Download fehlgeschlagen. Fehler während der Kommunikation mit dem remote host: " + e.getLocalizedMessage());
			throw new IOException("Fehler während der Kommunikation mit dem remote host", e);
		} catch (SftpException e) {
			logger.warn("SFTP-Download fehlgeschlagen. Fehler während des Verarbeitung des Befehls: " + e.getLocalizedMessage());
			throw new IOException("Fehler während des Verarbeitung des Befehls", e);
		} finally {
			if (channelSftp != null) {
				channelSftp.disconnect();
			}
			if (session != null) {
				session.disconnect();
			}
		}
	}

	/**
	 * Builds "in_progress_" followed by a zero-padded seven-digit random number and ".upload".
	 * Example: Math.random() * 9999999 = 42.7 is rounded half-even by DecimalFormat to 43 and
	 * padded to "0000043", giving "in_progress_0000043.upload".
	 */
	private String generateTempUploadFileName(String originalFileName) {
		DecimalFormat df = new DecimalFormat("0000000");
		return "in_progress_" + df.format(Math.random() * 9999999) + ".upload";
	}

	public static void main(String[] args) throws FileTransferException, IOException {
	}
}
