package de.pridanex.core.db;

import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.engine.jdbc.connections.spi.ConnectionProvider;

/**
 * Hibernate's connections come from the pool of the database engine. Hibernate creates this class by
 * name, so the engine is handed over statically.
 */
public class HibernateConnectionProvider implements ConnectionProvider {

	private static final long serialVersionUID = 1L;

	private static volatile DatabaseEngine databaseEngine;

	public static void setDatabaseServerEngine(DatabaseEngine engine) {

		databaseEngine = engine;
	}

	@Override
	public Connection getConnection() throws SQLException {

		return databaseEngine.getConnection();
	}

	@Override
	public void closeConnection(Connection conn) throws SQLException {

		conn.close();
	}

	@Override
	public boolean supportsAggressiveRelease() {

		return false;
	}

	@Override
	public boolean isUnwrappableAs(@SuppressWarnings("rawtypes") Class unwrapType) {

		return false;
	}

	@Override
	public <T> T unwrap(Class<T> unwrapType) {

		throw new UnsupportedOperationException(unwrapType.getName());
	}
}
