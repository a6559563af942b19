package de.pridanex.stubs.toyota;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Base64;

import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.ssl.SslContextFactory;

/**
 * Stand-in for Toyota Germany's E-FA upload server (XFER, "e2ebridge"), which can't be reached from here. It
 * serves HTTPS on loopback under /dmsinterfaces/efaDatei/put: a PUT of multipart/form-data whose part "file"
 * carries the E-FA file, with Basic authentication of the dealer's login. A received file is kept under its
 * name in the given directory and answered with 200; a wrong login gets 401, a request without file part
 * 400, both with a text body. Its TLS key (a self-signed certificate for localhost and 127.0.0.1) is made by
 * the JDK's keytool in efa-server.p12 of the directory (password "changeit"); clients trust that file as
 * truststore. Run it alone with: java ... EFAUploadServer <port> <directory> <login> <password>
 */
public class EFAUploadServer {

	public static final String PATH = "/dmsinterfaces/efaDatei/put";
	public static final String KEYSTORE_PASSWORD = "changeit";

	private final Path directory;
	private final String login;
	private final String password;
	private final Server server;
	private final ServerConnector connector;

	public EFAUploadServer(int port, Path directory, String login, String password) throws IOException {

		this.directory = directory;
		this.login = login;
		this.password = password;
		Files.createDirectories(directory);
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(getKeyStore().toString());
		ssl.setKeyStorePassword(KEYSTORE_PASSWORD);
		ssl.setKeyStoreType("PKCS12");
		server = new Server();
		HttpConfiguration https = new HttpConfiguration();
		https.addCustomizer(new SecureRequestCustomizer(false));
		connector = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"), new HttpConnectionFactory(https));
		connector.setHost("127.0.0.1");
		connector.setPort(port);
		server.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler();
		ServletHolder holder = new ServletHolder(new UploadServlet());
		holder.getRegistration().setMultipartConfig(new MultipartConfigElement(directory.toString()));
		context.addServlet(holder, PATH);
		server.setHandler(context);
	}

	/** The keystore with the server's key; created with keytool when missing. */
	public Path getKeyStore() throws IOException {

		Path keystore = directory.resolve("efa-server.p12");
		if (!Files.exists(keystore)) {
			Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-alias", "efa",
					"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
					"-storetype", "PKCS12", "-keystore", keystore.toString(), "-storepass", KEYSTORE_PASSWORD).redirectErrorStream(true).start();
			try {
				String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool: " + output);
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		}
		return keystore;
	}

	public void start() throws Exception {

		server.start();
	}

	public void stop() throws Exception {

		server.stop();
	}

	/** https://127.0.0.1:<port>/dmsinterfaces/efaDatei/put */
	public String getUrl() {

		return "https://127.0.0.1:" + connector.getLocalPort() + PATH;
	}

	/** The directory of the received files. */
	public Path getDirectory() {

		return directory;
	}

	private class UploadServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		@Override
		protected void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

			String expected = "Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8));
			if (!expected.equals(request.getHeader("Authorization"))) {
				answer(response, HttpServletResponse.SC_UNAUTHORIZED, "Benutzername oder Passwort falsch");
				return;
			}
			Part file = request.getContentType() != null && request.getContentType().startsWith("multipart/form-data") ? request.getPart("file") : null;
			if (file == null || file.getSubmittedFileName() == null) {
				answer(response, HttpServletResponse.SC_BAD_REQUEST, "Keine Datei im Teil 'file'");
				return;
			}
			String name = Path.of(file.getSubmittedFileName()).getFileName().toString();
			try (InputStream in = file.getInputStream()) {
				Files.copy(in, directory.resolve(name), StandardCopyOption.REPLACE_EXISTING);
			}
			file.delete();
			answer(response, HttpServletResponse.SC_OK, "Datei " + name + " empfangen");
		}

		private void answer(HttpServletResponse response, int status, String text) throws IOException {

			response.setStatus(status);
			response.setContentType("text/plain; charset=UTF-8");
			response.getWriter().write(text);
		}
	}

	public static void main(String[] args) throws Exception {

		EFAUploadServer server = new EFAUploadServer(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3]);
		server.start();
		System.out.println("E-FA-Upload-Server: " + server.getUrl() + ", Truststore " + server.getKeyStore());
		server.server.join();
	}
}
