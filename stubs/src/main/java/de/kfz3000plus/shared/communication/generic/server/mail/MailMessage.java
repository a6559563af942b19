package de.kfz3000plus.shared.communication.generic.server.mail;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.ContentType;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the shared library's (kfz3000plus shared, served by no registry) mail of a client "sendMail" request.
 * JSON: from, to[], cc[], bcc[], subject, messageParts[], attachmentParts[]; a part is {contentType, headers{},
 * content (text) or file (name of a file in the given tmp directory)}. Absent lists are empty.
 */
public class MailMessage {

	private String from;
	private String[] to;
	private String[] cc;
	private String[] bcc;
	private String subject;
	private MailBodyPart[] messageParts;
	private MailBodyPart[] attachmentParts;

	public static MailMessage fromJSON(JSONObject json, File tmpDir) throws JSONException, MessagingException {

		MailMessage mail = new MailMessage();
		mail.from = json.optString("from", null);
		mail.to = strings(json.optJSONArray("to"));
		mail.cc = strings(json.optJSONArray("cc"));
		mail.bcc = strings(json.optJSONArray("bcc"));
		mail.subject = json.optString("subject", null);
		mail.messageParts = parts(json.optJSONArray("messageParts"), tmpDir);
		mail.attachmentParts = parts(json.optJSONArray("attachmentParts"), tmpDir);
		return mail;
	}

	private static String[] strings(JSONArray array) throws JSONException {

		String[] values = new String[array == null ? 0 : array.length()];
		for(int i = 0; i < values.length; i++) {

			values[i] = array.getString(i);
		}
		return values;
	}

	private static MailBodyPart[] parts(JSONArray array, File tmpDir) throws JSONException, MessagingException {

		MailBodyPart[] parts = new MailBodyPart[array == null ? 0 : array.length()];
		for(int i = 0; i < parts.length; i++) {

			JSONObject part = array.getJSONObject(i);
			Map<String, String> headers = new HashMap<>();
			JSONObject jsonHeaders = part.optJSONObject("headers");
			if(jsonHeaders != null) {

				for(String key : jsonHeaders.keySet()) {

					headers.put(key, jsonHeaders.getString(key));
				}
			}
			parts[i] = new MailBodyPart(new ContentType(part.getString("contentType")), headers, part.optString("content", ""),
					part.has("file") ? new File(tmpDir, part.getString("file")) : null);
		}
		return parts;
	}

	public String getFrom() {

		return from;
	}

	public String[] getTo() {

		return to;
	}

	public String[] getCc() {

		return cc;
	}

	public String[] getBcc() {

		return bcc;
	}

	public String getSubject() {

		return subject;
	}

	public MailBodyPart[] getMessageParts() {

		return messageParts;
	}

	public MailBodyPart[] getAttachmentParts() {

		return attachmentParts;
	}
}
