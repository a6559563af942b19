/*
 * Exercises the file-transfer service against three listeners on two local servers that are
 * started once for the whole class: an Apache FtpServer with a plain FTP and an explicit FTPS
 * listener, and a MINA SSHD SFTP server, all serving the temporary folder remote with one user and
 * password. Each test writes files into its own subfolder of remote and calls the service, either
 * directly or through generic requests that peer builds and fire sends. It then checks the remote
 * and local folders with names and the returned file lists with byName. The ports map is filled in
 * start before any test runs and is read by peer and upload to pick the listener for each
 * protocol.
 */
package de.pridanex.core.microservices.filetransfer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import de.lanvotix.generic.GenericRequest;
import de.pridanex.api.comm.endpoint.ServiceException;
import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;

/**
 * The file-transfer service against local peers sharing one remote folder: Apache FtpServer (FTP and
 * explicit FTPS, self-signed key made at run time; it refuses RETR of files named refused*) and MINA
 * SSHD (SFTP).
 */
class FileTransferServiceTest {

	private static final String USER = "transfer";
	private static final String PASS = "geheim";
	/** Bytes that an ASCII transfer would change. */
	private static final byte[] CONTENT = { 'a', '\n', 'b', '\r', '\n', 0, (byte) 0xff, '\n' };

	/**
	 * Root folder shared by every peer; each test and each protocol run uses its own subfolder, so
	 * parameterized runs never see each other's files.
	 */
	private static Path remote;
	private static FtpServer ftpServer;
	private static SshServer sshServer;
	/**
	 * Port of the listener for each Protocol value, set once in start and read by peer and upload.
	 */
	private static final Map<Protocol, Integer> ports = new HashMap<>();
	private static ServerContext context;

	@BeforeAll
	static void start() throws Exception {

		remote = Files.createTempDirectory("remote");

		FtpServerFactory factory = TestRepository.ftpServer(remote, USER, PASS);
		// The ftplet answers 550 to any download whose argument starts with refused and returns
		// SKIP, so the file is not sent; returning null leaves every other download to the normal
		// handling.
		factory.setFtplets(new HashMap<>(Map.of("refuse", new DefaultFtplet() {

			@Override
			public FtpletResult onDownloadStart(FtpSession session, FtpRequest request) throws org.apache.ftpserver.ftplet.FtpException, IOException {

				if (request.getArgument().startsWith("refused")) {
					session.write(new DefaultFtpReply(550, "Zugriff verweigert"));
					return FtpletResult.SKIP;
				}
				return null;
			}
		})));
		// One ListenerFactory makes both FTP listeners: the first is created before the SSL
		// configuration is set, so it is plain FTP, and setting SSL and a new port afterwards
		// makes the second listener FTPS.
		ListenerFactory listener = new ListenerFactory();
		ports.put(Protocol.FTP, TestRepository.freePort());
		listener.setPort(ports.get(Protocol.FTP));
		factory.addListener("default", listener.createListener());
		listener.setSslConfiguration(TestRepository.ftps(PASS));
		ports.put(Protocol.FTPS, TestRepository.freePort());
		listener.setPort(ports.get(Protocol.FTPS));
		factory.addListener("ftps", listener.createListener());
		ftpServer = factory.createServer();
		ftpServer.start();

		sshServer = SshServer.setUpDefaultServer();
		ports.put(Protocol.SFTP, TestRepository.freePort());
		sshServer.setPort(ports.get(Protocol.SFTP));
		// The host key is generated at run time, and the password check accepts only the single
		// test user.
		sshServer.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
		sshServer.setPasswordAuthenticator((name, password, session) -> USER.equals(name) && PASS.equals(password));
		sshServer.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
		// VirtualFileSystemFactory roots each SFTP session at remote, so SFTP remote paths resolve
		// inside the same folder the tests fill.
		sshServer.setFileSystemFactory(new VirtualFileSystemFactory(remote));
		sshServer.start();

		// The server starts after the peers, from a copy of the DMS tree, with the mirror engine
		// switched off.
		context = TestRepository.start(Map.of("dms.path", TestRepository.copyDmsTree().getPath(), "db.mirrorengine.enabled", "false"));
	}

	@AfterAll
	static void stop() throws IOException {

		context.shutdown();
		ftpServer.stop();
		sshServer.stop();
	}

	/**
	 * Builds the JSON parameters of a generic request with the connection keys the service reads;
	 * passive mode is always on, so the client opens the FTP data connections.
	 */
	private static JSONObject peer(Protocol protocol, String remotePath) {

		return new JSONObject().put("protocol", protocol.name()).put("host", "127.0.0.1").put("port", ports.get(protocol)).put("username", USER).put("password", PASS).put("ftp-passive-mode", true).put("remote-path", remotePath);
	}

	/**
	 * Sends a request to the Core::FileTransfer endpoint through the generic message receiver and
	 * returns the response JSON; a failure in the service reaches the test as ServiceException.
	 */
	private static JSONObject fire(String method, JSONObject params) throws ServiceException {

		GenericRequest request = new GenericRequest("Core::FileTransfer", method);
		request.setParams(params);
		return context.getGenericMessageReceiverContext().fireGenericServerMessage(null, null, request).getResponse();
	}

	private static Set<String> names(Path dir) throws IOException {

		try (Stream<Path> files = Files.list(dir)) {
			return files.map(f -> f.getFileName().toString()).collect(Collectors.toSet());
		}
	}

	/**
	 * Keys the entries of a returned files array by file-name; Collectors.toMap throws
	 * IllegalStateException on two entries with the same name, so a duplicate in the reply fails
	 * the test.
	 */
	private static Map<String, JSONObject> byName(JSONArray files) {

		return files.toList().stream().map(f -> new JSONObject((Map<?, ?>) f)).collect(Collectors.toMap(f -> f.getString("file-name"), f -> f));
	}

	@ParameterizedTest
	@EnumSource(Protocol.class)
	void upload(Protocol protocol) throws Exception {

		// b.txt already exists remotely with the text alt, so OverrideMode.SKIP must keep it,
		// while a.txt is new.
		Path dir = Files.createDirectories(remote.resolve("up-" + protocol));
		Files.writeString(dir.resolve("b.txt"), "alt");
		Path local = Files.createTempDirectory("local");
		Path a = Files.write(local.resolve("a.txt"), CONTENT);
		Path b = Files.writeString(local.resolve("b.txt"), "neu");

		SimpleFileUploadParameter params = new SimpleFileUploadParameter();
		params.setProtocol(protocol);
		params.setHost("127.0.0.1");
		params.setPort(ports.get(protocol));
		params.setUsername(USER);
		params.setPassword(PASS);
		params.setRemotePath("up-" + protocol);
		params.setOverrideMode(OverrideMode.SKIP);
		params.setRenameAfterUpload(true);
		params.setDelete(true);
		params.setFtpFileType(FTPFileType.BINARY);
		params.setFtpPassiveMode(true);
		params.addUploadFile(new UploadFile(a));
		params.addUploadFile(new UploadFile(b));
		// With SKIP, rename after upload and delete set, the checks below expect a.txt uploaded
		// byte for byte and removed locally, and b.txt skipped remotely and kept locally; BINARY
		// leaves CONTENT's CR, LF, 0 and 0xff bytes unchanged.
		context.getFileTransferService().simpleFileUpload(params);

		assertArrayEquals(CONTENT, Files.readAllBytes(dir.resolve("a.txt")));
		assertEquals("alt", Files.readString(dir.resolve("b.txt")));
		// Only the two names in the remote folder show that no extra file is left behind after the
		// renaming upload.
		assertEquals(Set.of("a.txt", "b.txt"), names(dir));
		assertEquals(Set.of("b.txt"), names(local));

		// A remote path containing '..' is rejected with exactly this message.
		params.setRemotePath("up-" + protocol + "/../x");
		assertEquals("Keine '..' Pfade erlaubt", assertThrows(FileTransferException.class, () -> context.getFileTransferService().simpleFileUpload(params)).getMessage());
	}

	@ParameterizedTest
	@EnumSource(Protocol.class)
	void listingAndDownload(Protocol protocol) throws Exception {

		Path dir = Files.createDirectories(remote.resolve("down-" + protocol));
		// The file times are given in the system zone, so the expected file-date in the
		// yyyyMMddHHmmss pattern matches local time wherever the test runs.
		Files.setLastModifiedTime(Files.write(dir.resolve("MG_1.csv"), CONTENT), FileTime.from(LocalDateTime.of(2023, 5, 6, 7, 8, 9).atZone(ZoneId.systemDefault()).toInstant()));
		Files.setLastModifiedTime(Files.writeString(dir.resolve("GW_alt.csv"), "alt"), FileTime.from(LocalDateTime.of(2020, 1, 1, 0, 0).atZone(ZoneId.systemDefault()).toInstant()));
		Files.writeString(dir.resolve("note.txt"), "x");

		// The filter is a regular expression on the file name; note.txt does not match it, so only
		// the two csv files are listed.
		Map<String, JSONObject> listed = byName(fire("simpleFileListing", peer(protocol, "down-" + protocol).put("filter", "(MG|GW).*\\.csv")).getJSONArray("files"));
		assertEquals(Set.of("MG_1.csv", "GW_alt.csv"), listed.keySet());
		assertEquals(CONTENT.length, listed.get("MG_1.csv").getLong("file-size"));
		assertEquals("20230506070809", listed.get("MG_1.csv").getString("file-date"));

		Path local = Files.createTempDirectory("local");
		// filter-min-date drops GW_alt.csv, whose time lies before that bound, so only MG_1.csv is
		// downloaded and, with delete, removed remotely; the empty files array names nothing
		// explicitly.
		JSONObject download = peer(protocol, "down-" + protocol).put("local-path", local.toString()).put("files", new JSONArray()).put("filter", "(MG|GW).*\\.csv").put("filter-min-date", "20210101000000")
				.put("delete", true).put("ftp-filetype", "BINARY");
		assertEquals(Set.of("MG_1.csv"), byName(fire("simpleFileDownload", download).getJSONArray("files")).keySet());
		assertArrayEquals(CONTENT, Files.readAllBytes(local.resolve("MG_1.csv")));
		// The remote folder keeps the file excluded by date and the one excluded by the filter.
		assertEquals(Set.of("GW_alt.csv", "note.txt"), names(dir));

		// strict mode: a named file that is missing fails, found names pass next to filter matches
		JSONObject strict = peer(protocol, "down-" + protocol).put("local-path", local.toString()).put("strict-mode", true);
		strict.put("files", new JSONArray().put(new JSONObject().put("file-name", "fehlt.csv")));
		assertThrows(ServiceException.class, () -> fire("simpleFileDownload", strict));
		// NOTE.txt finds note.txt, so named files are matched regardless of case, and the filter
		// adds GW_alt.csv; the reply lists both.
		strict.put("files", new JSONArray().put(new JSONObject().put("file-name", "NOTE.txt"))).put("filter", "GW.*");
		assertEquals(Set.of("note.txt", "GW_alt.csv"), byName(fire("simpleFileDownload", strict).getJSONArray("files")).keySet());
	}

	@Test
	void refusedFtpDownloadIsNeitherReportedNorDeleted() throws Exception {

		// The ftplet refuses refused.csv with 550; the test expects it left out of the reply and,
		// although delete is on, still present remotely, while good.csv is downloaded and deleted.
		Path dir = Files.createDirectories(remote.resolve("refused"));
		Files.writeString(dir.resolve("refused.csv"), "r");
		Files.writeString(dir.resolve("good.csv"), "g");
		Path local = Files.createTempDirectory("local");

		JSONObject download = peer(Protocol.FTP, "refused").put("local-path", local.toString()).put("files", new JSONArray()).put("filter", ".*\\.csv").put("delete", true);
		assertEquals(Set.of("good.csv"), byName(fire("simpleFileDownload", download).getJSONArray("files")).keySet());
		assertEquals(Set.of("refused.csv"), names(dir));
		assertEquals(Set.of("good.csv"), names(local));
	}

	@Test
	void sftpDownloadSkipsSubFolder() throws Exception {

		// createDirectories returns folder/unterordner, so getParent gives folder, which holds the
		// two files next to that subfolder; the filter .* also matches the subfolder's name, yet
		// only the files are expected.
		Path dir = Files.createDirectories(remote.resolve("folder/unterordner")).getParent();
		Files.writeString(dir.resolve("a.csv"), "a");
		Files.writeString(dir.resolve("b.txt"), "b");
		Path local = Files.createTempDirectory("local");

		JSONObject download = peer(Protocol.SFTP, "folder").put("local-path", local.toString()).put("files", new JSONArray()).put("filter", ".*");
		assertEquals(Set.of("a.csv", "b.txt"), byName(fire("simpleFileDownload", download).getJSONArray("files")).keySet());
		assertEquals(Set.of("a.csv", "b.txt"), names(local));
	}

	@Test
	void uploadThroughGenericRoutingAndUnknownMethod() throws Exception {

		Path dir = Files.createDirectories(remote.resolve("generic"));
		Path file = Files.write(Files.createTempDirectory("local").resolve("c.bin"), CONTENT);

		// The files entry gives a local-file and a remote-name, so c.bin is stored as c.dat over
		// FTPS.
		JSONObject upload = peer(Protocol.FTPS, "generic").put("ftp-filetype", "BINARY").put("files", new JSONArray().put(new JSONObject().put("local-file", file.toString()).put("remote-name", "c.dat")));
		// A successful simpleFileUpload answers with a null response.
		assertNull(fire("simpleFileUpload", upload));
		assertArrayEquals(CONTENT, Files.readAllBytes(dir.resolve("c.dat")));

		// A method the endpoint does not know fails with a ServiceException naming that method.
		assertEquals("Unbekannte Funktion simpleFileRename", assertThrows(ServiceException.class, () -> fire("simpleFileRename", new JSONObject())).getMessage());
	}
}
