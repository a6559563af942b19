/*
 * Holds the settings of one SMTP server and one lazily opened JavaMail transport. Parse validates
 * explicit settings and throws, while GetFernauSoftMailserver builds a server from the server
 * properties and marks it failed instead of throwing. sendMessage connects on demand and reuses an
 * open connection, so callers can send many messages and then call close. connect, sendMessage and
 * close synchronize on the instance, so the one connection is used by one thread at a time.
 */
package de.pridanex.core.mail;

import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import de.pridanex.core.ServerContext;
import de.pridanex.core.ServerProperties;
import de.pridanex.core.statics.Environment;

/**
 * Ein SMTP-Server mit seinen Zugangsdaten; hält die Verbindung offen, bis close() gerufen wird.
 */
public class SMTPServer {

	private final String host;
	private final int port;
	private final SMTPConnectionSecurity security;
	private final boolean trustHost;
	private final boolean auth;
	private final String user;
	private final String pass;
	/**
	 * Set only by GetFernauSoftMailserver; this class never checks it itself, and callers read it
	 * through isFailed.
	 */
	private final boolean failed;
	/**
	 * Null until the first connect, and null again after close.
	 */
	private Transport transport;

	private SMTPServer(String host, int port, SMTPConnectionSecurity security, boolean trustHost, boolean auth, String user, String pass, boolean failed) {

		this.host = host;
		this.port = port;
		this.security = security;
		this.trustHost = trustHost;
		this.auth = auth;
		this.user = user;
		this.pass = pass;
		this.failed = failed;
	}

	public static SMTPServer Parse(String host, Integer port, SMTPConnectionSecurity security, boolean trustHost, boolean auth, String user, String pass) throws ConfigurationException {

		if(host == null || host.isEmpty()) {

			throw new ConfigurationException("Mailserver wurde nicht angegeben");
		}
		// Rejects a null or non-positive port; there is no upper bound check.
		if(port == null || port <= 0) {

			throw new ConfigurationException("Port wurde nicht angegeben");
		}
		// Credentials are required only when auth is on; with auth off, user and pass are stored
		// but never sent.
		if(auth && (user == null || user.isEmpty() || pass == null || pass.isEmpty())) {

			throw new ConfigurationException("Benutzername und Passwort dürfen nicht leer sein");
		}
		return new SMTPServer(host, port, security, trustHost, auth, user, pass, false);
	}

	/**
	 * Der Standard-Mailserver aus den Servereinstellungen mail.secondary.*; ohne mail.secondary.enabled und Host gilt er als
	 * ausgefallen, die Mails bleiben dann im Spool.
	 */
	public static SMTPServer GetFernauSoftMailserver() {

		ServerProperties properties = ServerContext.getSingleInstance().getServerProperties();
		// TLS_REQUIRED takes priority. For example, both flags true gives STARTTLS_REQUIRED, only
		// START_TLS gives STARTTLS, and neither gives DISABLED; SSL is never chosen here.
		SMTPConnectionSecurity security = properties.getBoolean(Environment.MAIL_SERVER_SECONDARY_TLS_REQUIRED) ? SMTPConnectionSecurity.STARTTLS_REQUIRED
				: properties.getBoolean(Environment.MAIL_SERVER_SECONDARY_START_TLS) ? SMTPConnectionSecurity.STARTTLS : SMTPConnectionSecurity.DISABLED;
		Integer port = properties.getInteger(Environment.MAIL_SERVER_SECONDARY_PORT);
		// A missing or empty password property falls back to a constant from Environment.
		String pass = properties.isNotEmpty(Environment.MAIL_SERVER_SECONDARY_AUTH_PASS) ? properties.getString(Environment.MAIL_SERVER_SECONDARY_AUTH_PASS)
				: Environment.MAIL_MAILSENDER_PASSWORD;
		// The port defaults to 25 when unset. The server counts as failed when the enabled flag is
		// off or the host property is empty, and the object is built either way.
		return new SMTPServer(properties.getString(Environment.MAIL_SERVER_SECONDARY_HOST), port == null ? 25 : port, security,
				properties.getBoolean(Environment.MAIL_SERVER_SECONDARY_TRUST_HOST), properties.getBoolean(Environment.MAIL_SERVER_SECONDARY_AUTH),
				properties.getString(Environment.MAIL_SERVER_SECONDARY_AUTH_USER), pass,
				!properties.getBoolean(Environment.MAIL_SERVER_SECONDARY_ENABLED) || !properties.isNotEmpty(Environment.MAIL_SERVER_SECONDARY_HOST));
	}

	public boolean isFailed() {

		return failed;
	}

	/**
	 * Verbindet, falls noch keine Verbindung besteht.
	 */
	public synchronized void connect() throws MessagingException {

		// An open transport is reused; a closed or dropped one is replaced with one from a new
		// session.
		if(transport != null && transport.isConnected()) {

			return;
		}
		// Only SSL uses the smtps protocol; every other mode uses smtp, with STARTTLS set through
		// the properties below.
		String protocol = security == SMTPConnectionSecurity.SSL ? "smtps" : "smtp";
		Properties props = new Properties();
		props.put("mail." + protocol + ".auth", "" + auth);
		// The STARTTLS keys are always written under mail.smtp, whatever the protocol.
		props.put("mail.smtp.starttls.enable", "" + (security == SMTPConnectionSecurity.STARTTLS || security == SMTPConnectionSecurity.STARTTLS_REQUIRED));
		props.put("mail.smtp.starttls.required", "" + (security == SMTPConnectionSecurity.STARTTLS_REQUIRED));
		if(trustHost) {

			// With trustHost, the SSL layer accepts this host's certificate without validating it
			// against a certificate authority.
			props.put("mail." + protocol + ".ssl.trust", host);
		}
		transport = Session.getInstance(props).getTransport(protocol);
		transport.connect(host, port, auth ? user : null, auth ? pass : null);
	}

	public synchronized void sendMessage(Message message) throws MessagingException {

		connect();
		// Recipients come from the message's own recipient headers, not from separate arguments.
		transport.sendMessage(message, message.getAllRecipients());
	}

	public synchronized void close() {

		try {

			// Errors on closing are swallowed and the transport is nulled regardless, so the next
			// connect always opens a new one.
			if(transport != null) {

				transport.close();
			}
		} catch(MessagingException e) {

			// Verbindung ist ohnehin weg
		}
		transport = null;
	}
}
