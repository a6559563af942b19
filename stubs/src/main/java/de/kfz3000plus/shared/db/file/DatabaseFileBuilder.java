package de.kfz3000plus.shared.db.file;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import de.kfz3000plus.shared.db.file.metadata.Metadata;

/**
 * Stand-in for the shared library's file builder (kfz3000plus shared), which no registry serves:
 * collects content and attributes and stores them as one srv_file row.
 */
public class DatabaseFileBuilder {

	private final DatabaseFileServer server;
	private Path path;
	private byte[] content;
	private String name;
	private int companyCode;
	private String mediaType;
	private boolean compression;
	private Duration autoDelete;
	private Integer createBy;
	private Metadata metadata;

	DatabaseFileBuilder(DatabaseFileServer server) {

		this.server = server;
	}

	public DatabaseFileBuilder from(Path path) {
		this.path = path;
		if (name == null) {
			name = path.getFileName().toString();
		}
		return this;
	}

	public DatabaseFileBuilder from(File file) {
		return from(file.toPath());
	}

	public DatabaseFileBuilder from(String content) {
		return from(content.getBytes(StandardCharsets.UTF_8));
	}

	public DatabaseFileBuilder from(byte[] content) {
		this.content = content;
		return this;
	}

	public DatabaseFileBuilder setName(String name) {
		this.name = name;
		return this;
	}

	public DatabaseFileBuilder setCompanyCode(int companyCode) {
		this.companyCode = companyCode;
		return this;
	}

	public DatabaseFileBuilder setMediaType(String mediaType) {
		this.mediaType = mediaType;
		return this;
	}

	public DatabaseFileBuilder enableCompression(boolean compression) {
		this.compression = compression;
		return this;
	}

	public DatabaseFileBuilder autoDeleteIn(long amount, TimeUnit unit) {
		return autoDeleteIn(Duration.ofMillis(unit.toMillis(amount)));
	}

	public DatabaseFileBuilder autoDeleteIn(Duration duration) {
		this.autoDelete = duration;
		return this;
	}

	public DatabaseFileBuilder setCreateBy(int employeeId) {
		this.createBy = employeeId;
		return this;
	}

	public DatabaseFileBuilder withMetadata(Metadata metadata) {
		this.metadata = metadata;
		return this;
	}

	public DatabaseFile build() throws DatabaseFileException {

		Connection c = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			byte[] data = path != null ? Files.readAllBytes(path) : content;
			if (data == null) {
				throw new DatabaseFileException("Kein Inhalt angegeben");
			}
			byte[] stored = data;
			if (compression) {
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				try (GZIPOutputStream gz = new GZIPOutputStream(bos)) {
					gz.write(data);
				}
				stored = bos.toByteArray();
			}
			Metadata m = metadata != null ? metadata : server.createMetadataBuilder().build();
			c = server.database.getConnection();
			ps = c.prepareStatement("DELETE FROM srv_file WHERE auto_delete < NOW()");
			ps.executeUpdate();
			ps.close();
			ps = c.prepareStatement("INSERT INTO srv_file (service, name, company, media_type, compressed, content, create_time, create_by, auto_delete,"
					+ " direction, description, brand, trace_file, archive_file, error_file, process_id, tags)"
					+ " VALUES (?,?,?,?,?,?,NOW(),?,?,?,?,?,?,?,?,?,?) RETURNING id");
			int i = 1;
			ps.setString(i++, server.service);
			ps.setString(i++, name);
			ps.setInt(i++, companyCode);
			ps.setString(i++, mediaType);
			ps.setBoolean(i++, compression);
			ps.setBytes(i++, stored);
			ps.setObject(i++, createBy, Types.INTEGER);
			ps.setTimestamp(i++, autoDelete == null ? null : new Timestamp(System.currentTimeMillis() + autoDelete.toMillis()));
			ps.setString(i++, m.getDirection() == null ? null : m.getDirection().name());
			ps.setString(i++, m.getDescription());
			ps.setString(i++, m.getBrand() == null ? null : m.getBrand().name());
			ps.setBoolean(i++, m.isTraceFile());
			ps.setBoolean(i++, m.isArchiveFile());
			ps.setBoolean(i++, m.isErrorFile());
			ps.setObject(i++, m.getProcessId(), Types.INTEGER);
			ps.setString(i++, String.join(",", m.getTags()));
			rs = ps.executeQuery();
			rs.next();
			int id = rs.getInt(1);
			c.commit();
			return new DatabaseFile(id, name, mediaType, companyCode, compression, stored);
		} catch (IOException | SQLException e) {
			throw new DatabaseFileException(e);
		} finally {
			server.database.closeResources(rs, ps, c);
		}
	}
}
