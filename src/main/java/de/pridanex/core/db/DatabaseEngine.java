/*
 * Declares the core's database services on top of the shared Database interface. They cover named
 * SQL statements, the dialect and version information, and JSON values kept in srv_property. They
 * also cover country lookup by ISO code, the DAO factory, Hibernate sessions and registration of
 * Hibernate-annotated classes. The rest are availability checks for the database and the mirror
 * server, and access to the configuration, the managed database and the mirror engine.
 */
package de.pridanex.core.db;

import java.io.FileNotFoundException;
import java.sql.SQLException;

import org.hibernate.Session;
import org.hibernate.StatelessSession;
import org.json.JSONException;

import de.kfz3000plus.shared.db.Database;
import de.pridanex.api.db.DatabaseDialect;
import de.pridanex.core.db.dmsmirror.DMSMirrorEngine;
import de.pridanex.core.db.entity.DAOFactory;
import de.pridanex.core.db.entity.StaticdataCountry;

/**
 * The core's database: JDBC connections, Hibernate sessions, srv_property values, sequencers and file servers.
 */
public interface DatabaseEngine extends Database {

	String loadSQLStatement(String name) throws SQLException, FileNotFoundException;

	StaticdataCountry findCountryByISOCode(String isoCode);

	DatabaseDialect getDatabaseDialect();

	DatabaseJSONObject getDatabaseDatabaseJSONObject(String propertyKey) throws JSONException;

	DatabaseJSONObject getDatabaseDatabaseJSONObject(String moduleName, String propertyKey) throws JSONException;

	void addHibernateAnnotatedClass(Class<?> newClass);

	void addHibernateAnnotatedClasses(Class<?>[] newClasses);

	DAOFactory getDaoFactory();

	Session getHibernateSession();

	StatelessSession getHibernateStatelessSession();

	boolean isDatabaseAvailable();

	boolean isDMSMirrorServerAvailable();

	String getDatabaseVersion();

	int getTablesVersion();

	DatabaseConfiguration getDatabaseConfiguration();

	PostgresDatabase getManagedDatabase();

	DMSMirrorEngine getDmsMirrorEngine();
}
