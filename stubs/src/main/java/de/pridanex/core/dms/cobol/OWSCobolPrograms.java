package de.pridanex.core.dms.cobol;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import de.pridanex.api.cobol.CobolRuntimeException;

/**
 * Stand-in for the DMS program that takes the Fordstar OWS results (001OWSR6.cob: typ X2, firma,
 * data X250 = XML file in tmp/, deleted once read). typ RO: the acknowledgement of a repair order
 * (claim number, status, text by order), CS: claim states (status and amount by claim number), SC: the
 * standard codes. Kept in daten/ows-<firma>.json (auftraege, antraege, standardcodes). Status 35:
 * unknown company, 54: unknown typ or unreadable file.
 */
class OWSCobolPrograms {

	private final File daten;
	private final File tmp;

	private OWSCobolPrograms(File basePath) {
		this.daten = new File(basePath, "daten");
		this.tmp = new File(basePath, "tmp");
	}

	static void register(File basePath, Map<String, LocalACUCobolRuntime.Program> programs) {
		programs.put("001owsr6.cob", new OWSCobolPrograms(basePath)::ows);
	}

	private static String text(Element parent, String name) {
		NodeList nodes = parent.getElementsByTagNameNS("*", name);
		return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
	}

	private static NodeList elements(Document document, String name) {
		return document.getElementsByTagNameNS("*", name);
	}

	private String ows(Object[] p) throws CobolRuntimeException, IOException {
		String typ = p[0].toString().trim();
		int firma = Integer.parseInt(p[1].toString().trim());
		if (!new File(daten, "firma-" + firma + ".properties").isFile()) {
			throw new CobolRuntimeException(35, "Firma " + firma + " existiert nicht");
		}
		File input = new File(tmp, p[2].toString().trim());
		Document document;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			document = factory.newDocumentBuilder().parse(input);
		} catch (Exception e) {
			throw new CobolRuntimeException(54, "Die Datei " + input.getName() + " ist nicht lesbar: " + e.getMessage());
		}
		File file = new File(daten, "ows-" + firma + ".json");
		JSONObject ows = file.isFile() ? new JSONObject(Files.readString(file.toPath(), StandardCharsets.UTF_8)) : new JSONObject();
		switch (typ) {
			case "RO": {
				Element ack = document.getDocumentElement();
				ows.put("auftraege", ows.optJSONObject("auftraege", new JSONObject()).put(text(ack, "DocumentId"),
						new JSONObject().put("antrag", text(ack, "ClaimNumber")).put("status", text(ack, "Status")).put("text", text(ack, "Message"))));
				break;
			}
			case "CS": {
				JSONObject antraege = ows.optJSONObject("antraege", new JSONObject());
				NodeList claims = elements(document, "ClaimStatus");
				for (int i = 0; i < claims.getLength(); i++) {
					Element claim = (Element) claims.item(i);
					antraege.put(text(claim, "ClaimNumber"), new JSONObject().put("auftrag", text(claim, "DocumentId")).put("status", text(claim, "Status")).put("betrag", text(claim, "Amount")));
				}
				ows.put("antraege", antraege);
				break;
			}
			case "SC": {
				JSONObject codes = new JSONObject();
				NodeList standardCodes = elements(document, "StandardCode");
				for (int i = 0; i < standardCodes.getLength(); i++) {
					Element code = (Element) standardCodes.item(i);
					codes.put(text(code, "Code"), text(code, "Description"));
				}
				ows.put("standardcodes", codes);
				break;
			}
			default:
				throw new CobolRuntimeException(54, "Unbekannter Typ " + typ);
		}
		Files.writeString(file.toPath(), ows.toString(1), StandardCharsets.UTF_8);
		Files.delete(input.toPath());
		return "";
	}
}
