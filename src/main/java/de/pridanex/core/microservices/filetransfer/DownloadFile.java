package de.pridanex.core.microservices.filetransfer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A remote file named explicitly for a download; JSON {"file-name"}.
 */
public class DownloadFile {

	private String fileName;

	public static DownloadFile parse(JSONObject parameter) throws JSONException {

		DownloadFile file = new DownloadFile();
		file.fileName = parameter.getString("file-name");
		return file;
	}

	public String getFileName() {

		return fileName;
	}
}
