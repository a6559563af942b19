/*
 * Reads the property_value of the srv_property row matched by module (the plugin column) and key,
 * and becomes the JSON object parsed from that text.
 */
package de.pridanex.core.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.json.JSONObject;

/**
 * A JSON document kept as the value of one srv_property row (empty when the row is missing).
 */
public class DatabaseJSONObject extends JSONObject {

	public DatabaseJSONObject(DatabaseEngine databaseEngine, String module, String propertyKey) throws SQLException {

		// The query runs in a static helper because the super call must come first, so the row has
		// to be read before the superclass parses it.
		super(load(databaseEngine, module, propertyKey));
	}

	private static String load(DatabaseEngine databaseEngine, String module, String propertyKey) throws SQLException {

		try (Connection c = databaseEngine.getConnection();
				PreparedStatement ps = c.prepareStatement("SELECT property_value FROM srv_property WHERE plugin=? AND property_key=?")) {
			ps.setString(1, module);
			ps.setString(2, propertyKey);
			try (ResultSet rs = ps.executeQuery()) {
				String value = rs.next() ? rs.getString(1) : null;
				// The commit ends the read transaction before try-with-resources closes the
				// connection.
				c.commit();
				// A missing row or a NULL value gives "{}", an empty object; text that is not a
				// JSON object makes the parse in the constructor throw a JSONException.
				return value == null ? "{}" : value;
			}
		}
	}
}
