/*
 * Keeps the employees table in step with the DMS employee export and reads single employees from
 * it. sync fetches the export for one company and upserts every entry by id. find builds a query
 * from a WHERE fragment and its values and maps the first row to an EmployeeDto. updateLastLogin
 * stamps the login time. Every method opens its own connection from the engine and commits it
 * explicitly.
 */
package de.pridanex.core.db.dao;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

import de.kfz3000plus.shared.dto.EmployeeDto;
import de.pridanex.core.ServerContext;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.db.entity.MitarbeiterDAO;

/**
 * Employees in the table employees, copied from the DMS export (GetPersonal.cob: JSON objects with id, kuerzel,
 * name, passwort, admin, gueltig, austritt yyyyMMdd). Database errors are thrown as IllegalStateException.
 */
public class MitarbeiterDAOImpl implements MitarbeiterDAO {

	/**
	 * Order matters: find reads these columns by position 1 to 10 in exactly this order.
	 */
	private static final String COLUMNS = "id, company, login_short, full_name, login_password, login_is_admin, valid, exit_date, manufacturer_ford_cds_id, notification_delivery_notes";

	private final DatabaseEngine databaseEngine;

	public MitarbeiterDAOImpl(DatabaseEngine databaseEngine) {

		this.databaseEngine = databaseEngine;
	}

	@Override
	public void sync(int firma) {

		// The whole export is fetched before a connection is opened; sync only inserts or updates
		// and never deletes rows missing from the export.
		JSONArray employees = ServerContext.getSingleInstance().getDmsEngine().getDmsDAO().exportMitarbeiter(firma, null);
		// Upsert by id: an existing row gets the new company, short name, name, password, flags
		// and exit date, while manufacturer_ford_cds_id, notification_delivery_notes and
		// last_login are not in the statement and keep their values.
		try (Connection c = databaseEngine.getConnection();
				PreparedStatement ps = c.prepareStatement("INSERT INTO employees (id, company, login_short, full_name, login_password, login_is_admin, valid, exit_date)"
						+ " VALUES (?,?,?,?,?,?,?,?) ON CONFLICT (id) DO UPDATE SET company = EXCLUDED.company, login_short = EXCLUDED.login_short, full_name = EXCLUDED.full_name,"
						+ " login_password = EXCLUDED.login_password, login_is_admin = EXCLUDED.login_is_admin, valid = EXCLUDED.valid, exit_date = EXCLUDED.exit_date")) {
			for (int i = 0; i < employees.length(); i++) {
				JSONObject e = employees.getJSONObject(i);
				// A missing austritt becomes an empty string, which the date check below treats as
				// no exit.
				String exit = e.optString("austritt", "").trim();
				// getInt and getString throw a JSONException when id or kuerzel is missing; it is
				// not caught here, so the commit below is never reached.
				ps.setInt(1, e.getInt("id"));
				ps.setInt(2, firma);
				ps.setString(3, e.getString("kuerzel"));
				ps.setString(4, e.optString("name", null));
				ps.setString(5, e.optString("passwort", null));
				ps.setBoolean(6, e.optBoolean("admin"));
				// An entry without gueltig counts as valid, and one without admin counts as not an
				// admin.
				ps.setBoolean(7, e.optBoolean("gueltig", true));
				// Empty text or the literal text null binds SQL NULL; any other value must be an
				// 8-digit yyyyMMdd value, and a ParseException ends the sync as
				// IllegalStateException.
				ps.setDate(8, exit.isEmpty() || "null".equals(exit) ? null : new Date(new SimpleDateFormat("yyyyMMdd").parse(exit).getTime()));
				ps.executeUpdate();
			}
			// One commit after the loop, so the company's rows are committed together.
			c.commit();
		} catch (SQLException | ParseException e) {
			throw new IllegalStateException("Mitarbeiter der Firma " + firma + " konnten nicht übernommen werden", e);
		}
	}

	/**
	 * where is pasted into the SQL and needs one ? per element of values, bound in order with
	 * setObject; only the first matching row is mapped, and null is returned if there is none.
	 */
	private EmployeeDto find(String where, Object... values) {

		try (Connection c = databaseEngine.getConnection(); PreparedStatement ps = c.prepareStatement("SELECT " + COLUMNS + " FROM employees WHERE " + where)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				EmployeeDto e = new EmployeeDto();
				e.setId(rs.getInt(1));
				e.setCompanyCode(rs.getInt(2));
				e.setLoginUserShort(rs.getString(3));
				e.setFullName(rs.getString(4));
				e.setLoginPassword(rs.getString(5));
				e.setLoginIsAdmin(rs.getBoolean(6));
				e.setValid(rs.getBoolean(7));
				e.setExitDate(rs.getDate(8));
				e.setManufacturerFordCDSId(rs.getString(9));
				e.setNotificationDeliveryNotes(rs.getBoolean(10));
				// The commit ends the read transaction before the connection closes.
				c.commit();
				return e;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public EmployeeDto getMitarbeiterByLoginShort(int firma, String kuerzel) {

		// Short names match case-insensitively within one company, e.g. kuerzel "abc" finds a row
		// with login_short "ABC" but not one of another company.
		return find("company = ? AND upper(login_short) = upper(?)", firma, kuerzel);
	}

	@Override
	public EmployeeDto getMitarbeiterById(int id) {

		return find("id = ?", id);
	}

	@Override
	public void updateLastLogin(int id) {

		// An unknown id updates no row and raises no error.
		try (Connection c = databaseEngine.getConnection(); PreparedStatement ps = c.prepareStatement("UPDATE employees SET last_login = NOW() WHERE id = ?")) {
			ps.setInt(1, id);
			ps.executeUpdate();
			c.commit();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
