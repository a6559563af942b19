package de.kfz3000plus.shared.db.file;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

import de.kfz3000plus.shared.db.Database;
import de.kfz3000plus.shared.db.DatabaseException;
import de.kfz3000plus.shared.db.file.metadata.MetadataBuilder;

/**
 * Stand-in for the shared library's file server (kfz3000plus shared), which no registry serves. Stores
 * and loads the files of one service id in srv_file; expired files (auto_delete) are removed on store.
 */
public class DatabaseFileServer {

	final Database database;
	final String service;

	DatabaseFileServer(Database database, String service) {

		this.database = database;
		this.service = service;
	}

	public DatabaseFileBuilder createDatabaseFileBuilder() {

		return new DatabaseFileBuilder(this);
	}

	public MetadataBuilder createMetadataBuilder() {

		return new MetadataBuilder();
	}

	public DatabaseFile loadFile(int id) throws DatabaseFileException {

		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			c = database.getConnection();
			ps = c.prepareStatement("SELECT name, media_type, company, compressed, content FROM srv_file WHERE id = ? AND service = ?");
			ps.setInt(1, id);
			ps.setString(2, service);
			rs = ps.executeQuery();
			if (!rs.next()) {
				throw new DatabaseFileException("Datei " + id + " nicht gefunden");
			}
			return new DatabaseFile(id, rs.getString(1), rs.getString(2), rs.getInt(3), rs.getBoolean(4), rs.getBytes(5));
		} catch (SQLException e) {
			throw new DatabaseFileException(e);
		} finally {
			database.closeResources(rs, ps, c);
		}
	}

	/** Lets the file expire at the given time (null: now). */
	public void markForAutoDelete(Date when, int fileId) throws DatabaseFileException {

		Connection c = null;
		PreparedStatement ps = null;
		try {
			c = database.getConnection();
			ps = c.prepareStatement("UPDATE srv_file SET auto_delete = ? WHERE id = ? AND service = ?");
			ps.setTimestamp(1, new Timestamp(when == null ? System.currentTimeMillis() : when.getTime()));
			ps.setInt(2, fileId);
			ps.setString(3, service);
			ps.executeUpdate();
			c.commit();
		} catch (SQLException e) {
			throw new DatabaseFileException(e);
		} finally {
			database.closeResources(ps, c);
		}
	}

	/** Days to keep trace files: srv_property fileserver.tracefiles.keep-days of the service, 30 by default. */
	public int getTracefilesKeepDays() {

		try {
			return Integer.parseInt(database.getProperty(service, "fileserver.tracefiles.keep-days", "30"));
		} catch (DatabaseException e) {
			throw new IllegalStateException(e);
		}
	}

	public int getNextGlobalUniqueProcessId() throws DatabaseFileException {

		try {
			return database.getNextSerial("fileserver.process-id");
		} catch (DatabaseException e) {
			throw new DatabaseFileException(e);
		}
	}
}
