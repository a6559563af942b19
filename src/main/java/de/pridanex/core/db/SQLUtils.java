package de.pridanex.core.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.function.Consumer;

import org.postgresql.util.PGobject;

/**
 * JDBC helpers.
 */
public class SQLUtils {

	public interface ConnectionSupplier {

		Connection get() throws SQLException;
	}

	/** Runs the work on a new connection, commits it (rolls back on an error) and closes the connection. */
	public static void doInTransactionVoid(ConnectionSupplier supplier, Consumer<Connection> work) throws SQLException {

		try (Connection c = supplier.get()) {
			c.setAutoCommit(false);
			try {
				work.accept(c);
				c.commit();
			} catch (RuntimeException e) {
				c.rollback();
				throw e;
			}
		}
	}

	/** Binds a value of a PostgreSQL type given by name (e.g. jsonb); null binds NULL. */
	public static void setValue(PreparedStatement ps, int col, String value, String pgTypeName) throws SQLException {

		if (value == null) {
			ps.setNull(col, Types.OTHER);
			return;
		}
		PGobject o = new PGobject();
		o.setType(pgTypeName);
		o.setValue(value);
		ps.setObject(col, o);
	}
}
