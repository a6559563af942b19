/*
 * Sends e-mail for the server through a MailTransporter and keeps its SMTP settings in step with
 * the configuration. The engine lifecycle runs initEngine, which reads the config and builds the
 * transporter, then startEngine, which starts it and registers this object as the generic receiver
 * "mailserver", and finally shutdownEngine. Each outgoing path builds a MimeMessage and ends in
 * send(Message): the JSON "sendMail" request, the String and InternetAddress send overloads, and
 * the templated system notifications. send(Message) checks size, sender, date and recipients
 * before queueing. The default sender is shared state: set at init and replaced by applied config
 * changes.
 */
package de.pridanex.core.mail;

import de.pridanex.api.dms.bean.Firma;
import de.pridanex.api.mail.Attachment;
import de.pridanex.api.mail.MailServer;
import de.pridanex.api.mail.SpecialRecipient;
import de.pridanex.core.Messages;
import de.pridanex.core.ServerContext;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEntry.Result;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.config.ConfigurationListener;
import de.pridanex.core.dms.DMSRuntimeException;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.generic.GenericServlet;
import de.pridanex.core.generic.GenericServletParameter;
import de.pridanex.core.statics.ServerConstants;
import de.pridanex.core.utils.Utils;
import de.fernausoft.commons.config.Config;
import de.fernausoft.commons.crypt.CrypterException;
import de.lanvotix.generic.GenericException;
import de.lanvotix.generic.GenericServletResponse;
import de.kfz3000plus.shared.communication.generic.server.mail.MailBodyPart;
import de.kfz3000plus.shared.communication.generic.server.mail.MailMessage;
import de.kfz3000plus.shared.config.ServerConfigurationParameter;
import de.kfz3000plus.shared.dto.EmployeeDto;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileTypeMap;
import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.output.CountingOutputStream;
import org.apache.commons.io.output.NullOutputStream;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.validator.routines.EmailValidator;
import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Default Implementierung der {@link MailEngine}.
 */
public class DefaultMailEngine extends AbstractServerEngine implements ConfigurationListener, MailEngine, GenericServlet {
    // Logging
    private static Logger logger = Logger.getLogger(DefaultMailEngine.class);

    /**
     * Used only for the date line of notification mails. SimpleDateFormat is not thread-safe and
     * this instance is a shared static, so its use below is wrapped in a synchronized block on it.
     */
    private static SimpleDateFormat internalMailDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    // MESSAGE SIZE LIMITER
    // Maximale Größe einer Mail (auf 10 MB begrenzen)
    private static long MESSAGE_SIZE_LIMIT = 10 * 1024 * 1024;

    /**
     * Only InternetAddress can be checked: validate() throws AddressException on bad syntax. Any
     * other Address type is rejected outright, so send never queues an address it could not check.
     */
    private static void checkAddressSyntax(Address addr) throws AddressException {
	if(addr instanceof InternetAddress) {
	    ((InternetAddress)addr).validate();
	    return;
	}
	throw new AddressException("Unsupported AddressType: " + addr.getClass());
    }

    // Engine Context
    private ServerContext context;

    // Ist die Mailengine aktiv
    private boolean active;

    // Standard Absender für Ausgehende Mails
    private String defaultSender;

    /** {@link MailTransporter} */
    private MailTransporter mailTransporter;

    // Aktuelle Mail. Wird lediglich für die Interne Fehlerbehandlung genutzt
    private Message currentMessage;

    /**
     * Erzeugt eine neue Mailengine
     * 
     * @param context
     */
    public DefaultMailEngine(ServerContext context) {
	// The context is kept for the later config, DMS, license, database and property lookups.
	// Registering as config listener here ties configChange to this engine before initEngine has
	// run.
	this.context = context;
	this.active = false;
	context.addConfigListener(this);

	this.setEngineState(EngineState.CREATED);
    }

    /**
     * Runs in two modes. With isTest true it only sets a test result on each entry; with isTest
     * false it applies the new values. Each mail entry it looks at gets a verdict, so the caller
     * sees one even for keys that did not change. In apply mode the SMTP branch uses
     * mailTransporter, which exists only once initEngine has run.
     */
    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException {
	ConfigurationChangeEntry entry;

	// Prüfen der Kunden-Mailadressen für Systemmeldungen
	entry = event.getConfigurationChangeEntry("customer.mail");
	// Ok is set first and overwritten by an error for each invalid address, so an unchanged list
	// is always accepted.
	entry.setTestResult(Result.Ok);
	if(entry.hasChanged()) {
	    String[] mailAddresses = entry.getNewValue().getStringArray();
	    for (String mailAddress : mailAddresses) {
		if(!EmailValidator.getInstance().isValid(mailAddress)) {
		    entry.setTestResult(Result.Error, "Mailadresse '" + mailAddress + "' ist ungültig");
		}
	    }
	}

	// Festlegen des Standart-Mailsenders
	entry = event.getConfigurationChangeEntry("mail.sender");
	// The new sender is stored only outside test mode and only if valid. An invalid value leaves
	// the previous defaultSender in place.
	entry.setTestResult(Result.Ok);
	if(entry.hasChanged()) {
	    String mailAddress = entry.getNewValue().getString();
	    if(!EmailValidator.getInstance().isValid(mailAddress)) {
		entry.setTestResult(Result.Error, "Mailadresse '" + mailAddress + "' ist ungültig");
	    } else {
		if(!isTest) {
		    defaultSender = mailAddress;
		}
	    }
	}

	// SMTP Server
	if(event.hasChanged("mail.enabled", "mail.host",
		"mail.port", "mail.connection-security",
		"mail.host.trust", "mail.auth",
		"mail.auth.user", "mail.auth.pass")) {
	    // A change to any one of the eight SMTP keys re-checks or rebuilds the whole server
	    // setting, because the SMTPServer is built from all of them together.
	    entry = event.getConfigurationChangeEntry("mail.enabled");
	    entry.setTestResult(Result.Ok);
	    if(entry.getNewValue().getBoolean()) {
		if(isTest) {
		    // wird als Smtpserver genutzt
		    entry = event.getConfigurationChangeEntry("mail.host");
		    // The host must be non-empty. Null or an empty string gives an error on mail.host,
		    // while the other entries are still checked.
		    if(entry.getNewValue().getString() == null || "".equals(entry.getNewValue().getString())) {
			entry.setTestResult(Result.Error, "Mailserver wurde nicht angegeben");
		    } else {
			entry.setTestResult(Result.Ok);
		    }
		    entry = event.getConfigurationChangeEntry("mail.port");
		    // A missing port or port 0 is rejected; no other range check is made here.
		    if(entry.getNewValue().getInteger() == null || entry.getNewValue().getInteger() == 0) {
			entry.setTestResult(Result.Error, "Port wurde nicht angegeben");
		    } else {
			entry.setTestResult(Result.Ok);
		    }
		    entry = event.getConfigurationChangeEntry("mail.connection-security");
		    try {
			// valueOf throws IllegalArgumentException for a name that is no enum constant and
			// NullPointerException for null. Both become an error on this entry instead of ending
			// the check.
			SMTPConnectionSecurity.valueOf(entry.getNewValue().getString());
			entry.setTestResult(Result.Ok);
		    } catch (IllegalArgumentException | NullPointerException e) {
			entry.setTestResult(Result.Error, "MAIL_SERVER_CONNECTION_SECURITY enthielt" + " ein ungültigen Wert: " + e.getMessage());
		    }
		    // The trust flag is a boolean with no invalid value, so it is marked Ok without
		    // checking.
		    event.setOkTestResults(new String[] { "mail.host.trust" });
		    // Benutzer
		    entry = event.getConfigurationChangeEntry("mail.auth");
		    entry.setTestResult(Result.Ok);
		    // User and password are only required when authentication is switched on. With it off,
		    // this branch sets no result on those two entries.
		    if(entry.getNewValue().getBoolean()) {
			entry = event.getConfigurationChangeEntry("mail.auth.user");
			if(entry.getNewValue().getString() == null || "".equals(entry.getNewValue().getString())) {
			    entry.setTestResult(Result.Error, "Der Benutzername darf nicht leer sein");
			} else {
			    entry.setTestResult(Result.Ok);
			}
			// Passwort
			entry = event.getConfigurationChangeEntry("mail.auth.pass");

			if(entry.getNewValue().isNotEmpty()) {
			    entry.setTestResult(Result.Ok);
			} else {
			    entry.setTestResult(Result.Error, "Das Passwort darf nicht leer sein");
			}
		    }
		} else {
		    try {
			// Apply mode: the server is rebuilt from the new values of all eight keys. The
			// password is passed only when its entry is not empty, read through getByteArray with
			// ServerConfigurationParameter.PSK, and is null otherwise. Errors from parsing, the
			// crypter or the enum become ConfigurationChangeException before setSmtpServer is
			// reached, so the transporter keeps its previous server.
			SMTPConnectionSecurity smtpConnectionSecurity = SMTPConnectionSecurity.valueOf(event.getConfigurationChangeEntry("mail.connection-security").getNewValue().getString());

			mailTransporter.setSmtpServer(SMTPServer.Parse(
				event.getConfigurationChangeEntry("mail.host").getNewValue().getString(),
				event.getConfigurationChangeEntry("mail.port").getNewValue().getInteger(), smtpConnectionSecurity,
				event.getConfigurationChangeEntry("mail.host.trust").getNewValue().getBoolean(),
				event.getConfigurationChangeEntry("mail.auth").getNewValue().getBoolean(),
				event.getConfigurationChangeEntry("mail.auth.user").getNewValue().getString(),
				event.getConfigurationChangeEntry("mail.auth.pass").getNewValue().isNotEmpty() ? new String(event.getConfigurationChangeEntry("mail.auth.pass").getNewValue().getByteArray(ServerConfigurationParameter.PSK)) : null));
		    } catch (ConfigurationException e) {
			throw new ConfigurationChangeException(e);
		    } catch (CrypterException e) {
			throw new ConfigurationChangeException(e);
		    } catch (IllegalArgumentException | NullPointerException e) {
			throw new ConfigurationChangeException(e);
		    }
		}
	    } else {
		// Mail switched off: the mail.enabled entry is accepted and, when applying, the
		// transporter is given a null server.
		entry.setTestResult(Result.Ok);
		if(!isTest) {
		    mailTransporter.setSmtpServer(null);
		}
	    }
	} else {
	    // None of the SMTP keys changed, so all eight are marked Ok without any check.
	    event.setOkTestResults(new String[] { "mail.enabled", "mail.host",
		    "mail.port", "mail.connection-security",
		    "mail.host.trust", "mail.auth", "mail.auth.user",
		    "mail.auth.pass" });
	}
    }

    @Override
    public void initEngine() throws EngineException {
	// The state moves to INITIALIZED only if the transporter was built. On any of the three caught
	// failures the method throws and the state stays INITIALIZING.
	this.setEngineState(EngineState.INITIALIZING);
	Config config = this.context.getServerConfig();
	logger.info(Messages.getString("MailServer.1")); //$NON-NLS-1$
	// Read before the SMTP settings, so defaultSender is set even when mail is disabled.
	defaultSender = config.getString("mail.sender");

	SMTPServer smtpServer = null;
	try {

	    // wird als Smtpserver genutzt
	    if(config.getBoolean("mail.enabled")) {
		String pw = null;
		// The password is read only when the key is non-empty; otherwise null is passed on, the
		// same rule configChange uses.
		if(config.isNotEmpty("mail.auth.pass")) {
		    pw = new String(config.getByteArray("mail.auth.pass", PSK));
		}
		// DISABLED is the fallback. An unknown or missing value is logged and the engine still
		// starts instead of failing.
		SMTPConnectionSecurity smtpConnectionSecurity = SMTPConnectionSecurity.DISABLED;
		try {
		    smtpConnectionSecurity = SMTPConnectionSecurity.valueOf(config.getString("mail.connection-security"));
		} catch (IllegalArgumentException | NullPointerException e) {
		    // default verwenden -> am Ende
		    logger.error(
			    String.format("Bei der Interpretation der Einstellung %s kam es zu einer Ausnahme. Es wird der Standard %s verwendet!", "mail.connection-security", smtpConnectionSecurity),
			    e);
		}
		smtpServer = SMTPServer.Parse(config.getString("mail.host"), config.getInteger("mail.port"),
			smtpConnectionSecurity, config.getBoolean("mail.host.trust"),
			config.getBoolean("mail.auth"), config.getString("mail.auth.user"), pw);
	    }
	    // With mail.enabled false, smtpServer stays null but the transporter is still created, so
	    // later calls that dereference mailTransporter find an object.
	    this.mailTransporter = new MailTransporter(this.context, smtpServer);

	} catch (ConfigurationException e) {
	    throw new EngineException("Eine fehlerhafte Konfiguration verhindert den Start des Systems", e);
	} catch (IOException e) {
	    throw new EngineException("Der Mailtransporter konnte nicht erzeugt werden", e);
	} catch (CrypterException e) {
	    throw new EngineException("Eine fehlerhafte Konfiguration verhindert den Start des Systems", e);
	}

	this.setEngineState(EngineState.INITIALIZED);
    }

    @Override
    public void startEngine() throws EngineException, StateException {
	// The transporter is started before the engine reports STARTED. The generic receiver
	// "mailserver" is registered last, only after the transporter has started.
	this.setEngineState(EngineState.STARTING);
	this.mailTransporter.start();
	this.setEngineState(EngineState.STARTED);

	this.context.getGenericMessageReceiverContext().setGenericServerMessageReceiver("mailserver", this);
    }

    @Override
    public GenericServletResponse genericServletRequest(String method, GenericServletParameter parameter) throws GenericException {
	// Only the method name "sendMail" is handled; any other name falls through and returns VOID
	// without doing anything. The JSON is decoded by MailMessage.fromJSON, which is also given the
	// DMS temp path.
	JSONObject params = parameter.getRequestParameter();

	/* Daten-Objekte, die zum Verarbeiten aus der JSON-Nachricht bereitgestellt werden */
	String from;
	String[] to;
	String[] cc;
	String[] bcc;
	String subject;
	MailBodyPart[] messageParts;
	MailBodyPart[] attachmentParts;

	try {
	    if("sendMail".equals(method)) {
		MailMessage mail = MailMessage.fromJSON(params, this.context.getDmsEngine().getDmsTmpPath());

		// Each field is copied out once, then validated and converted below before any MIME object
		// is built.
		from = mail.getFrom();
		to = mail.getTo();
		cc = mail.getCc();
		bcc = mail.getBcc();
		subject = mail.getSubject();
		messageParts = mail.getMessageParts();
		attachmentParts = mail.getAttachmentParts();

		// Wir benötigen zumindest einen Empfänger
		if(to == null || to.length == 0) {
		    throw new GenericException("Fehlender Parameter. 'to' wurde nicht angegeben");
		}

		// und einen Absender
		InternetAddress _from = null;
		InternetAddress[] _to = null;
		InternetAddress[] _cc = null;
		InternetAddress[] _bcc = null;

		// Unlike the send overloads, this path has no fallback to defaultSender. An empty from is
		// refused here, although send(Message) could otherwise fill it in.
		if(from == null || from.equals("")) {
		    throw new GenericException("Es wurde kein Absender angegeben");
		}

		// The InternetAddress constructor parses each string and throws AddressException, a
		// MessagingException, on bad syntax. That is caught at the end and returned as a
		// GenericException.
		_from = new InternetAddress(from);

		// TO Adressen umwandeln und Adressen validieren
		_to = new InternetAddress[to.length];
		for (int i = 0; i < to.length; i++) {
		    _to[i] = new InternetAddress(to[i]);
		}

		// sowie die CC und BCC Adressen
		if(cc != null && cc.length > 0) {
		    // Mindestens ein CC vorhanden, also verarbeiten
		    _cc = new InternetAddress[cc.length];
		    for (int i = 0; i < cc.length; i++) {
			_cc[i] = new InternetAddress(cc[i]);
		    }
		}
		if(bcc != null && bcc.length > 0) {
		    _bcc = new InternetAddress[bcc.length];
		    for (int i = 0; i < bcc.length; i++) {
			_bcc[i] = new InternetAddress(bcc[i]);
		    }
		}

		// Erzeugen der Nachricht

		MimeMessage msg = (MimeMessage) this.createMessage();

		msg.setFrom(_from);

		// Setzen der Empfänger
		msg.setRecipients(Message.RecipientType.TO, _to);

		if(_cc != null) {
		    msg.setRecipients(Message.RecipientType.CC, _cc);
		}

		if(_bcc != null) {
		    msg.setRecipients(Message.RecipientType.BCC, _bcc);
		}

		// Setzen des Betreffs
		msg.setSubject(subject);

		// With attachments, the root is multipart/mixed holding the body and then each attachment.
		// Without attachments, a single text part becomes the message body itself. Several message
		// parts are grouped in a multipart/alternative in both cases. For example, one text part
		// and two files give mixed[text, file1, file2]; a text and an HTML part with no files give
		// alternative[text, html].
		if(attachmentParts != null && attachmentParts.length != 0) {
		    // Anlagen vorhanden

		    // Multipart Anhänge
		    MimeMultipart mixed;

		    mixed = new MimeMultipart();
		    mixed.setSubType("mixed");

		    // A single body part must be text, since it stands alone as the readable content.
		    // Several parts are taken as alternatives and need not be text.
		    if(messageParts.length == 1) {
			MailBodyPart messagePart = messageParts[0];
			ContentType ct = messagePart.getContentType();

			// Wir sorgen dafür, dass der MessagePart ein Text ist
			if(!ct.getPrimaryType().equals("text")) {
			    throw new GenericException("Der erste MessagePart muss vom Typ text sein");
			}

			MimeBodyPart mimeBodyPart = new MimeBodyPart();
			// ByteArrayDataSource reads the whole stream into memory here, so all part data is
			// held in memory. The size of the complete message is only checked later, in
			// send(Message).
			DataSource source = new ByteArrayDataSource(messagePart.getInputStream(), ct.toString());
			mimeBodyPart.setDataHandler(new DataHandler(source));

			// Header des MessagePart mergen
			Map<String, String> headers = messagePart.getHeaders();
			// Headers from the JSON part are added on top of those JavaMail sets. addHeader
			// appends rather than replaces, so a key already present ends up as two header lines.
			if(headers != null && headers.size() > 0) {
			    for (String key : messagePart.getHeaders().keySet()) {
				mimeBodyPart.addHeader(key, headers.get(key));
			    }
			}

			// MessagePart hinzufügen
			mixed.addBodyPart(mimeBodyPart);
		    } else {
			// MessageParts

			MimeMultipart multipartAlternative;

			multipartAlternative = new MimeMultipart();

			multipartAlternative.setSubType("alternative");

			// Alle MessageParts verarbeiten
			for (MailBodyPart messagePart : messageParts) {
			    ContentType ct = messagePart.getContentType();

			    // Body erzeugen
			    MimeBodyPart mimeBodyPart = new MimeBodyPart();

			    if(messagePart.getContentType().getPrimaryType().equals("text")) {
				DataSource source = new ByteArrayDataSource(messagePart.getInputStream(), ct.toString());
				mimeBodyPart.setDataHandler(new DataHandler(source));
			    } else {
				DataSource source = new ByteArrayDataSource(messagePart.getInputStream(), ct.toString());
				mimeBodyPart.setDataHandler(new DataHandler(source));
				// Non-text alternatives take their file name from the content type's name
				// parameter when it is present.
				if(ct.getParameter("name") != null) {
				    mimeBodyPart.setFileName(ct.getParameter("name"));
				}
			    }

			    // Header des MessagePart mergen
			    Map<String, String> headers = messagePart.getHeaders();
			    if(headers != null && headers.size() > 0) {
				for (String key : messagePart.getHeaders().keySet()) {
				    mimeBodyPart.addHeader(key, headers.get(key));
				}
			    }
			    multipartAlternative.addBodyPart(mimeBodyPart);
			}

			// Multipart in einen MimeBodyPart packen
			MimeBodyPart alternativeBodyPart = new MimeBodyPart();
			// The alternative multipart is wrapped in its own body part so it can be nested as the
			// first child of the mixed multipart.
			alternativeBodyPart.setContent(multipartAlternative);

			// MimeBodyPart Hinzufügen
			mixed.addBodyPart(alternativeBodyPart);
		    }

		    // AttachmentParts verarbeiten
		    for (MailBodyPart attachmentPart : attachmentParts) {
			// Each attachment is read fully into memory and named from the name parameter of its
			// content type. Without that parameter no file name is set.
			MimeBodyPart mimeBodyPart = new MimeBodyPart();
			ContentType ct = attachmentPart.getContentType();

			DataSource source = new ByteArrayDataSource(attachmentPart.getInputStream(), ct.toString());
			mimeBodyPart.setDataHandler(new DataHandler(source));

			// Dateinamen setzen
			if(ct.getParameter("name") != null) {
			    mimeBodyPart.setFileName(ct.getParameter("name"));
			}

			Map<String, String> headers = attachmentPart.getHeaders();
			if(headers != null && headers.size() > 0) {
			    for (String key : attachmentPart.getHeaders().keySet()) {
				mimeBodyPart.addHeader(key, headers.get(key));
			    }
			}
			// BodyPart hinzufügen
			mixed.addBodyPart(mimeBodyPart);
		    }

		    // Multipart in die Nachricht packen
		    msg.setContent(mixed);

		} else {
		    // Keine Anlagen vorhanden

		    if(messageParts.length == 1) {
			MailBodyPart messagePart = messageParts[0];

			ContentType ct = messagePart.getContentType();

			// Wir sorgen dafür, dass der MessagePart ein Text ist
			if(!ct.getPrimaryType().equals("text")) {
			    throw new GenericException("Der erste MessagePart muss vom Typ text sein");
			}

			// Header des MessagePart mergen
			Map<String, String> headers = messagePart.getHeaders();
			// Here the headers go onto the message itself, because the single text part is the
			// whole body and no separate body part exists.
			if(headers != null && headers.size() > 0) {
			    for (String key : messagePart.getHeaders().keySet()) {
				msg.addHeader(key, headers.get(key));
			    }
			}

			DataSource source = new ByteArrayDataSource(messagePart.getInputStream(), ct.toString());
			msg.setDataHandler(new DataHandler(source));

		    } else {
			MimeMultipart multipartAlternative;

			multipartAlternative = new MimeMultipart();

			multipartAlternative.setSubType("alternative");

			// Alle MessageParts verarbeiten
			for (MailBodyPart messagePart : messageParts) {
			    ContentType ct = messagePart.getContentType();

			    // Body erzeugen
			    MimeBodyPart mimeBodyPart = new MimeBodyPart();

			    if(ct.getPrimaryType().equals("text")) {
				DataSource source = new ByteArrayDataSource(messagePart.getInputStream(), ct.toString());
				mimeBodyPart.setDataHandler(new DataHandler(source));
			    } else {
				DataSource source = new ByteArrayDataSource(messagePart.getInputStream(), ct.toString());
				mimeBodyPart.setDataHandler(new DataHandler(source));
				if(ct.getParameter("name") != null) {
				    mimeBodyPart.setFileName(ct.getParameter("name"));
				}
			    }

			    // Header des MessagePart mergen
			    Map<String, String> headers = messagePart.getHeaders();
			    if(headers != null && headers.size() > 0) {
				for (String key : messagePart.getHeaders().keySet()) {
				    mimeBodyPart.addHeader(key, headers.get(key));
				}
			    }

			    multipartAlternative.addBodyPart(mimeBodyPart);
			}
			// Multipart in die Nachricht packen
			msg.setContent(multipartAlternative);
		    }

		}
		// Handing off to send(Message) adds the size limit, the sent date and the address checks,
		// and queues the mail through the transporter.
		this.send(msg);
	    }
	} catch (MessagingException e) {
	    logger.error("Fehler beim Senden einer Mail: " + e.getLocalizedMessage(), e);
	    throw new GenericException("Fehler beim Senden der Mail: " + e.getLocalizedMessage(), e);
	} catch (JSONException e) {
	    logger.error("Fehler beim Senden einer Mail: " + e.getLocalizedMessage(), e);
	    throw new GenericException("Fehler beim Senden der Mail: " + e.getLocalizedMessage(), e);
	} catch (IOException e) {
	    logger.error("Fehler beim Senden einer Mail: " + e.getLocalizedMessage(), e);
	    throw new GenericException("Fehler beim Senden der Mail: " + e.getLocalizedMessage(), e);
	}

	return GenericServletResponse.VOID;
    }

    @Override
    public String getEngineName() {
	return "Mail Engine"; //$NON-NLS-1$
    }

    @Override
    public String getEngineDescription() {
	return "Versenden von Mails über einen Konfiguierten Mailserver";
    }

    /**
     * Messages for send(Message) should come from here, because it casts every message to
     * MimeMessage before queueing.
     */
    public Message createMessage() {
	return this.mailTransporter.createMimeMessage();
    }

    /**
     * Package-level access to the transporter; null until initEngine has built it.
     */
    MailTransporter getMailTransporter() {
	return this.mailTransporter;
    }

    /**
     * Versendet eine Mail der Welt
     * 
     * @param msg
     * @throws MessagingException
     */
    public void send(Message msg) throws MessagingException {
	// Prüfe ob die Message nicht zu groß ist (getSize() ist für neu erzeugte Mails -1, daher gezählt)
	CountingOutputStream size = new CountingOutputStream(NullOutputStream.INSTANCE);
	// Serialising into a null stream counts the exact encoded bytes without keeping them. For
	// example, the limit is 10 * 1024 * 1024 = 10485760 bytes, so a mail of 10485761 bytes is
	// refused.
	try {
	    msg.writeTo(size);
	} catch (IOException e) {
	    throw new MessagingException(e.getLocalizedMessage(), e);
	}
	// The size is measured before a default sender and sent date are added below, so those headers
	// are not counted.
	if(size.getByteCount() > this.getMessageSizeLimit()) {
	    throw new MessagingException(
		    "Die Mail ist mit " + Utils.humanReadableByteCount(size.getByteCount(), false) + " zu groß für einen Versand. Die maximale Größe einer Mail darf " + Utils.humanReadableByteCount(this.getMessageSizeLimit(), false) + " nicht überschreiten");
	}

	// Prüfe, ob ein Absender gesetzt ist
	if(msg.getFrom() == null || msg.getFrom().length == 0) {
	    // A missing sender is filled from defaultSender, so callers may leave From unset.
	    msg.setFrom(new InternetAddress(this.defaultSender));
	}

	// Alle Absender auf syntax prüfen
	Address checkAddr = null;
	// checkAddr holds the address under test, so the error text can name the one that failed.
	try {
	    for (Address address : msg.getFrom()) {
		checkAddr = address;
		checkAddressSyntax(checkAddr);
	    }
	} catch (AddressException e) {
	    // Absender fehlerhaft
	    throw new MessagingException("Der Absender '" + checkAddr + "' ist ungültig", e);
	}

	// Prüfe, ob ein Datum gesetzt ist
	if(msg.getSentDate() == null) {
	    // Only messages without a date get the current time; a date set by the caller is kept.
	    msg.setSentDate(new Date());
	}

	// Prüfe, ob ein Empfänger gesetzt ist
	try {
	    Address[] addrs = msg.getAllRecipients();
	    // getAllRecipients returns null when there is no TO, CC or BCC header, and that case is
	    // refused. Every recipient of all three kinds is then syntax-checked.
	    if(addrs == null) {
		throw new MessagingException("Es wurde kein Empfänger angegeben");
	    }

	    // Prüfen, ob alle Empfänger gültig sind

	    try {
		for (Address address : addrs) {
		    checkAddr = address;
		    checkAddressSyntax(checkAddr);
		}
	    } catch (AddressException e) {
		throw new MessagingException("Der Empfänger '" + checkAddr + "' ist ungültig", e);
	    }

	    // Mail dem System bekannt machen
	    this.mailTransporter.enqueueMail((MimeMessage) msg);

	} catch (IOException e) {
	    // An IOException from queueing is reported as MessagingException, so callers handle one
	    // exception type.
	    throw new MessagingException("Die Mail konnte dem System nicht hinzugeführt werden: " + e.getLocalizedMessage(), e);
	}
    }

    @Override
    public void send(String from, String to, String subject, String message) throws MessagingException {
	// The single-recipient form passes no cc, bcc, priority or attachments.
	this.send(from, new String[] { to }, null, null, subject, message, (Attachment[]) null);
    }

    public void send(String from, String[] to, String subject, String message) throws MessagingException {
	this.send(from, to, null, null, subject, message, (Attachment[]) null);
    }

    /**
     * Converts plain strings to InternetAddress values and delegates. Null subject and message
     * become empty strings, so the mail always gets an explicit subject and body text.
     */
    public void send(String from, String[] to, String[] cc, String[] bcc, String subject, String message, MailPriority priority, Attachment... attachments) throws MessagingException {
	if(to == null || to.length == 0) {
	    throw new MessagingException("Fehlender Parameter. 'to' wurde nicht angegeben");
	}

	// Subject und Message nicht null setzen
	if(subject == null) {
	    subject = "";
	}

	if(message == null) {
	    message = "";
	}

	InternetAddress _from = null;
	InternetAddress[] _to = null;
	InternetAddress[] _cc = null;
	InternetAddress[] _bcc = null;

	// An empty or null from falls back to defaultSender here, whereas the JSON path refuses it.
	if(from == null || from.equals("")) {
	    from = this.defaultSender;
	    _from = new InternetAddress(from);
	} else {
	    _from = new InternetAddress(from);
	}

	// TO Adressen umwandeln und Adressen validieren
	_to = new InternetAddress[to.length];
	for (int i = 0; i < to.length; i++) {
	    _to[i] = new InternetAddress(to[i]);
	}

	// sowie die CC und BCC Adressen
	if(cc != null && cc.length > 0) {
	    // Mindestens ein CC vorhanden, also verarbeiten
	    _cc = new InternetAddress[cc.length];
	    for (int i = 0; i < cc.length; i++) {
		_cc[i] = new InternetAddress(cc[i]);
	    }
	}
	if(bcc != null && bcc.length > 0) {
	    _bcc = new InternetAddress[bcc.length];
	    for (int i = 0; i < bcc.length; i++) {
		_bcc[i] = new InternetAddress(bcc[i]);
	    }
	}
	// Empty or null cc and bcc arrays stay null, so the delegate sets no CC or BCC header for
	// them.
	this.send(_from, _to, _cc, _bcc, subject, message, priority, attachments);
    }

    /**
     * Passes a null priority, so no X-Priority header is written.
     */
    public void send(String from, String[] to, String[] cc, String[] bcc, String subject, String message, Attachment... attachments) throws MessagingException {
	this.send(from, to, cc, bcc, subject, message, null, attachments);

    }

    @Override
    public int getMailQueueSize() {
	return this.mailTransporter.getMailQueueSize();
    }

    /**
     * Fügt die Anhänge dem Multipart hinzu
     * 
     * @param multi
     * @param attachments
     * @throws MessagingException
     */
    private void addAttachmentsToMail(MimeMultipart multi, Attachment[] attachments) throws MessagingException {
	// Does nothing for a null multipart or an empty list. Null entries inside the array are
	// skipped rather than failing the mail.
	if(multi == null || attachments == null || attachments.length == 0) {
	    // keine Anhänge oder das Grundgerüst ist nicht vorhanden
	    return;
	}

	try {
	    for (Attachment attachment : attachments) {
		if(attachment == null) {
		    continue;
		}

		MimeBodyPart file = new MimeBodyPart();
		// The file is read fully into the data source inside try-with-resources, so the stream is
		// closed right after and the part no longer needs the file.
		try (InputStream is = new FileInputStream(attachment.getFile())) {
		    String contentType = attachment.getContentType();
		    // Ermitteln des ContentType
		    if(contentType == null) {
			// Without an explicit type, the default FileTypeMap derives one from the file name.
			contentType = FileTypeMap.getDefaultFileTypeMap().getContentType(attachment.getFile());
		    }

		    // Byte Data Source erzeugen
		    DataSource source = new ByteArrayDataSource(is, contentType);
		    file.setDataHandler(new DataHandler(source));

		    file.setFileName(attachment.getFileName());
		    multi.addBodyPart(file);
		}

	    }
	} catch (FileNotFoundException e) {
	    throw new MessagingException("Fehler beim Lesen der Dateianhänge", e);
	} catch (IOException e) {
	    throw new MessagingException("Fehler beim Lesen der Dateianhänge", e);
	}
    }

    @Override
    public long getMessageSizeLimit() {
	return MESSAGE_SIZE_LIMIT;
    }

    /**
     * A null from leaves the From header unset, and send(Message) then fills in defaultSender.
     */
    @Override
    public void send(InternetAddress from, InternetAddress[] to, InternetAddress[] cc, InternetAddress[] bcc, String subject, String message, MailPriority priority,
	    Attachment... attachments) throws MessagingException {

	// Wir benötigen zumindest einen Empfänger
	if(to == null || to.length == 0) {
	    throw new MessagingException("Fehlender Parameter. 'to' wurde nicht angegeben");
	}

	Message msg = this.createMessage();

	// Setzen des Absenders
	if(from != null) {
	    msg.setFrom(from);
	}
	// Setzen der Empfänger
	msg.setRecipients(Message.RecipientType.TO, to);

	if(cc != null) {
	    msg.setRecipients(Message.RecipientType.CC, cc);
	}

	if(bcc != null) {
	    msg.setRecipients(Message.RecipientType.BCC, bcc);
	}

	// Setzen des Betreffs
	msg.setSubject(subject);

	// Setzen der Priorität
	if(priority != null) {
	    // prioritycode ( 1 = very high , 2 = high, 3 = normal, 4 = low, 5 = very low 0 keine Priorität)
	    String priorityCode = "0";
	    // X-Priority uses 1 for the highest and 5 for the lowest. For example, High gives "2",
	    // while Normal and the default branch give "3".
	    switch (priority) {
	    case VeryLow:
		priorityCode = "5";
		break;
	    case Low:
		priorityCode = "4";
		break;
	    case Normal:
		priorityCode = "3";
		break;
	    case High:
		priorityCode = "2";
		break;
	    case VeryHigh:
		priorityCode = "1";
		break;
	    default:
		priorityCode = "3";
		break;
	    }
	    msg.setHeader("X-Priority", priorityCode);
	}

	// Header um KdnrnZu Zuordnen
	try {
	    // The customer number header is added only when the DMS engine exists and reports a
	    // non-zero number. A DMSRuntimeException just leaves the header out.
	    if(this.context.getDmsEngine() != null && this.context.getDmsEngine().getDmsDAO().getDmsKdnr() != 0)
		msg.setHeader("X-FS-KDNR", "" + this.context.getDmsEngine().getDmsDAO().getDmsKdnr());
	} catch (DMSRuntimeException e) {

	}

	// Setzen des Nachrichten inhaltes
	if(attachments == null) {
	    // A null attachments array gives a plain text mail. An empty array still builds a
	    // multipart holding only the text part, because addAttachmentsToMail returns early on
	    // empty input.
	    msg.setText(message);
	} else {
	    MimeMultipart multi = null;
	    BodyPart textBodyPart = new MimeBodyPart();
	    textBodyPart.setText(message);
	    multi = new MimeMultipart();
	    multi.addBodyPart(textBodyPart);

	    this.addAttachmentsToMail(multi, attachments);
	    msg.setContent(multi);
	}

	// Senden der Nachricht
	this.send(msg);
    }

    public void send(InternetAddress from, InternetAddress[] to, InternetAddress[] cc, InternetAddress[] bcc, String subject, String message, Attachment... attachments) throws MessagingException {
	this.send(from, to, cc, bcc, subject, message, null, attachments);
    }

    @Override
    public void sendNotification(NotificationType notificationType, SpecialRecipient recipient, String subsystemName, String subject, String message) {
	// The overloads without employee and company pass 0 for both, which the full method treats as
	// unknown and shows as "-".
	this.sendNotification(notificationType, recipient, 0, 0, subsystemName, subject, message, null, (Attachment[]) null);
    }

    @Override
    public void sendNotification(NotificationType notificationType, SpecialRecipient recipient, int employeeId, int companyNumber, String subsystemName, String subject, String message) {
	this.sendNotification(notificationType, recipient, employeeId, companyNumber, subsystemName, subject, message, null, (Attachment[]) null);
    }

    /**
     * Escapes the content for HTML, then keeps its layout: each newline gets a <br/> and each pair
     * of spaces becomes two &nbsp;. For example, "a  b\nc" becomes "a&nbsp;&nbsp;b<br/>\nc". Every
     * occurrence of the placeholder is replaced.
     */
    private String replaceHTMLPlaceholder(String html, String placeholder, String content) {
	content = StringEscapeUtils.escapeHtml(content);
	content = content.replaceAll("\n", "<br/>\n");
	content = content.replaceAll("  ", "&nbsp;&nbsp;");
	return html.replace(placeholder, content);

    }

    /**
     * Plain replacement with no escaping. It is used for the text body and for inserting HTML
     * fragments that were already filled and escaped.
     */
    private String replaceHTMLPlaceholderRAW(String html, String placeholder, String content) {
	return html.replace(placeholder, content);
    }

    @Override
    public void sendNotification(NotificationType notificationType, SpecialRecipient recipient, String subsystemName, String subject, String message, Throwable t) {
	this.sendNotification(notificationType, recipient, 0, 0, subsystemName, subject, message, t, (Attachment[]) null);
    }

    @Override
    public void sendNotification(NotificationType notificationType, SpecialRecipient recipient, int employeeId, int companyNumber, String subsystemName, String subject, String message, Throwable t) {
	this.sendNotification(notificationType, recipient, employeeId, companyNumber, subsystemName, subject, message, t, (Attachment[]) null);
    }

    @Override
    public void sendNotification(NotificationType notificationType, SpecialRecipient recipient, String subsystemName, String subject, String message, Throwable t, Attachment... attachments) {
	this.sendNotification(notificationType, recipient, 0, 0, subsystemName, subject, message, t, attachments);
    }

    /**
     * Never throws: failures are logged and the mail is dropped. ADMIN is expanded by recursion
     * into one VENDOR and one CUSTOMER mail, and VENDOR mails are dropped when the license
     * contract is not active. The body is built from resource templates: an HTML and a text
     * version filled with the same values, sent as multipart/mixed holding a text/HTML alternative
     * plus any attachments.
     */
    @Override
    public void sendNotification(NotificationType notificationType, SpecialRecipient recipient, int employeeId, int companyNumber, String subsystemName, String subject, String message, Throwable t,
	    Attachment... attachments) {

	/*
	 * Bau der Kundennotifikationsmail
	 */

	// prüfe, ob die Engine aktiviert ist
	if(!this.isInitialized() && !this.isRunning()) {
	    // Sending is skipped only when the engine is neither initialized nor running, and the
	    // caller is not told.
	    logger.error("Die Engine ist noch nicht bereit zum versenden von Mails");
	    return;
	}

	// Falls kein SubsystemName gesetzt ist, verwende N/A
	if(subsystemName == null) {
	    subsystemName = "N/A";
	}

	// Special Recipients
	if(recipient == SpecialRecipient.ADMIN) {
	    // Each recursive call runs all checks on its own, so the contract check can drop the
	    // vendor mail while the customer mail is still sent.
	    this.sendNotification(notificationType, SpecialRecipient.VENDOR, employeeId, companyNumber, subsystemName, subject, message, t, attachments);
	    this.sendNotification(notificationType, SpecialRecipient.CUSTOMER, employeeId, companyNumber, subsystemName, subject, message, t, attachments);
	    return;
	}

	// Wenn der Vendor nicht mehr Empfangsberechtigt ist, darf er keine Mails mehr bekommen.
	if(recipient == SpecialRecipient.VENDOR && !this.context.getLicenseEngine().isContractActive()) {
	    logger.warn("Eine ausgehende Mail an 'Vendor' wird aufgrund des nicht mehr aktiven Vertragsverhältnisses verworfen");
	    return;
	}

	// Angaben für den Inhalt der Mail
	String kdnr = "UNBEKANNT";
	// These defaults stay in the mail whenever the DMS engine, the employee or the company is not
	// found.
	String kundenname = "UNBEKANNT";
	String dmsBuild = "UNBEKANNT";
	String anwender = "-";
	String firma = "-";

	// Only positive ids are looked up. The result is the full name, with the short login appended
	// in brackets when present.
	if(employeeId > 0) {
	    EmployeeDto employeeDto = context.getDatabaseEngine().getDaoFactory().getMitarbeiterDAO().getMitarbeiterById(employeeId);
	    if(employeeDto != null) {
		anwender = employeeDto.getFullName();
		if(employeeDto.getLoginUserShort() != null)
		    anwender += " [" + employeeDto.getLoginUserShort() + "]";
	    }
	}

	// The company is shown as its Bezeichnung followed by its FirmenNr in brackets, looked up only
	// for positive numbers.
	if(companyNumber > 0 && this.context.getDmsEngine() != null) {
	    Firma company = this.context.getDmsEngine().getFirmenHash().get(companyNumber);
	    if(company != null) {
		firma = company.getBezeichnung() + " [" + company.getFirmenNr() + "]";
	    }
	}

	// If the DMS lookup throws, kdnr becomes "<Abfragefehler>" even if it was already read. Other
	// values read before the failure are kept.
	if(this.context.getDmsEngine() != null) {
	    try {
		if(this.context.getDmsEngine().getDmsDAO().getDmsKdnr() != 0)
		    kdnr = this.context.getDmsEngine().getDmsDAO().getDmsKdnr() + "";

	    if(this.context.getDmsEngine().getDmsDAO().getDmsKunde() != null) {
		kundenname = this.context.getDmsEngine().getDmsDAO().getDmsKunde();
	    }

	    dmsBuild = "" + this.context.getDmsEngine().getDmsVersion().toString();
	    } catch (DMSRuntimeException e1) {
		logger.error("Fehler bei der Abfrage der Kundennummer", e1);
		kdnr = "<Abfragefehler>";
	    }
	}

	// Erzeugen des Betreffs
	String mailSubject = null;

	// A missing subject is replaced with a pointer to the mail text rather than being left empty.
	if(subject == null) {
	    subject = "Details siehe Inhalt der Mail";
	}

	// Vendor subjects start with the customer number. For example, kdnr 4711, type Error, no
	// subsystem and no subject give "[4711] Fehler: [N/A] Details siehe Inhalt der Mail". Customer
	// subjects start with a fixed product prefix instead.
	if(recipient == SpecialRecipient.VENDOR) {
	    mailSubject = MessageFormat.format("[{0}] {1}: [{2}] {3}", kdnr, this.getGermanStringFromNotificationType(notificationType), subsystemName, subject);
	} else {
	    mailSubject = MessageFormat.format("PridaNex {0}: [{1}] {2}", this.getGermanStringFromNotificationType(notificationType), subsystemName, subject);
	}

	if(message == null)
	    message = "[es wurde kein Text angegeben]";

	try {

	    // Basis der E-Mail

	    String html_base = Utils.getResourceStringContent("/res/mail/internalmail_base.html");
	    // The same placeholders are filled in the HTML template with escaping and in the text
	    // template raw, so both alternatives carry the same content.
	    String text_base = Utils.getResourceStringContent("/res/mail/internalmail_base.txt");

	    html_base = replaceHTMLPlaceholder(html_base, "<!-- %PLACEHOLDER:MESSAGE:CONTENT% -->", message);
	    text_base = replaceHTMLPlaceholderRAW(text_base, "<!-- %PLACEHOLDER:MESSAGE:CONTENT% -->", message);

	    html_base = replaceHTMLPlaceholder(html_base, "<!-- %PLACEHOLDER:EVENT_TYPE_NAME% -->", this.getGermanStringFromNotificationType(notificationType));
	    html_base = replaceHTMLPlaceholder(html_base, "<!-- %PLACEHOLDER:SUBSYSTEM_NAME% -->", subsystemName);
	    String dateTime;
	    // SimpleDateFormat is not thread-safe and this formatter is a shared static, so formatting
	    // holds its lock.
	    synchronized (internalMailDateFormat) {
		dateTime = internalMailDateFormat.format(new Date());
	    }
	    html_base = replaceHTMLPlaceholder(html_base, "<!-- %PLACEHOLDER:DATETIME% -->", dateTime);
	    html_base = replaceHTMLPlaceholder(html_base, "<!-- %PLACEHOLDER:EMPLOYEE% -->", anwender);
	    html_base = replaceHTMLPlaceholder(html_base, "<!-- %PLACEHOLDER:COMPANY% -->", firma);

	    text_base = replaceHTMLPlaceholderRAW(text_base, "<!-- %PLACEHOLDER:EVENT_TYPE_NAME% -->", this.getGermanStringFromNotificationType(notificationType));
	    text_base = replaceHTMLPlaceholderRAW(text_base, "<!-- %PLACEHOLDER:SUBSYSTEM_NAME% -->", subsystemName);
	    text_base = replaceHTMLPlaceholderRAW(text_base, "<!-- %PLACEHOLDER:DATETIME% -->", dateTime);
	    text_base = replaceHTMLPlaceholderRAW(text_base, "<!-- %PLACEHOLDER:EMPLOYEE% -->", anwender);
	    text_base = replaceHTMLPlaceholderRAW(text_base, "<!-- %PLACEHOLDER:COMPANY% -->", firma);

	    // A throwable adds a debug section with its full stack trace. The filled fragment is
	    // inserted raw because its content was already escaped for the HTML version.
	    if(t != null) {
		// Ausnahme vorhanden: Debug-Bereich einfügen

		String html_debug = Utils.getResourceStringContent("/res/mail/internalmail_debug.html");
		String text_debug = Utils.getResourceStringContent("/res/mail/internalmail_debug.txt");

		// ersetze StackTrace
		StringWriter stackTrace = new StringWriter();
		PrintWriter out = new PrintWriter(stackTrace);
		t.printStackTrace(out);
		out.close();

		html_debug = replaceHTMLPlaceholder(html_debug, "<!-- %PLACEHOLDER:DEBUG:CONTENT% -->", stackTrace.toString());
		text_debug = replaceHTMLPlaceholderRAW(text_debug, "<!-- %PLACEHOLDER:DEBUG:CONTENT% -->", stackTrace.toString());

		html_base = replaceHTMLPlaceholderRAW(html_base, "<!-- %PLACEHOLDER:DEBUG% -->", html_debug);
		text_base = replaceHTMLPlaceholderRAW(text_base, "<!-- %PLACEHOLDER:DEBUG% -->", text_debug);
	    }

	    // Empfänger ermitteln
	    InternetAddress[] to = null;
	    // Customer mails go to every address of customer.mail, joined with commas and parsed as
	    // one list; with no configured list the mail is dropped with an error log. Vendor mails go
	    // to the vendor.mail server property.
	    if(recipient == SpecialRecipient.CUSTOMER) {
		// an den Kunden
		String[] customerMailadresses = this.context.getServerConfig().getStringArray("customer.mail");

		if(customerMailadresses == null) {
		    logger.error("Eine Systemnachricht an den Kunden konnte nicht per Mail versendet werden, da keine Empfängeradresse für Systemmelungen hinterlegt wurde. Die Mail wird verworfen!");
		    return;
		}

		to = InternetAddress.parse(Utils.join(",", customerMailadresses));

	    } else {
		// an den Vendor
		to = InternetAddress.parse(this.context.getServerProperties().getProperty("vendor.mail"));
	    }

	    // Vendorheader
	    if(recipient == SpecialRecipient.VENDOR) {

		// Vendor mails get an extra header block with customer number, name, DMS build and server
		// version, filled in both HTML and text form.
		String html_vendorheader = Utils.getResourceStringContent("/res/mail/internalmail_vendorheader.html");
		String text_vendorheader = Utils.getResourceStringContent("/res/mail/internalmail_vendorheader.txt");

		html_vendorheader = replaceHTMLPlaceholder(html_vendorheader, "<!-- %PLACEHOLDER:VENDORHEADER:CUSTOMER_CODE% -->", kdnr);
		html_vendorheader = replaceHTMLPlaceholder(html_vendorheader, "<!-- %PLACEHOLDER:VENDORHEADER:CUSTOMER_NAME% -->", kundenname);
		html_vendorheader = replaceHTMLPlaceholder(html_vendorheader, "<!-- %PLACEHOLDER:VENDORHEADER:CUSTOMER_DMS_BUILD% -->", dmsBuild);
		html_vendorheader = replaceHTMLPlaceholder(html_vendorheader, "<!-- %PLACEHOLDER:VENDORHEADER:CUSTOMER_PRIDANEX_BUILD% -->", "" + ServerConstants.VERSION.toString());

		text_vendorheader = replaceHTMLPlaceholderRAW(text_vendorheader, "<!-- %PLACEHOLDER:VENDORHEADER:CUSTOMER_CODE% -->", kdnr);
		text_vendorheader = replaceHTMLPlaceholderRAW(text_vendorheader, "<!-- %PLACEHOLDER:VENDORHEADER:CUSTOMER_NAME% -->", kundenname);
		text_vendorheader = replaceHTMLPlaceholderRAW(text_vendorheader, "<!-- %PLACEHOLDER:VENDORHEADER:CUSTOMER_DMS_BUILD% -->", dmsBuild);
		text_vendorheader = replaceHTMLPlaceholderRAW(text_vendorheader, "<!-- %PLACEHOLDER:VENDORHEADER:CUSTOMER_PRIDANEX_BUILD% -->", "" + ServerConstants.VERSION.toString());

		// Einsetzen des Vendorheaders
		html_base = replaceHTMLPlaceholderRAW(html_base, "<!-- %PLACEHOLDER:VENDORHEADER% -->", html_vendorheader);
		text_base = replaceHTMLPlaceholderRAW(text_base, "<!-- %PLACEHOLDER:VENDORHEADER% -->", text_vendorheader);
	    }

	    // Überalle Inhalte aufräumen, wo vorher kein Ersatz hinterlegt wurde
	    html_base = replaceHTMLPlaceholder(html_base, "<!-- %PLACEHOLDER:DEBUG% -->", "");
	    html_base = replaceHTMLPlaceholder(html_base, "<!-- %PLACEHOLDER:VENDORHEADER% -->", "");
	    html_base = replaceHTMLPlaceholder(html_base, "<!-- %PLACEHOLDER:ERRORMESSAGE% -->", "");

	    text_base = replaceHTMLPlaceholderRAW(text_base, "<!-- %PLACEHOLDER:DEBUG% -->", "");
	    text_base = replaceHTMLPlaceholderRAW(text_base, "<!-- %PLACEHOLDER:VENDORHEADER% -->", "");
	    text_base = replaceHTMLPlaceholderRAW(text_base, "<!-- %PLACEHOLDER:ERRORMESSAGE% -->", "");

	    // Setzen der aktuellen Eventbar
	    html_base = replaceHTMLPlaceholder(html_base, "<!-- %PLACEHOLDER:EVENT_TYPE% -->", notificationType.toString().toLowerCase());
	    text_base = replaceHTMLPlaceholderRAW(text_base, "<!-- %PLACEHOLDER:EVENT_TYPE% -->", notificationType.toString().toLowerCase());

	    // Mail erzeugen und versenden

	    Message msg = this.createMessage();

	    // Absender mit Personalemanten
	    InternetAddress from = new InternetAddress(this.defaultSender);
	    // The sender is always defaultSender with a fixed display name, whichever recipient is
	    // chosen.
	    from.setPersonal("PridaNex");
	    msg.setFrom(from);

	    // Setzen der Empfänger
	    msg.setRecipients(Message.RecipientType.TO, to);

	    // Setzen des Betreffs
	    msg.setSubject(mailSubject);

	    if(this.context.getDmsEngine() != null)
		msg.setHeader("X-FS-KDNR", kdnr);

	    MimeBodyPart textPart = new MimeBodyPart();
	    // The text part comes before the HTML part because in multipart/alternative the later
	    // parts are the preferred ones, so clients that can show HTML use it.
	    textPart.setText(text_base, "utf-8");

	    MimeBodyPart htmlPart = new MimeBodyPart();
	    htmlPart.setContent(html_base, "text/html; charset=utf-8");

	    MimeMultipart textHTMLMultipart = new MimeMultipart();
	    textHTMLMultipart.setSubType("alternative");

	    textHTMLMultipart.addBodyPart(textPart);
	    textHTMLMultipart.addBodyPart(htmlPart);

	    MimeBodyPart alternativeBodyPart = new MimeBodyPart();
	    // The alternative is nested as the first part of a mixed multipart so attachments can
	    // follow it. With no attachments, the mixed multipart holds just that one part.
	    alternativeBodyPart.setContent(textHTMLMultipart);

	    // in den MixedMultipart packen
	    MimeMultipart mixed = new MimeMultipart();
	    mixed.setSubType("mixed");
	    mixed.addBodyPart(alternativeBodyPart);

	    // Anhänge dazu packen
	    this.addAttachmentsToMail(mixed, attachments);

	    msg.setContent(mixed);

	    // Goes through the same checks as any other mail. A message over the size limit, for
	    // example due to large attachments, is logged below and not sent.
	    this.send(msg);

	} catch (FileNotFoundException e) {
	    logger.error("Die Notification-Mail konte nicht gesendet werden: " + e.getLocalizedMessage(), e);
	} catch (IOException e) {
	    logger.error("Die Notification-Mail konte nicht gesendet werden: " + e.getLocalizedMessage(), e);
	} catch (MessagingException e) {
	    logger.error("Die Notification-Mail konte nicht gesendet werden: " + e.getLocalizedMessage(), e);
	}
    }

    @Override
    public void shutdownEngine() {
	// The transporter is null if initEngine never ran or failed, so it is only shut down when
	// present. The state becomes STOPPED either way.
	if(this.mailTransporter != null) {
	    this.mailTransporter.shutdown();
	}

	this.setEngineState(EngineState.STOPPED);
    }

    /**
     * Gibt den Deutschen String anstelle des {@link NotificationType}s zurück
     * 
     * @param notificationType
     * @return String mit dem Deutschen Wort
     */
    private String getGermanStringFromNotificationType(NotificationType notificationType) {
	// Four types have German labels; any other constant falls back to its toString.
	switch (notificationType) {
	case Error:
	    return "Fehler";
	case Fatal:
	    return "Fataler Fehler";
	case Information:
	    return "Information";
	case Warning:
	    return "Warnung";
	default:
	    return notificationType.toString();
	}
    }
}
