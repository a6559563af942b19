/*
 * Runs the server's relational database layer. On initEngine it builds lookup maps for SQL
 * placeholders and either starts a locally managed PostgreSQL instance or reads an external server
 * from the db.* properties. It then opens a HikariCP pool with retries, prepares a Hibernate
 * configuration and brings the core tables up to DatabaseVersion through versioned SQL scripts.
 * After that, callers get JDBC connections from getConnection, Hibernate sessions from a lazily
 * rebuilt session factory, and key/value settings from the srv_property table. Most members depend
 * on initEngine having run, because the pool, databaseConfiguration and the Hibernate
 * Configuration are only created there, and the engine state gates property access and entity
 * registration.
 */
package de.pridanex.core.db;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.pool.HikariPool;

import de.pridanex.api.cron.StaticCronTaskIntervall;
import de.pridanex.api.db.DatabaseDialect;
import de.pridanex.core.Messages;
import de.pridanex.core.ServerContext;
import de.pridanex.core.ServerProperties;
import de.pridanex.core.config.ConfigurationChangeEntry;
import de.pridanex.core.config.ConfigurationChangeEntry.Result;
import de.pridanex.core.config.ConfigurationChangeEvent;
import de.pridanex.core.config.ConfigurationChangeException;
import de.pridanex.core.config.ConfigurationListener;
import de.pridanex.core.db.dao.DAOFactoryImpl;
import de.pridanex.core.db.dmsmirror.DMSMirrorEngine;
import de.pridanex.core.db.entity.DAOFactory;
import de.pridanex.core.db.entity.StaticdataCountry;
import de.pridanex.core.db.file.MyDatabaseFileContext;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.engine.StatusInformationEntry;
import de.pridanex.core.plugin.PluginInformation;
import de.pridanex.core.statics.Environment;
import de.pridanex.core.utils.Utils;
import de.fernausoft.commons.Version;
import de.fernausoft.commons.VersionFormatException;
import de.fernausoft.commons.crypt.CrypterException;
import de.kfz3000plus.shared.db.DatabaseConfig;
import de.kfz3000plus.shared.db.DatabaseException;
import de.kfz3000plus.shared.db.file.DatabaseFileServer;
import de.kfz3000plus.shared.db.impl.DefaultSequencer;
import de.kfz3000plus.shared.utils.Sequencer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry;
import org.apache.commons.compress.archivers.sevenz.SevenZFile;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.StatelessSession;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cache.jcache.internal.JCacheRegionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.dialect.PostgreSQL94Dialect;
import org.hibernate.query.Query;
import org.json.JSONException;

/**
 * Also acts as a ConfigurationListener, registered in the constructor, so changes to the mirror
 * switch and to the managed database's port and connection limit reach configChange.
 */
public class DefaultDatabaseEngine extends AbstractServerEngine implements DatabaseEngine, ConfigurationListener
{
    /**
     * Delegates with maxLength 0, which means the string is never truncated.
     */
    public static void setValueOrNull(int col, String value, PreparedStatement ps) throws SQLException
    {
        setValueOrNull(col, value, ps, 0);
    }

    /**
     * Binds a string parameter and maps null and the empty string alike to SQL NULL, so callers
     * need not tell them apart. A positive maxLength shortens longer values: "ABCDEF" with
     * maxLength 4 is bound as "ABCD". A value within the limit, or a maxLength of 0 or less, is
     * bound unchanged.
     */
    public static void setValueOrNull(int col, String value, PreparedStatement ps, int maxLength) throws SQLException
    {
        if (value == null || "".equals(value))
        {
            ps.setNull(col, Types.NULL);
        }
        else
        {
            if (maxLength > 0 && maxLength < value.length())
            {
                value = value.substring(0, maxLength);
            }
            ps.setString(col, value);
        }
    }

    public static void setValueOrNull(int col, Integer value, PreparedStatement ps) throws SQLException
    {
        if (value == null)
            ps.setNull(col, Types.NULL);
        else
            ps.setInt(col, value);
    }

    public static void setValueOrNull(int col, BigDecimal value, PreparedStatement ps) throws SQLException
    {
        if (value == null)
            ps.setNull(col, Types.NULL);
        else
            ps.setBigDecimal(col, value);
    }

    /**
     * A primitive int cannot be null, so 0 stands for NULL here, unlike in the Integer overload; a
     * real zero cannot be stored through this method.
     */
    public static void setValueOrNull(int col, int value, PreparedStatement ps) throws SQLException
    {
        if (value == 0)
            ps.setNull(col, Types.NULL);
        else
            ps.setInt(col, value);
    }

    /**
     * Converts a java.util.Date into the JDBC type the statement reports for this parameter, so
     * one call serves timestamp, time and date columns alike. All three branches build the SQL
     * value from the same millisecond count.
     */
    protected static void setValueOrNull(int col, Date value, PreparedStatement ps) throws SQLException
    {
        if (value == null)
            ps.setNull(col, Types.NULL);
        else
        {
            // The declared parameter type is taken from the driver's ParameterMetaData, so this
            // needs a driver that can report parameter types for the prepared statement.
            int colType = ps.getParameterMetaData().getParameterType(col);
            switch (colType)
            {
                case Types.TIMESTAMP:
                    ps.setTimestamp(col, new Timestamp(value.getTime()));
                    break;
                case Types.TIME:
                    ps.setTime(col, new Time(value.getTime()));
                    break;
                case Types.DATE:
                    ps.setDate(col, new java.sql.Date(value.getTime()));
                    break;
                // Any other reported type, for example a character column, is rejected with an
                // SQLException rather than bound as some guessed type.
                default:
                    throw new SQLException("Unbekannter Datentyp: " + colType);
            }
        }
    }

    private static Logger logger = Logger.getLogger(DefaultDatabaseEngine.class);

    /**
     * Target schema version of the core tables. checkCoreTables compares the stored db_version
     * with it, and upgradeTables runs one script pair per step until the stored version reaches
     * it.
     */
    public static final int DatabaseVersion = 32;

    private ServerContext serverContext;

    private Configuration hibernateConfiguration = null;

    /**
     * Built lazily by getHibernateSessionFactory and replaced there whenever the dirty flag is
     * set.
     */
    private SessionFactory hibernateSessionFactory;

    private Properties hibernateProperties;

    /**
     * Starts true so that the first session request builds the factory; addHibernateAnnotatedClass
     * and addHibernateAnnotatedClasses set it again so newly registered entity classes are part of
     * the next factory.
     */
    private boolean hibernateSessionFactoryDirty = true;

    /**
     * Holds either the managed instance's configuration or one assembled from server properties in
     * initEngine. The dialect switches in this class read from it, so they need initEngine to have
     * run.
     */
    private DatabaseConfiguration databaseConfiguration;

    private DMSMirrorEngine dmsMirrorEngine;

    /**
     * One DatabaseConfig per module name, created on first request; a null module is stored under
     * the empty string.
     */
    private Map<String, DatabaseConfig> databaseConfigs = new HashMap<String, DatabaseConfig>();

    /**
     * Cache of SQL resources after placeholder substitution, keyed by the full resource path such
     * as /res/sql/tables/setup.sql.
     */
    private Map<String, String> sqlStatements = new HashMap<String, String>();

    /**
     * Filled in initEngine from DatabaseConstants fields with reference type 2; loadSQLStatement
     * resolves {tbl:name} placeholders through it.
     */
    private Map<String, String> tableRefs = new HashMap<String, String>();

    /**
     * Filled from fields with reference type 1 and used for {db:name} placeholders.
     */
    private Map<String, String> databaseRefs = new HashMap<String, String>();

    private DAOFactoryImpl daoFactory;

    private MyDatabaseFileContext databaseFileContext;

    /**
     * Pulls the version number out of the text returned by select version(); for a reply beginning
     * "PostgreSQL 11.7 on" group 1 is 11.7, and for "PostgreSQL 11.7.2 on" it is 11.7.2.
     */
    private static Pattern PostgreSQLVersionPattern = Pattern.compile("PostgreSQL (\\d+\\.\\d+(.\\d+)?).*");

    /**
     * Accepted names of binary folders under bin/db/postgres, such as 11.7 or 11.7.2; any other
     * folder there is ignored.
     */
    private static Pattern PostgreSQLDirectoryNamePattern = Pattern.compile("(\\d+\\.\\d+(\\.\\d+)?)");

    /**
     * Expected name of the root folder inside the bundled archive, such as pgsql-11.7, with the
     * version in group 1.
     */
    private static Pattern PostgreSQLArchivDirectoryNamePattern = Pattern.compile("pgsql\\-(\\d+\\.\\d+(\\.\\d+)?)");

    private static final String MANAGED_DB_WINDOWS_SERVICE_NAME = "KFZ3000-Datenbank";

    /**
     * Set only when db.managed is true. getManagedDatabase returns null otherwise, and
     * shutdownEngine only stops an instance when this is set.
     */
    private PostgresDatabase managedDatabase = null;

    /**
     * Pool settings and data source are both created by configureConnectionPool; every connection
     * from getConnection is drawn from ds.
     */
    private HikariConfig config;

    private HikariDataSource ds;

    /**
     * Only wires dependencies; no connection is opened and no database setting is read until
     * initEngine. HibernateConnectionProvider receives this engine through a static setter because
     * Hibernate creates the provider itself from the class name given in the
     * connection.provider_class property.
     */
    public DefaultDatabaseEngine(ServerContext serverContext)
    {
        this.serverContext = serverContext;
        hibernateSessionFactoryDirty = true;

        this.dmsMirrorEngine = new DMSMirrorEngine(serverContext, this);
        this.databaseFileContext = new MyDatabaseFileContext(serverContext, this);

        HibernateConnectionProvider.setDatabaseServerEngine(this);

        serverContext.addConfigListener(this);

        setEngineState(EngineState.CREATED);
    }

    /**
     * Checks or applies three settings. When isTest is true only results are recorded; otherwise
     * switching the mirror off also empties and stops it at once. Every other change only asks for
     * a restart, an unusable port is reported as Error, and an unchanged key reports Ok.
     */
    @Override
    public void configChange(ConfigurationChangeEvent event, boolean isTest) throws ConfigurationChangeException
    {
        ConfigurationChangeEntry ent;

        ent = event.getConfigurationChangeEntry("db.mirrorengine.enabled");
        if (ent.hasChanged())
        {
            ent.setTestResult(Result.RestartRequired);
            if (!isTest)
            {
                // Switching the mirror off takes effect immediately. Switching it on only reports
                // RestartRequired, because the mirror engine is initialised and started from
                // initEngine and startEngine.
                if (!ent.getNewValue().getBoolean())
                {
                    dmsMirrorEngine.clearMirrorAndShutdown();
                }
            }
        }
        else
            ent.setTestResult(Result.Ok);

        ent = event.getConfigurationChangeEntry("db.managed.port");
        if (ent.hasChanged())
        {
            int port = ent.getNewValue().getInteger();
            // The new port is checked on this machine before it is accepted, so a port already in
            // use yields an Error result instead of a restart request.
            if (Utils.checkIfPortIsAvailable(port))
                ent.setTestResult(Result.RestartRequired);
            else
                ent.setTestResult(Result.Error, "Der angegebene Port steht nicht zur Verfügung");
        }
        else
            ent.setTestResult(Result.Ok);

        ent = event.getConfigurationChangeEntry("db.managed.max-connections");
        if (ent.hasChanged())
            ent.setTestResult(Result.RestartRequired);
        else
            ent.setTestResult(Result.Ok);
    }

    /**
     * Any failing step throws EngineException, and the state becomes INITIALIZED only after the
     * pool works and the core tables are current.
     */
    @Override
    public void initEngine() throws EngineException
    {
        setEngineState(EngineState.INITIALIZING);

        try
        {
            // Collects reference names from annotated public fields of DatabaseConstants. This has
            // to come before checkCoreTables, because the setup and upgrade scripts are loaded
            // through loadSQLStatement, which resolves placeholders against these maps.
            Field[] fields = DatabaseConstants.class.getFields();
            for (Field field : fields)
            {
                DatabaseReferenceField databaseReference = field.getAnnotation(DatabaseReferenceField.class);
                if (databaseReference != null)
                {
                    switch (databaseReference.type())
                    {
                        // database reference
                        case 1:
                            // field.get(null) reads a static field, so an annotated field must be
                            // a static String constant or the cast and access fail.
                            databaseRefs.put(databaseReference.name(), (String) field.get(null));
                            break;
                        // table reference
                        case 2:
                            tableRefs.put(databaseReference.name(), (String) field.get(null));
                            break;
                        default:
                            throw new EngineException("Unbekannter Referenzierungstyp: " + databaseReference.type());
                    }
                }
            }
        }
        catch (SecurityException engineException)
        {
            throw new EngineException(engineException);
        }
        catch (IllegalArgumentException engineException)
        {
            throw new EngineException(engineException);
        }
        catch (IllegalAccessException engineException)
        {
            throw new EngineException(engineException);
        }

        try
        {
            // db.managed chooses between starting a local PostgreSQL cluster and connecting to an
            // external server described by the db.* properties.
            if (serverContext.getServerProperties().getBoolean("db.managed"))
            {

                managedDatabase = initPostgresDatabase();

                // Port and connection limit from the server config are applied before
                // startInstance, so the instance starts with them.
                managedDatabase.setConfPort(serverContext.getServerConfig().getInteger("db.managed.port"));
                managedDatabase.setConfMaxConnections(serverContext.getServerConfig().getInteger("db.managed.max-connections"));

                logger.info(String.format("Start des Datenbankclusters %s", managedDatabase.getClusterPath()));
                managedDatabase.startInstance();

                // From here on the managed instance supplies host, port, credentials and dialect
                // for the pool.
                databaseConfiguration = managedDatabase.getDatabaseConfiguration();

                logger.info("Start der Datenbankinstanz erfolgreich");

                // A failed firewall check is only logged; initialisation goes on with the database
                // already running.
                try
                {
                    if (Utils.isWindowsOS())
                    {
                        String ruleName = "PridaNex (managed-db)";
                        Path binaryPath = managedDatabase.getPostgresCommand();

                        logger.trace("Prüfen und ggf korrigieren der Firewalleinstellungen");
                        // checkAndAdjustFirewall returns true when the rule was already correct
                        // and false when it had to be changed, as the two log messages show.
                        if (Utils.checkAndAdjustFirewall(ruleName, binaryPath))
                            logger.debug("Die Firewalleinstellungen für die Datenbank sind korrekt");
                        else
                            logger.info("Die Firewalleinstellungen für die Datenbank wurden erfolgreich korrigiert");
                    }
                }
                catch (IOException e)
                {
                    logger.error("Prüfung der Firewall fehlgeschlagen", e);
                }
            }
            else
            {
                // For an external server every string setting must be non-empty and the port must
                // be present and non-zero; otherwise a DatabaseException is thrown and wrapped in
                // an EngineException below.
                databaseConfiguration = new DatabaseConfiguration(false);

                String host = serverContext.getServerProperties().getString("db.host");
                Integer port = serverContext.getServerProperties().getInteger("db.port");
                String user = serverContext.getServerProperties().getString("db.user");
                String pass = new String(serverContext.getServerProperties().getByteArray("db.pass", PSK));
                String db = serverContext.getServerProperties().getString("db.database");
                String driverClass = serverContext.getServerProperties().getString("db.driver_class");
                String driverUrl = serverContext.getServerProperties().getString("db.driver_url");
                String dialect = serverContext.getServerProperties().getString("db.dialect");

                if (!Utils.ensureNotEmpty(host, user, pass, db, driverClass, driverUrl, dialect) || (port == null) || port == 0)
                    throw new DatabaseException("Nicht alle obligatorischen Angaben für eine externe Datenbank wurden angegeben");

                databaseConfiguration.setHost(host);
                databaseConfiguration.setPort(port.toString());
                databaseConfiguration.setUser(user);
                databaseConfiguration.setPass(pass);
                databaseConfiguration.setDatabase(db);
                databaseConfiguration.setDriverClass(driverClass);
                databaseConfiguration.setDriverUrl(driverUrl);
                // The db.dialect value must be the exact name of a DatabaseDialect constant,
                // because valueOf accepts no other spelling.
                databaseConfiguration.setDatabaseDialect(DatabaseDialect.valueOf(dialect));
            }
        }
        catch (DatabaseException e)
        {
            throw new EngineException(e);
        }
        catch (CrypterException e)
        {
            throw new EngineException(e);
        }

        // First retry loop, which creates the pool. It retries only while the server reports that
        // it is starting up or refuses the connection, waiting 15 seconds before each retry. With
        // at most 3 retries there are at most 4 attempts in total.
        boolean retry = false;
        int retryCount = 0;
        do
        {
            retry = false;
            try
            {
                if (retryCount != 0)
                {
                    Thread.sleep(15000l);
                    logger.warn(retryCount + ". Wiederholungsversuch von maximal 3 Versuchen");
                }

                configureConnectionPool(databaseConfiguration);
            }
            catch (HikariPool.PoolInitializationException e)
            {
                // The failure is classified by the lower-cased exception text, which matches the
                // starting-up message in English or German.
                String message = e.getLocalizedMessage().toLowerCase();
                if (
                    (message.contains("the database system is starting up") == false)
                    && (message.contains("das datenbanksystem startet") == false)
                    )
                {
                    // refused connections are retried as well, the server may not be listening yet
                    if (!message.matches(".*connection to [\\w.\\-]+:\\d+ refused.*") || retryCount >= 3)
                        throw new EngineException("Fehler beim initialisieren des ConnectionPools", e);

                    retryCount++;
                    logger.warn("Die Datenbank konnte nicht erreicht werden. Ein Vebindungsversuch wird in 15 Sekunden wiederholt");
                    retry = true;
                }
                else
                {
                    // A starting-up message also counts toward the same limit of 3 retries.
                    if (retryCount >= 3)
                        throw new EngineException("Fehler beim initialisieren des ConnectionPools", e);

                    retryCount++;
                    logger.warn("Die Datenbank ist noch am starten. Ein Vebindungsversuch wird in 15 Sekunden wiederholt");
                    retry = true;
                }
            }
            catch (InterruptedException e)
            {
                throw new EngineException(e);
            }
        }
        while (retry);

        // Second retry loop: a SELECT 1 round trip proves that the pool hands out working
        // connections. Here only the German starting-up text is retried, again up to 3 times with
        // 15 seconds between attempts.
        retry = false;
        retryCount = 0;
        do
        {
            retry = false;
            Connection con = null;
            PreparedStatement ps = null;
            try
            {
                if (retryCount != 0)
                {
                    Thread.sleep(15000l);
                    logger.warn(retryCount + ". Wiederholungsversuch von maximal 3 Versuchen");
                }

                logger.debug("Teste Datenbankverbindung");
                con = getConnection();
                // Only POSTGRESQL has a test query. Any other dialect throws into the failure
                // branch below and fails initialisation.
                switch (databaseConfiguration.getDatabaseDialect())
                {
                    case POSTGRESQL:
                        ps = con.prepareStatement("SELECT 1");
                        ps.executeQuery().close();
                        break;
                    default:
                        throw new SQLException("Unbekannter Datenbankdialekt");
                }
                logger.debug("Verbindung erfolgreich etabliert");
            }
            catch (SQLException e)
            {
                if (e.getLocalizedMessage().toLowerCase().contains("das datenbanksystem startet") && retryCount < 3)
                {
                    retryCount++;
                    logger.warn("Die Datenbank meldet '" + e.getLocalizedMessage() + "'. Startvorgang wird verzögert; Wiederholungsvorgang in 15 Sekunden.");
                    retry = true;
                }
                else
                {
                    // Any other SQL failure is logged, recorded as a status entry and marks the
                    // engine FAILED before the EngineException is thrown.
                    EngineException e2 = new EngineException(
                        MessageFormat.format(Messages.getString("DatabaseServerEngine.3"), e.getMessage()), e);
                    logger.fatal(e.getLocalizedMessage(), e);
                    addStatusInformationEntry(new StatusInformationEntry(e.getLocalizedMessage(), e));
                    setEngineState(EngineState.FAILED);
                    throw e2;
                }
            }
            catch (InterruptedException e)
            {
                throw new EngineException(e);
            }
            finally
            {
                // Flag 0 returns the test connection to the pool without a commit or rollback;
                // this runs after a failure as well.
                _internalCloseResources(0, con, ps);
            }
        }
        while (retry);

        // configureHibernate creates the Configuration object that addCoreHibernateClasses adds
        // to, so the two calls must stay in this order.
        configureHibernate();
        addCoreHibernateClasses();

        // Creates or upgrades the core tables. The scripts run on one connection and are committed
        // together.
        checkCoreTables();

        // INITIALIZED is set before the mirror engine is initialised, so the mirror can already
        // use getProperty and the other state-checked methods while it initialises.
        setEngineState(EngineState.INITIALIZED);

        if (serverContext.getServerConfig().getBoolean("db.mirrorengine.enabled"))
            dmsMirrorEngine.initEngine();
    }

    @Override
    public PostgresDatabase getManagedDatabase()
    {
        return this.managedDatabase;
    }

    @Override
    public String loadSQLStatement(String name) throws SQLException, FileNotFoundException
    {
        // Turns the name into a classpath resource below /res/sql with a .sql suffix, so
        // tables/setup, /tables/setup and tables/setup.sql all load /res/sql/tables/setup.sql.
        if (!name.endsWith(".sql"))
            name += ".sql";

        if (name.startsWith("/"))
            name = name.substring(1);
        name = "/res/sql/" + name;

        // Only a successful load is cached. A missing script throws before the put, so it is
        // looked up again on the next call.
        String sql = sqlStatements.get(name);
        if (sql == null)
        {
            try
            {
                sql = Utils.getResourceStringContent(name);

                StringBuilder newSql = new StringBuilder();
                // A placeholder has the form {kind:name}, where kind must be db or tbl and both
                // parts consist of word characters.
                Pattern p = Pattern.compile("\\{(\\w+):(\\w+)\\}");
                Matcher m = p.matcher(sql);
                int last = 0;

                // Copies the text between matches and appends the mapped value for each
                // placeholder: with tableRefs mapping x to T, "SELECT * FROM {tbl:x}" becomes
                // "SELECT * FROM T". An unknown kind or name throws SQLException, and nothing is
                // cached.
                while (m.find())
                {
                    newSql.append(sql.substring(last, m.start()));
                    last = m.end();

                    if ("db".equals(m.group(1)))
                    {
                        String refName = databaseRefs.get(m.group(2));
                        if (refName != null)
                            newSql.append(refName);
                        else
                            throw new SQLException("Unbekannte Referenzierung '" + m.group(2) + "'. In Platzhalter: " + m.group());
                    }
                    else if ("tbl".equals(m.group(1)))
                    {
                        String refName = tableRefs.get(m.group(2));
                        if (refName != null)
                            newSql.append(refName);
                        else
                            throw new SQLException("Unbekannte Referenzierung '" + m.group(2) + "'. In Platzhalter: " + m.group());
                    }
                    else
                        throw new SQLException("Unbekannter Platzhaltertyp '" + m.group(1) + "'. In Platzhalter: " + m.group());
                }
                // Appends the text after the last placeholder, or the whole script when it
                // contains no placeholder.
                newSql.append(sql.substring(last));
                sql = newSql.toString();

                sqlStatements.put(name, sql);
            }
            catch (FileNotFoundException e)
            {
                // Rethrown unchanged so that createTables and upgradeTables can tell a missing
                // optional script apart from a read error, which becomes an SQLException.
                throw e;
            }
            catch (IOException e)
            {
                throw new SQLException(e);
            }
        }
        return sql;
    }

    @Override
    public StaticdataCountry findCountryByISOCode(String isoCode)
    {
        // Null, empty, or a length other than 2 or 3 returns null without a query. Two-letter
        // codes are looked up in the alpha-2 column, three-letter codes in the alpha-3 column.
        if (isoCode == null || "".equals(isoCode) || isoCode.length() < 2 || isoCode.length() > 3)
            return null;
        String sql = null;
        if (isoCode.length() == 2)
            sql = "FROM StaticdataCountry country WHERE country.iso31661Alpha2 = :countryCode";
        else
            sql = "FROM StaticdataCountry country WHERE country.iso31661Alpha3 = :countryCode";
        // getHibernateSession returns the thread-bound current session. A transaction begun here is
        // also ended here; an already active transaction of the caller is used and left open.
        Session session = getHibernateSession();
        boolean ownTransaction = !session.getTransaction().isActive();
        if (ownTransaction)
            session.beginTransaction();
        try
        {
            @SuppressWarnings("deprecation")
            Query<StaticdataCountry> q = session.createQuery(sql, StaticdataCountry.class);
            q.setParameter("countryCode", isoCode);

            // uniqueResult returns null when no country has the code.
            StaticdataCountry country = q.uniqueResult();
            if (ownTransaction)
                session.getTransaction().commit();
            return country;
        }
        finally
        {
            // Reached after a commit as well as after an exception. A transaction of its own that
            // is still active means the query failed, so it is rolled back, and the session is
            // closed in either case.
            if (ownTransaction && session.isOpen())
            {
                if (session.getTransaction().isActive())
                    session.getTransaction().rollback();
                if (session.isOpen())
                    session.close();
            }
        }
    }

    /**
     * Reads the stored table version. If it is below DatabaseVersion, the full setup runs for
     * version 0 and the stepwise upgrade runs otherwise. All scripts run on connection c and are
     * committed together.
     */
    private void checkCoreTables() throws EngineException
    {
        Connection c = null;
        try
        {
            c = getConnection();

            // getTablesVersion uses its own pooled connection, so the version is read before any
            // script runs on c.
            int version = getTablesVersion();
            logger.debug("Server-Systemtabellen-Version: " + version);

            if (version < DatabaseVersion)
            {
                if (version == 0)
                    createTables(c);
                else
                    upgradeTables(c, version);
            }

            // Pooled connections have auto-commit off, so the scripts only become permanent with
            // this commit.
            c.commit();
        }
        catch (SQLException e)
        {
            throw new EngineException(e);
        }
        finally
        {
            closeResources(c);
        }

    }

    /**
     * Runs setup.sql and then the optional setup_subsequent.sql from /res/sql/tables. A missing
     * setup.sql becomes an SQLException, while a missing subsequent script is skipped.
     */
    private void createTables(Connection c) throws SQLException
    {
        logger.info("Erzeuge leere Systemtabellen der Datenbank");
        String sql = "";
        String sqlPath = "tables/";

        try
        {
            switch (getDatabaseDialect())
            {
                case POSTGRESQL:
                    String sqlFile = sqlPath + "setup.sql";
                    String postSqlFile = sqlPath + "setup_subsequent.sql";
                    sql = loadSQLStatement(sqlFile);
                    c.createStatement().executeUpdate(sql);

                    // the subsequent script is optional
                    try
                    {
                        sql = loadSQLStatement(postSqlFile);
                        c.createStatement().executeUpdate(sql);
                    }
                    catch (FileNotFoundException e)
                    {
                    }
                    break;

                default:
                    throw new SQLException("Unsupported Database Dialect: " + getDatabaseDialect());
            }
        }
        catch (FileNotFoundException e)
        {
            throw new SQLException("Konnte das Template für die Datenbankerzeugung nicht einladen", e);
        }
    }

    /**
     * Runs one script pair per version step. A stored version of 30 with DatabaseVersion 32 runs
     * tables/upgrade_030_031 and the optional upgrade_subsequent_030_031, then the 031_032 pair;
     * %03d pads each number to three digits. A missing main script for any step aborts the
     * upgrade.
     */
    private void upgradeTables(Connection c, int currentVersion) throws SQLException
    {
        logger.info("Upgrade der lokalen Systemtabellen von Version " + currentVersion + " auf Version " + DatabaseVersion + " durchführen");
        String sql = "";
        String sqlPath = "tables/";

        try
        {
            int targetVersion = DatabaseVersion;
            switch (getDatabaseDialect())
            {
                case POSTGRESQL:
                    while (currentVersion != targetVersion)
                    {
                        String sqlFile = sqlPath + String.format("upgrade_%1$03d_%2$03d", currentVersion, currentVersion + 1);
                        String postSqlFile = sqlPath + String.format("upgrade_subsequent_%1$03d_%2$03d", currentVersion, currentVersion + 1);
                        sql = loadSQLStatement(sqlFile);
                        c.createStatement().executeUpdate(sql);

                        // the subsequent script is optional
                        try
                        {
                            sql = loadSQLStatement(postSqlFile);
                            c.createStatement().executeUpdate(sql);
                        }
                        catch (FileNotFoundException e)
                        {
                        }

                        // The stored version itself is not written here; the scripts are what must
                        // update db_version, otherwise the next start finds the old value again.
                        currentVersion++;
                    }
                    break;

                default:
                    throw new SQLException("Unsupported Database Dialect: " + getDatabaseDialect());
            }
        }
        catch (FileNotFoundException e)
        {
            throw new SQLException("Konnte das Template für die Datenbankerzeugung nicht einladen", e);
        }
    }

    /**
     * Chooses the PostgreSQL binaries and the cluster to start. It lists installed binary folders
     * and unpacks the bundled archive when it is newer within its major version. It then uses the
     * single two-digit cluster folder or creates a new cluster, and finally migrates to the
     * highest installed major version when that one is newer.
     */
    private PostgresDatabase initPostgresDatabase() throws DatabaseException
    {
        // In the development environment on one particular host, system-wide binaries and a
        // cluster inside the repository are used and the rest of the method is skipped; on any
        // other host the normal path follows.
        if (Environment.IS_DEVELOPMENT_ENVIRONMENT)
        {
            try
            {
                if ("devhost.example".equals(Utils.getLocalHostName()))
                {
                    Path binariesPath = Paths.get("/usr/lib/postgresql/11");
                    Path clusterPath = serverContext.getRepositoryPath().resolve("db").resolve("postgres").resolve("11");

                    Version v = new Version(11, 7, 0);
                    PostgresDatabase pgDatabase = new PostgresDatabase(v, binariesPath);
                    if (!Files.exists(clusterPath))
                    {
                        logger.warn(String.format("Entwicklungsumgebung: Erstelle neuen Cluster in %s", clusterPath.toAbsolutePath().toString()));
                        pgDatabase.createNewCluster(clusterPath);
                    }
                    else
                        pgDatabase.setClusterPath(clusterPath);

                    return pgDatabase;
                }
            }
            catch (UnknownHostException e)
            {
                throw new DatabaseException("Entwicklungsumgebung: Konnte den Hostnamen nicht ermitteln", e);
            }
        }

        // Clusters live under the data path and binaries under the base path, each in db/postgres;
        // both folders are created if missing.
        Path pgClustersBase = serverContext.getDmsEngine().getDatenPath().resolve("db").resolve("postgres");
        Path pgBinariesBase = serverContext.getDmsEngine().getBasePath().resolve("bin").resolve("db").resolve("postgres");

        Path pgCurrentClusterPath = null;
        Version pgCurrentClusterVersion = null;

        List<PostgresDatabase> pgLocalInstallations = new ArrayList<PostgresDatabase>();

        try
        {
            Files.createDirectories(pgClustersBase);
            Files.createDirectories(pgBinariesBase);
        }
        catch (IOException dirException)
        {
            throw new DatabaseException("Fehler bei der Erstellung der Basisverzeichnisse");
        }

        // installed binaries, sorted ascending by version
        try (Stream<Path> paths = Files.list(pgBinariesBase))
        {
            // After the ascending sort, the highest version found on disk comes last in the list.
            // A folder that cannot be turned into a PostgresDatabase is logged and left out.
            paths.filter(path -> Files.isDirectory(path))
                .filter(p -> PostgreSQLDirectoryNamePattern.matcher(p.getFileName()
                    .toString())
                    .matches())
                .sorted((p1, p2) -> {
                    Version p1Version = Version.parseString(p1.getFileName().toString());
                    Version p2Version = Version.parseString(p2.getFileName().toString());
                    return p1Version.compareTo(p2Version);
                })
                .forEach((p) -> {
                    try
                    {
                        PostgresDatabase pgSql = new PostgresDatabase(Version.parseString(p.getFileName().toString()), p);
                        pgLocalInstallations.add(pgSql);
                        logger.debug("Lokale PostgreSQL-Datenbank in Version " + pgSql.getVersion() + " erkannt");
                    }
                    catch (DatabaseException | VersionFormatException ex)
                    {
                        logger.error("Fehler beim Hinzufügen der Datenbank in unsere Liste", ex);
                    }
                });

        }
        catch (IOException e)
        {
            throw new DatabaseException("Fehler bei der Überprüfung der Datenbank-Cluster", e);
        }

        try
        {
            // Reads the version from the archive's root folder name without unpacking the archive.
            Version distributedVersion = getDistributedPostgreSQLVersion();

            List<PostgresDatabase> sameMajorVersion = new ArrayList<PostgresDatabase>();
            for (PostgresDatabase pg : pgLocalInstallations)
                if (pg.getVersion().getMajor() == distributedVersion.getMajor())
                    sameMajorVersion.add(pg);

            // only unpack if the distributed version is newer than every installed one of the same major version
            boolean install = true;
            // With distributed version 11.8 and 11.7 installed, it unpacks. With 11.8 or 11.9
            // installed, it does not. With only 12.x installed, the same-major list is empty and
            // it unpacks.
            if (sameMajorVersion.size() > 0)
            {
                for (PostgresDatabase pg : sameMajorVersion)
                {
                    if (!distributedVersion.isNewer(pg.getVersion()))
                    {
                        install = false;
                        break;
                    }
                }
            }

            if (install)
            {
                logger.info(
                    String.format("Ausgelieferte PostgreSQL-Datenbank in Version %s ist neuer und wird jetzt entpackt", distributedVersion.toString()));
                Path target = null;
                // The folder name drops a zero revision: 11.7.0 is unpacked to 11.7 and 11.7.2 to
                // 11.7.2, both of which match PostgreSQLDirectoryNamePattern on the next start.
                if (distributedVersion.getRevision() != 0)
                    target = pgBinariesBase
                        .resolve(String.format("%d.%d.%d", distributedVersion.getMajor(), distributedVersion.getMinor(), distributedVersion.getRevision()));
                else
                    target = pgBinariesBase.resolve(String.format("%d.%d", distributedVersion.getMajor(), distributedVersion.getMinor()));

                extractDistributedPostgreSQLArchiveFile(target);

                PostgresDatabase pgSql = new PostgresDatabase(distributedVersion, target);
                // Appended at the end of the list without sorting again.
                pgLocalInstallations.add(pgSql);
            }
        }
        catch (IOException | InterruptedException e)
        {
            // A missing or unreadable archive, or a failed unpack, is only logged; startup
            // continues with the binaries that are already installed.
            logger.error("Fehler bei der Überprüfung oder Aktualisierung der mitgelieferten Datenbankversion", e);
        }

        try (Stream<Path> paths = Files.list(pgClustersBase))
        {
            // A cluster folder is named by its major version in exactly two digits, such as 11 or
            // 12; its minor and revision are taken as 0.
            List<Path> clusters = paths.filter(path -> Files.isDirectory(path))
                .filter(p -> p.getFileName().toString().matches("^\\d{2}$"))
                .collect(Collectors.toList());

            // With more than one such folder it is unclear which cluster to start, so this is an
            // error.
            if (clusters.size() > 1)
                throw new DatabaseException("Mehrdeutige Cluster-Verzeichnisse");

            if (clusters.size() == 1)
            {
                pgCurrentClusterPath = clusters.get(0);
                pgCurrentClusterVersion = new Version(Integer.parseInt(pgCurrentClusterPath.getFileName().toString()), 0, 0);
            }
        }
        catch (IOException listException)
        {
            throw new DatabaseException("Fehler bei der Überprüfung der Datenbank-Cluster");
        }

        PostgresDatabase databaseToStart = null;

        if (pgCurrentClusterPath != null)
        {
            List<PostgresDatabase> sameMajorVersion = new ArrayList<PostgresDatabase>();
            for (PostgresDatabase pg : pgLocalInstallations)
                if (pg.getVersion().getMajor() == pgCurrentClusterVersion.getMajor())
                    sameMajorVersion.add(pg);

            if (sameMajorVersion.size() == 0)
                throw new DatabaseException("Zum gefundenen Datenbank-Cluster konnten keine passenden Binaries geunfden werden");

            // Among the binaries of the cluster's major version, the highest one runs the existing
            // cluster.
            PostgresDatabase newestVersion = null;
            for (PostgresDatabase pg : sameMajorVersion)
                if (newestVersion == null)
                    newestVersion = pg;
                else if (newestVersion.getVersion().isOlder(pg.getVersion()))
                    newestVersion = pg;

            newestVersion.setClusterPath(pgCurrentClusterPath);
            databaseToStart = newestVersion;
        }
        else
        {
            logger.warn(
                "Anlage eines neuen leeren Datenbank-Clusters. Sollte es sich um eine Neuinstallation handeln, ist dies das erwartete Ereignis.");

            if (pgLocalInstallations.size() == 0)
                throw new DatabaseException("Es steht keine Datenbank zur Verfügung um einen neuen Cluster anzulegen");

            // A new cluster is created with the last, that is highest, installed binaries, in a
            // folder named after their major version.
            PostgresDatabase database = pgLocalInstallations.get(pgLocalInstallations.size() - 1);

            Path clusterPath = pgClustersBase.resolve(String.valueOf(database.getVersion().getMajor()));
            database.createNewCluster(clusterPath);
            databaseToStart = database;

            logger.warn("Anlage eines neuen Datenbank-Clusters abgeschlossen");
        }

        // If the last listed binaries have a higher major version than the chosen cluster, the
        // cluster is migrated into a new folder for that major: cluster 11 with 12.2 installed
        // migrates into folder 12. A failed migration is logged and the old version is started.
        PostgresDatabase newestDatabase = pgLocalInstallations.get(pgLocalInstallations.size() - 1);
        if (newestDatabase.getVersion().isNewer(databaseToStart.getVersion()))
        {
            if (newestDatabase.getVersion().getMajor() > databaseToStart.getVersion().getMajor())
            {
                logger.info(String.format("Es gibt eine neuere Datenbankversion. Die bisherige Version %s wird nach %s migriert",
                    databaseToStart.getVersion(), newestDatabase.getVersion()));

                Path newClusterPath = pgClustersBase.resolve(String.valueOf(newestDatabase.getVersion().getMajor()));
                try
                {
                    // On success the newer binaries with the migrated cluster are started instead.
                    newestDatabase.migrateFrom(databaseToStart, newClusterPath, true);
                    databaseToStart = newestDatabase;

                    logger.info(String.format("Migration auf Version %s erfolgreich abgeschlossen", databaseToStart.getVersion()));

                }
                catch (DatabaseException e)
                {
                    logger.error("Die Migration auf eine neuere Version schlug fehl. Es wird weiterhin die alte Datenbank verwendet", e);
                }
            }
            else
            {
                logger.warn(
                    "Meine Annahme das in pgLocalInstallations an letzter Stelle stets die neueste Version liegt und diese eine neuere Major-Version als 'databaseToStart' aufweisen müsste, scheint nicht korrekt zu sein!");
            }
        }

        return databaseToStart;
    }

    /**
     * Unpacks the archive into target's parent folder, where it produces a folder named like the
     * archive's root entry, then moves that folder to target in one atomic step. A folder of that
     * name left over from an earlier attempt is deleted first.
     */
    private void extractDistributedPostgreSQLArchiveFile(Path target) throws IOException, InterruptedException
    {
        String rootName = getFirstFileNameOfDistributedPostgreSQLArchiveFile();
        if (!rootName.startsWith("pgsql-"))
            throw new IOException("Fehler beim Entpacken der ausgelieferten Datenbank: Die ausgelieferte Archivdatei fängt nicht mit dem Ordner 'pgsql-<version>' an");

        Path tmpTarget = target.getParent().resolve(rootName);
        if (Files.exists(tmpTarget))
        {
            logger.warn("Es scheint schon einmal versucht worden zu sein dieses Archiv zu entpacken. Bereinige temporären Dateien");
            FileUtils.deleteDirectory(tmpTarget.toFile());
        }

        Utils.extract7zArchive(getDistributedPostgreSQLArchiveFile(), tmpTarget.getParent());

        Utils.moveFile(tmpTarget, target, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Opens the bundled archive with Commons Compress and returns the name of its first entry. An
     * empty archive, or one whose first entry is a file, is rejected with IOException.
     */
    private String getFirstFileNameOfDistributedPostgreSQLArchiveFile() throws IOException
    {
        Path pgsqlArchive = getDistributedPostgreSQLArchiveFile();
        if (!Files.isRegularFile(pgsqlArchive))
            throw new IOException("Die Archivdatei " + pgsqlArchive.toString() + " konnte nicht gefunden werden");

        try (final SevenZFile sevenZFile = new SevenZFile(pgsqlArchive.toFile());)
        {
            SevenZArchiveEntry entry = sevenZFile.getNextEntry();
            if (entry == null)
                throw new IOException("Unbekannte Archivdatei: Kein Root-Eintrag gefunden");
            if (!entry.isDirectory())
                throw new IOException("Unbekannte Archivdatei: Der Root-Eintrag ist kein Verzeichnis");
            return entry.getName();
        }
    }

    /**
     * A root entry pgsql-11.7 yields version 11.7. A root name that does not fully match
     * pgsql-<digits>.<digits>[.<digits>] throws IOException.
     */
    private Version getDistributedPostgreSQLVersion() throws IOException
    {
        String rootName = getFirstFileNameOfDistributedPostgreSQLArchiveFile();

        Matcher m = PostgreSQLArchivDirectoryNamePattern.matcher(rootName);
        if (!m.matches())
            throw new IOException("Unbekannte Archivdatei: Kein 'pgsql-<version>' Eintrag gefunden");

        return Version.parseString(m.group(1));
    }

    private Path getDistributedPostgreSQLArchiveFile()
    {
        // The bundle is pgsql.7z in the server base directory; the development environment reads
        // it from a path relative to the working directory instead.
        Path pgsqlArchive = serverContext.getBaseDir().toPath().resolve("pgsql.7z");
        if (Environment.IS_DEVELOPMENT_ENVIRONMENT)
        {
            pgsqlArchive = Paths.get("../server_api/package/pgsql.7z");
        }
        return pgsqlArchive;
    }

    private void addCoreHibernateClasses()
    {
        // Registers the entity that this engine queries itself in findCountryByISOCode.
        this.hibernateConfiguration.addAnnotatedClass(StaticdataCountry.class);
    }

    /**
     * Builds the JDBC URL and a new HikariDataSource. Creating the data source opens the pool, so
     * a PoolInitializationException raised here is what the first retry loop in initEngine
     * handles.
     */
    private void configureConnectionPool(DatabaseConfiguration databaseConfiguration) throws EngineException, HikariPool.PoolInitializationException
    {
        logger.debug("Konfiguiere Connection-Pool");

        ServerProperties settings = serverContext.getServerProperties();

        String host = databaseConfiguration.getHost();

        // A {WORKDIR} marker in the host is replaced by the absolute server work path.
        if (host.contains("{WORKDIR}"))
            host = host.replace("{WORKDIR}", this.serverContext.getServerProperties().getServerWorkPath().getAbsolutePath());

        String port = databaseConfiguration.getPort();
        String user = databaseConfiguration.getUser();
        String pass = databaseConfiguration.getPass();
        String database = databaseConfiguration.getDatabase();
        String driverClass = databaseConfiguration.getDriverClass();
        String driverUrl = databaseConfiguration.getDriverUrl();

        if ((host == null) || user == null || driverClass == null || driverUrl == null)
            throw new EngineException("Das Datenbanksystem wurde nicht richtig konfiguriert! Nicht alle Parameter wurden angegeben.");
        // A missing password is sent as an empty one.
        if (pass == null)
            pass = "";

        // The URL is driverUrl, a colon, the host, an optional colon and port, a slash and the
        // database: driverUrl U, host h, port 5432 and database d give U:h:5432/d.
        StringBuilder jdbcDriverUrl = new StringBuilder(driverUrl);

        jdbcDriverUrl.append(":").append(host);
        if (port != null)
            jdbcDriverUrl.append(':').append(port);
        jdbcDriverUrl.append('/').append(database);

        config = new HikariConfig();
        config.setJdbcUrl(jdbcDriverUrl.toString());
        config.setUsername(user);
        config.setPassword(pass);
        config.addDataSourceProperty("cachePrepStmts", "true");
        config.addDataSourceProperty("prepStmtCacheSize", "250");
        config.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        // Pooled connections start without auto-commit, so every write through getConnection needs
        // an explicit commit, as in setProperty and checkCoreTables.
        config.setAutoCommit(false);
        // Maximum lifetime and pool size come from the db.proxool.* properties. A caller waits at
        // most 60 s for a connection, and one held longer than 5 * 60 * 1000 ms, that is 5
        // minutes, is reported as a possible leak.
        config.setMaxLifetime(settings.getLong("db.proxool.maximum-active-time"));
        config.setMaximumPoolSize(settings.getInteger("db.proxool.maximum_connection_count"));
        config.setConnectionTimeout(60000);
        config.setLeakDetectionThreshold(5 * 60 * 1000);

        ds = new HikariDataSource(config);

    }

    /**
     * Fills the properties that getHibernateSessionFactory later also uses for the service
     * registry, and creates the Configuration that entity classes are added to. Only POSTGRESQL is
     * accepted.
     */
    private void configureHibernate() throws EngineException
    {
        logger.debug("Konfiguiere Hibernate");

        this.hibernateProperties = new Properties();

        // Second-level and query caching go through JCache with the Ehcache provider, and caches
        // missing from the configuration are created on demand.
        this.hibernateProperties.setProperty("hibernate.cache.region.factory_class", JCacheRegionFactory.class.getCanonicalName());

        this.hibernateProperties.setProperty("hibernate.cache.use_second_level_cache", "true");
        this.hibernateProperties.setProperty("hibernate.javax.cache.provider", "org.ehcache.jsr107.EhcacheCachingProvider");
        this.hibernateProperties.setProperty("hibernate.javax.cache.missing_cache_strategy", "create");
        this.hibernateProperties.setProperty("hibernate.cache.use_query_cache", "true");

        switch (databaseConfiguration.getDatabaseDialect())
        {
            case POSTGRESQL:
                this.hibernateProperties.setProperty("hibernate.dialect", PostgreSQL94Dialect.class.getCanonicalName());
                // With the thread context, getCurrentSession in getHibernateSession returns a
                // session bound to the calling thread.
                this.hibernateProperties.setProperty("hibernate.current_session_context_class", "thread");

                // Hibernate draws its JDBC connections from this engine's pool through
                // HibernateConnectionProvider.
                this.hibernateProperties.setProperty("hibernate.connection.provider_class", HibernateConnectionProvider.class.getCanonicalName());


                this.hibernateConfiguration = new Configuration();
                this.hibernateConfiguration.setProperties(this.hibernateProperties);

                break;
            default:
                throw new EngineException("Nicht unterstützter Datenbankdialekt für Hibernate: " + databaseConfiguration.getDatabaseDialect());
        }
    }

    @Override
    public DatabaseDialect getDatabaseDialect()
    {
        return this.databaseConfiguration.getDatabaseDialect();
    }

    @Override
    public DatabaseConfig getDatabaseConfig()
    {
        return getDatabaseConfig(null);
    }

    @Override
    public DatabaseConfig getDatabaseConfig(String moduleName)
    {
        if (moduleName == null)
            moduleName = "";
        // Repeated calls with the same module return the same DatabaseConfig; a null and an empty
        // name share one entry.
        DatabaseConfig config = databaseConfigs.get(moduleName);
        if (config == null)
        {
            config = new DatabaseConfig(this, moduleName);
            databaseConfigs.put(moduleName, config);
        }

        return config;
    }

    @Override
    public DatabaseJSONObject getDatabaseDatabaseJSONObject(String propertyKey) throws JSONException
    {
        return this.getDatabaseDatabaseJSONObject(null, propertyKey);
    }

    /**
     * Creates a new DatabaseJSONObject on each call, with null treated as the empty module; an SQL
     * failure while creating it is thrown as JSONException.
     */
    @Override
    public DatabaseJSONObject getDatabaseDatabaseJSONObject(String moduleName, String propertyKey) throws JSONException
    {
        if (moduleName == null)
            moduleName = "";
        try
        {
            return new DatabaseJSONObject(this, moduleName, propertyKey);
        }
        catch (SQLException e)
        {
            throw new JSONException("Fehler bei der Datenbankabfrage", e);
        }
    }

    @Override
    public void shutdownEngine()
    {
        // Returns without action before INITIALIZED, when the pool may not exist yet. Otherwise it
        // stops the parts in the reverse of their start order in initEngine: mirror engine, pool,
        // then the managed instance.
        if (!this.isMinimalEngineState(EngineState.INITIALIZED))
            return;

        dmsMirrorEngine.shutdownEngine();


        ds.close();

        if (managedDatabase != null)
        {
            try
            {
                managedDatabase.stopInstance();
            }
            catch (DatabaseException e)
            {
                // A failure to stop the instance is logged, and the state still becomes STOPPED.
                logger.error("Fehler beim Beenden der Datenbankinstanz", e);
            }
        }

        setEngineState(EngineState.STOPPED);
    }

    @Override
    public String getEngineName()
    {
        return "Database Engine";
    }

    @Override
    public String getEngineDescription()
    {
        return "Die Database Engine bietet Zugriffsmöglichkeiten auf eine Konfiguierte Datenbank. Sie bietet neben dem manuellen Zugriff auf eine Datenbank auch Hibernate als Persistance-API an";
    }

    @Override
    public void startEngine() throws EngineException, StateException
    {
        // Registers the weekly backup job, then marks the engine STARTED before starting the
        // mirror engine if it is enabled.
        this.serverContext.getCronEngine().addStaticQuarzJob(new DatabaseBackupJob(), StaticCronTaskIntervall.WEEKLY);
        setEngineState(EngineState.STARTED);

        if (serverContext.getServerConfig().getBoolean("db.mirrorengine.enabled"))
            dmsMirrorEngine.startEngine();
    }

    @Override
    public synchronized void addHibernateAnnotatedClass(Class<?> newClass)
    {
        // Allowed only once initEngine has created the Configuration. The class becomes part of
        // the factory rebuilt on the next session request.
        EngineState executionState = getEngineState();
        if (executionState != EngineState.INITIALIZED && executionState != EngineState.STARTED)
            throw new RuntimeException("Die Datenbankverbindung ist nicht aktiviert");
        this.hibernateConfiguration.addAnnotatedClass(newClass);
        this.hibernateSessionFactoryDirty = true;
    }

    @Override
    public synchronized void addHibernateAnnotatedClasses(Class<?>[] newClasses)
    {
        EngineState executionState = getEngineState();
        if (executionState != EngineState.INITIALIZED && executionState != EngineState.STARTED)
            throw new RuntimeException("Die Datenbankverbindung ist nicht aktiviert");
        for (Class<?> class1 : newClasses)
            this.hibernateConfiguration.addAnnotatedClass(class1);
        this.hibernateSessionFactoryDirty = true;
    }

    @Override
    public synchronized DAOFactory getDaoFactory()
    {
        // Created once on first use; the method is synchronized, so concurrent first calls receive
        // the same instance.
        if (this.daoFactory == null)
            this.daoFactory = new DAOFactoryImpl(this);
        return this.daoFactory;
    }

    @Override
    public DMSMirrorEngine getDmsMirrorEngine()
    {
        return dmsMirrorEngine;
    }

    private SessionFactory getHibernateSessionFactory()
    {
        // Rebuilds only when the dirty flag is set. It closes the previous factory and builds a
        // new one while the thread's context class loader also sees every plugin's class loader,
        // then restores the previous loader. It is only called from synchronized methods, so two
        // rebuilds cannot overlap.
        if (this.hibernateSessionFactoryDirty)
        {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();

            // plugin class loaders must be visible while the session factory is built
            MyClassLoader clnew = new MyClassLoader(cl);

            Collection<PluginInformation> infos = serverContext.getPluginEngine().getPluginInformations();
            for (PluginInformation info : infos)
            {
                clnew.addClassLoader(info.getClassLoader());
            }

            Thread.currentThread().setContextClassLoader(clnew);

            if (this.hibernateSessionFactory != null)
                this.hibernateSessionFactory.close();

            // The service registry is built from the same properties, so the connection provider
            // and cache settings apply to the new factory.
            StandardServiceRegistry serviceRegistry = new StandardServiceRegistryBuilder().applySettings(
                this.hibernateProperties).build();
            this.hibernateSessionFactory = this.hibernateConfiguration.buildSessionFactory(serviceRegistry);

            Thread.currentThread().setContextClassLoader(cl);

            this.hibernateSessionFactoryDirty = false;
        }
        return this.hibernateSessionFactory;
    }

    @Override
    public synchronized Session getHibernateSession()
    {
        // The returned session is bound to the current thread; a caller that begins a transaction
        // on it, like findCountryByISOCode, also ends it.
        return this.getHibernateSessionFactory().getCurrentSession();
    }

    @Override
    public synchronized StatelessSession getHibernateStatelessSession()
    {
        // Each call opens a new stateless session, which the caller has to close.
        return this.getHibernateSessionFactory().openStatelessSession();
    }


    @Override
    public Connection getConnection() throws SQLException
    {
        Connection c = ds.getConnection();

        // Auto-commit is switched off again on every borrowed connection, matching the pool
        // setting.
        c.setAutoCommit(false);

        return c;
    }

    @Override
    public boolean isDatabaseAvailable()
    {
        // Only INITIALIZED and STARTED count as available; every other state, for example FAILED
        // or STOPPED, does not.
        return getEngineState() == EngineState.INITIALIZED || getEngineState() == EngineState.STARTED;
    }

    @Override
    public boolean isDMSMirrorServerAvailable()
    {
        return dmsMirrorEngine.isMirrorAvailable();
    }

    @Override
    public String getDatabaseVersion()
    {
        // Returns only the number part of the server's version text, such as 11.7. Text that does
        // not match the pattern is returned whole, and null is returned after an SQL error or for
        // a dialect other than POSTGRESQL.
        Connection c = null;
        ResultSet rs = null;
        String version = null;
        try
        {
            c = getConnection();
            switch (databaseConfiguration.getDatabaseDialect())
            {
                case POSTGRESQL:
                    rs = c.createStatement().executeQuery("select version()");
                    rs.next();
                    version = rs.getString(1);
                    {
                        Matcher m = PostgreSQLVersionPattern.matcher(version);
                        if (m.matches())
                            version = m.group(1);
                    }
                    break;
                default:
                    version = null;
                    break;
            }
        }
        catch (SQLException e)
        {
            logger.error("Fehler bei der Versionsabfrage der Datenbank", e);
        }
        finally
        {
            if (rs != null)
            {
                try
                {
                    rs.close();
                }
                catch (SQLException e)
                {
                }
            }
            if (c != null)
            {
                try
                {
                    c.close();
                }
                catch (SQLException e)
                {
                }
            }
        }
        return version;
    }

    @Override
    public void closeResources(Object ... resources)
    {
        // The three public variants differ only in what happens to open connections before they
        // are closed: nothing, a commit, or a rollback.
        _internalCloseResources(0, resources);
    }

    @Override
    public void commitAndCloseResources(Object ... resources)
    {
        _internalCloseResources(1, resources);
    }

    @Override
    public void rollbackAndCloseResources(Object ... resources)
    {
        _internalCloseResources(2, resources);
    }

    // commitRollbackFlag: 0 = close only, 1 = commit before closing, 2 = rollback before closing
    private void _internalCloseResources(int commitRollbackFlag, Object ... resources)
    {
        // Any flag other than 0, 1 or 2 throws before anything is closed.
        if (commitRollbackFlag < 0 || commitRollbackFlag > 2)
            throw new IllegalArgumentException("commitRollbackFlag darf nur 0, 1 oder 2 sein. Es ist jedoch " + commitRollbackFlag);

        // Resources may be passed in any order and may be null; objects other than Connection,
        // PreparedStatement and ResultSet are ignored. Each SQLException is swallowed so that the
        // remaining resources are still closed.
        for (Object object : resources)
        {
            if (object == null)
                continue;
            if (object instanceof Connection)
            {
                Connection con = (Connection) object;
                try
                {
                    // An already closed connection is skipped, so no commit or rollback is tried
                    // on it.
                    if (!con.isClosed())
                    {
                        switch (commitRollbackFlag)
                        {
                            case 1:
                                con.commit();
                                break;
                            case 2:
                                con.rollback();
                                break;
                        }

                        con.close();
                    }
                }
                catch (SQLException e)
                {
                    // If the commit or rollback fails, the connection is still closed and the
                    // failure does not reach the caller.
                    try
                    {
                        con.close();
                    }
                    catch (SQLException e2)
                    {
                    }
                }
            }
            else if (object instanceof PreparedStatement)
            {
                PreparedStatement ps = (PreparedStatement) object;
                try
                {
                    if (!ps.isClosed())
                        ps.close();
                }
                catch (SQLException e)
                {
                }
            }
            else if (object instanceof ResultSet)
            {
                ResultSet rs = (ResultSet) object;
                try
                {
                    if (!rs.isClosed())
                        rs.close();
                }
                catch (SQLException e)
                {
                }
            }
        }
        return;
    }

    @Override
    public int getTablesVersion()
    {
        // Derives the core schema version. The db_version row with an empty plugin in srv_property
        // is used when that table exists, otherwise 2 if a log table exists, otherwise 0 for an
        // empty database. SQL errors and an unparsable value are thrown as RuntimeException.
        String sql = null;
        ResultSet rs = null;
        Connection c = null;
        try
        {
            c = getConnection();

            switch (databaseConfiguration.getDatabaseDialect())
            {
                case POSTGRESQL:
                    sql = "SELECT 1 FROM information_schema.tables WHERE table_schema = 'public' AND table_name = 'srv_property'";
                    rs = c.createStatement().executeQuery(sql);
                    if (rs.next())
                    {
                        rs.close();

                        sql = "SELECT property_value FROM srv_property WHERE property_key = 'db_version' AND plugin = ''";
                        rs = c.createStatement().executeQuery(sql);
                        if (rs.next())
                            return Integer.parseInt(rs.getString(1));
                        else
                            throw new SQLException("Die Property 'db_version' existiert nicht!");
                    }
                    rs.close();

                    // without srv_property, an existing 'log' table indicates version 2
                    sql = "SELECT 1 FROM information_schema.tables WHERE table_schema = 'public' AND table_name = 'log'";
                    rs = c.createStatement().executeQuery(sql);
                    if (rs.next())
                        return 2;
                    return 0;

                default:
                    throw new SQLException("Unsupported Database Dialect: " + getDatabaseDialect());
            }
        }
        catch (NumberFormatException e)
        {
            throw new RuntimeException("db_version enthält eine ungültige Syntax");
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
        finally
        {
            // Closes rs and c whichever branch returned or threw.
            closeResources(rs, c);
        }
    }

    /**
     * Same states as isDatabaseAvailable: the mirror engine reads its table version while this
     * engine is still INITIALIZED.
     */
    private void checkEngineIsRunning() throws DatabaseException
    {
        if (!isDatabaseAvailable())
            throw new DatabaseException("DatenbankEngine läuft nicht");
    }

    @Override
    public String getProperty(String module, String key) throws DatabaseException
    {
        return getProperty(module, key, null);
    }

    @Override
    public String getProperty(String plugin, String key, String defaultValue) throws DatabaseException
    {
        // A null plugin means the empty plugin that db_version is stored under. A missing row
        // returns defaultValue, while a stored SQL NULL returns null.
        if (plugin == null)
            plugin = "";
        this.checkEngineIsRunning();

        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            c = getConnection();

            ps = c.prepareStatement("SELECT property_value FROM srv_property WHERE plugin=? AND property_key=?");
            ps.setString(1, plugin);
            ps.setString(2, key);

            rs = ps.executeQuery();

            if (rs.next() == false)
                return defaultValue;

            return rs.getString(1);
        }
        catch (SQLException e)
        {
            throw new DatabaseException(e);
        }
        finally
        {
            closeResources(rs, ps, c);
        }
    }

    @Override
    public synchronized void setProperty(String module, String key, String value) throws DatabaseException
    {
        // Checks for an existing row and then updates or inserts it, stamping lastchange with
        // NOW() in both cases, and commits. The method is synchronized so that two calls on this
        // engine cannot both find no row and insert the same key twice.
        if (module == null)
            module = "";
        this.checkEngineIsRunning();

        Connection c = null;
        PreparedStatement ps = null;
        ResultSet rs = null;

        try
        {
            c = getConnection();

            boolean exists = false;

            ps = c.prepareStatement("SELECT 1 FROM srv_property WHERE plugin=? AND property_key=?");
            ps.setString(1, module);
            ps.setString(2, key);

            rs = ps.executeQuery();
            exists = rs.next();
            // The lookup statement and result are closed before ps is reused for the write.
            ps.close();
            rs.close();

            if (exists)
            {
                ps = c.prepareStatement("UPDATE srv_property SET property_value=?, lastchange=NOW() WHERE plugin=? AND property_key=?");
                ps.setString(1, value);
                ps.setString(2, module);
                ps.setString(3, key);
            }
            else
            {
                ps = c.prepareStatement("INSERT INTO srv_property (plugin, property_key, property_value, lastchange) VALUES (?,?,?,NOW())");
                ps.setString(1, module);
                ps.setString(2, key);
                ps.setString(3, value);
            }

            ps.executeUpdate();
            ps.close();

            // Needed because pooled connections have auto-commit off.
            c.commit();
        }
        catch (SQLException e)
        {
            throw new DatabaseException(e);
        }
        finally
        {
            closeResources(rs, ps, c);
        }
    }

    @Override
    public void deleteProperty(String module, String key) throws DatabaseException
    {
        // A null module is stored as the empty one. Deleting a key that does not exist changes no
        // rows and raises no error.
        if (module == null)
            module = "";
        this.checkEngineIsRunning();

        Connection c = null;
        PreparedStatement ps = null;

        try
        {
            c = getConnection();

            ps = c.prepareStatement("DELETE FROM srv_property WHERE plugin=? AND property_key=?");
            ps.setString(1, module);
            ps.setString(2, key);

            ps.executeUpdate();
            c.commit();
        }
        catch (SQLException e)
        {
            throw new DatabaseException(e);
        }
        finally
        {
            closeResources(ps, c);
        }
    }

    @Override
    public Sequencer getSequencer(String name)
    {
        // Each call returns a new DefaultSequencer bound to this engine and the given name.
        return new DefaultSequencer(this, name);
    }

    @Override
    public Sequencer getSequencer(String name, int startValue)
    {
        return new DefaultSequencer(this, name, startValue);
    }

    @Override
    public DatabaseConfiguration getDatabaseConfiguration()
    {
        return this.databaseConfiguration;
    }

    @Override
    public DatabaseFileServer getFileServer(String serviceName)
    {
        // Looks up the file server by service name in the file context created in the constructor;
        // getFileServer() without arguments uses the empty name.
        return this.databaseFileContext.getFileServer(serviceName);
    }

    @Override
    public DatabaseFileServer getFileServer()
    {
        return this.getFileServer("");
    }

    @Override
    public int getNextSerial(String name) throws DatabaseException
    {
        // Creates a new sequencer for name on each call and returns its next value.
        return getSequencer(name).nextSequence();
    }
}
