package _test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connection settings of the developer programs in _test: system properties pridanex.test.jdbc-url,
 * pridanex.test.jdbc-user and pridanex.test.jdbc-password (default: local PostgreSQL, database pridanex).
 */
public class Utils {

	public static String getJdbcUrl() {

		return System.getProperty("pridanex.test.jdbc-url", "jdbc:postgresql://127.0.0.1:5432/pridanex");
	}

	public static String getJdbcUser() {

		return System.getProperty("pridanex.test.jdbc-user", "postgres");
	}

	public static String getJdbcPassword() {

		return System.getProperty("pridanex.test.jdbc-password", "");
	}

	/** A new connection without auto-commit. */
	public static Connection createConnection() throws SQLException {

		Connection c = DriverManager.getConnection(getJdbcUrl(), getJdbcUser(), getJdbcPassword());
		c.setAutoCommit(false);
		return c;
	}

	public static byte[] readFileContentAsByteArray(File file) throws IOException {

		return Files.readAllBytes(file.toPath());
	}
}
