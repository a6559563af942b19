/*
 * Central table of server constants: environment variable names and three boolean flags read from
 * them, configuration file names, and property keys, many paired with a __DEFAULT__ string value.
 * Interface fields are implicitly public static final, so the flags are read from the environment
 * once, when the interface is initialized, and are not refreshed afterwards. Defaults are kept as
 * strings even when they hold numbers or booleans, so whoever reads them must parse them. A key
 * and its default are linked only by sharing a name with the __DEFAULT__ prefix, and several
 * defaults have no key constant here.
 */
package de.pridanex.core.statics;

public interface Environment {

    char[] ENCRYPTION_PASSWORD = "ENCRYPTION_PASSWORD_PLACEHOLDER".toCharArray();

    /**
     * The $ENV_ constants name environment variables, not configuration keys. Three of them feed
     * the flags below. Their text need not match the constant name:
     * $ENV_PRIDANEX_DEVELOPMENT_ENVIRONMENT is PRIDANEX_DEVELOPMENT.
     */
    String $ENV_SERVERSTARTER = "SERVERSTARTER";
    String $ENV_SERVERSTARTER_VERSION = "SERVERSTARTER_VERSION";
    String $ENV_SERVERSTARTER_PASS = "SERVERSTARTER_PASS";
    String $ENV_PRIDANEX_DEVELOPMENT_ENVIRONMENT = "PRIDANEX_DEVELOPMENT";

    String $ENV_PRIDANEX_AUTOLOGIN_SUPERUSER = "PRIDANEX_AUTOLOGIN_SUPERUSER";
    String $ENV_PRIDANEX_TEST_ENVIRONMENT = "PRIDANEX_TEST";
    String $ENV_COBOL_TESTCLIENT = "PRIDANEX_COBOL_TESTCLIENT";

    /**
     * Boolean.parseBoolean gives true only for "true" in any letter case, and false for an unset
     * variable (null). So PRIDANEX_DEVELOPMENT=TRUE sets this flag, while 1 or yes does not.
     * Development mode also forces IS_TEST_ENVIRONMENT to true. The autologin flag needs an exact,
     * case-sensitive match, and an unset variable gives false because equals is called on the
     * literal.
     */
    boolean IS_DEVELOPMENT_ENVIRONMENT = Boolean.parseBoolean(System.getenv($ENV_PRIDANEX_DEVELOPMENT_ENVIRONMENT)),
            IS_TEST_ENVIRONMENT = IS_DEVELOPMENT_ENVIRONMENT || Boolean.parseBoolean(System.getenv($ENV_PRIDANEX_TEST_ENVIRONMENT)),
            IS_AUTOLOGIN_SUPERUSER = "AUTOLOGIN_SECRET_PLACEHOLDER".equals(System.getenv($ENV_PRIDANEX_AUTOLOGIN_SUPERUSER));

    /**
     * Bare file names with no directory part; where they are resolved is not decided here.
     */
    String GLOBAL_PROPERTIES_FILE = "server.xml";
    String CORE_CONFIG_FILE = "configuration.prop";
    String PLUGINS_CONFIG_FILE = "plugins.xml";
    String USERS_CONFIG_FILE = "users.xml";
    String CRON_CONFIG_FILE = "cron.xml";

    /**
     * Keys are built by concatenation, giving for example
     * org.apache.log4j.RollingFileAppender#PatternLayout. The default log4j pattern prints the
     * date, the thread, the level left-justified to five characters, the logger category and the
     * message, then a line separator.
     */
    public static final String ROLLING_FILE_APPENDER_PATTERN_LAYOUT = "org.apache.log4j.RollingFileAppender" + "#" + "PatternLayout";
    public static final String __DEFAULT__ROLLING_FILE_APPENDER_PATTERN_LAYOUT = "%d [%t] %-5p %c - %m%n";
    public static final String ROLLING_FILE_APPENDER_MAX_BACKUP_INDEX = "org.apache.log4j.RollingFileAppender" + "#MaxBackupIndex";
    /**
     * Defaults keep 10 backup log files and roll the file at 5MB, written in log4j's size syntax.
     */
    public static final String __DEFAULT__ROLLING_FILE_APPENDER_MAX_BACKUP_INDEX = "10";
    public static final String ROLLING_FILE_APPENDER_MAX_FILE_SIZE = "org.apache.log4j.RollingFileAppender" + "#MaxFileSize";
    public static final String __DEFAULT__ROLLING_FILE_APPENDER_MAX_FILE_SIZE = "5MB";


    String RMI_COBOL_RUNTIME_REMOTE_HOST = "cobol.remotermicobolruntime.remote.host";
    String RMI_COBOL_RUNTIME_REMOTE_PORT = "cobol.remotermicobolruntime.remote.port";



    String BOERSE_NETCONNECTION_ENABLED = "boerse.netconnection.enabled";

    String BOERSE_NETCONNECTION_COMPANIES = "boerse.netconnection.companies";

    /**
     * Unlike the other keys, this one and the password key below embed the literal token {company}
     * inside brackets.
     */
    String BOERSE_NETCONNECTION_COMPANY_FTP_USER = "boerse.netconnection.company[{company}].ftp.user";

    String BOERSE_NETCONNECTION_COMPANY_FTP_PASSWORD = "boerse.netconnection.company[{company}].ftp.pass";


    /**
     * Literal URLs with no configuration key or default pairing, unlike the CENTRAL_SERVER_URL
     * group below.
     */
    String CENTRAL_SERVER_PROD = "https://api.central-vendor.example";

    String CENTRAL_SERVER_QA = "https://apiqa.central-vendor.example";

    String CENTRAL_SERVER_DEV = "https://apidev.central-vendor.example";

    // Base URLs of the central server that DefaultCentralServerEngine uses, by service endpoint
    String CENTRAL_SERVER_URL = "central.server.url";
    /**
     * Defaults follow the same production, QA and development split as the literal URLs above, but
     * name a different host.
     */
    String __DEFAULT__CENTRAL_SERVER_URL = "https://api.central-host.example";
    String CENTRAL_SERVER_URL_QA = "central.server.url.qa";
    String __DEFAULT__CENTRAL_SERVER_URL_QA = "https://apiqa.central-host.example";
    String CENTRAL_SERVER_URL_DEV = "central.server.url.dev";
    String __DEFAULT__CENTRAL_SERVER_URL_DEV = "https://apidev.central-host.example";


    String CLIENT_NEXT_LOGIN_SESSION_ID = "client.next-login-session-id";

    /**
     * The acceptable deviation of 5000 is sixty times smaller than the maximum of 300000. No unit
     * is stated here.
     */
    long CLIENT_TIME_DIFF_ACCEPTABLE_SYNCHRONOUS_DEVIATION = 5000L;

    long CLIENT_TIME_DIFF_MAX_SYNCHRONOUS_DEVIATION = 300000L;

    /**
     * 300000 + 10000 = 310000, so the adjustment always exceeds the maximum deviation by 10000.
     */
    long SYNCHRONIZATION_ADJUSTMENT = CLIENT_TIME_DIFF_MAX_SYNCHRONOUS_DEVIATION + 10000L ;


    String COBOL_RUNTIME_ENGINE = "cobol.engine";
    String __DEFAULT__COBOL_RUNTIME_ENGINE = "LocalCobolRuntime";
    String COBOL_EXECUTION_TIMEOUT_ENABLED = "cobol.execution.timeout.enabled";
    String __DEFAULT__COBOL_EXECUTION_TIMEOUT_ENABLED = "true";
    String COBOL_EXECUTION_TIMEOUT_MINIMUM = "cobol.execution.timeout.minimum";
    /**
     * The default minimum of 60000 is the same number as both socket timeout defaults below.
     */
    String __DEFAULT__COBOL_EXECUTION_TIMEOUT_MINIMUM = "60000";

    String COBOL_RMI_REGISTRY_PORT = "cobol.rmi-registry.port";
    /**
     * The default ports form a block: 37267 for the RMI registry, 37268 for the communication
     * socket, 37269 for HTTP, 37270 for SSL and 37280 for the trace redirect.
     */
    String __DEFAULT__COBOL_RMI_REGISTRY_PORT = "37267";




    /**
     * The key name is plural, but its default holds a single port as a string. The SSL and trace
     * defaults have no key constant here.
     */
    String HTTP_SERVER_ENGINE_PORTS = "http.server.engine.ports";
    String __DEFAULT__HTTP_SERVER_ENGINE_PORTS = "37269";
    String __DEFAULT__HTTP_SERVER_ENGINE_PORTS_SSL = "37270";

    String __DEFAULT__HTTP_SERVER_TRACE = "false";
    String __DEFAULT__HTTP_SERVER_TRACE_REDIRECT_PORT = "37280";


    String ISCOBOL_FILE_INDEX_SERVER_HOST = "iscobol.file.index.server.host";
    String __DEFAULT__ISCOBOL_FILE_INDEX_SERVER_HOST = "localhost";



    String DATABASE_SERVER_HOST = "db.host";
    String DATABASE_SERVER_PORT = "db.port";
    String DATABASE_SERVER_USER = "db.user";
    String DATABASE_SERVER_PASS = "db.pass";
    String DATABASE_SERVER_DRIVER_CLASS = "db.driver_class";
    String DATABASE_SERVER_DRIVER_URL = "db.driver_url";
    String DATABASE_SERVER_DATABASE = "db.database";
    String DATABASE_SERVER_DIALECT = "db.dialect";

    String DATABASE_SERVER_MANAGED = "db.managed";
    String __DEFAULT__DATABASE_SERVER_MANAGED = "true";
    String DATABASE_VERSION = "db_version";

    String DATABASE_SERVER_PROXOOL_MAX_CON_COUNT = "db.proxool.maximum_connection_count";
    /**
     * Proxool pool defaults: at most 10 connections, and a maximum active time of 1800000, which
     * in Proxool's milliseconds is 30 minutes.
     */
    String __DEFAULT__DATABASE_SERVER_PROXOOL_MAX_CON_COUNT = "10";
    String DATABASE_SERVER_PROXOOL_MAX_ACTIVE_TIME = "db.proxool.maximum-active-time";
    String __DEFAULT__DATABASE_SERVER_PROXOOL_MAX_ACTIVE_TIME = "1800000";

    /**
     * Upper-case FALSE still reads as false with Boolean.parseBoolean. The refresh interval
     * default of 1 has no unit or key constant here.
     */
    String __DEFAULT__DATABASE_MIRRORENGINE_ENABLED = "FALSE";
    String __DEFAULT__DATABASE_MIRRORENGINE_REFRESHINTERVALL = "1";
    /**
     * Built from DATABASE_VERSION, giving mirror.db_version, so renaming db_version changes this
     * key too.
     */
    String DATABASE_MIRRORENGINE_VERSION = "mirror." + DATABASE_VERSION;



    String MAIL_SERVER_DEBUGGING = "mail.debugging";
    String MAIL_SERVER_SECONDARY_ENABLED = "mail.secondary.enabled";
    String MAIL_SERVER_SECONDARY_HOST = "mail.secondary.host";
    String MAIL_SERVER_SECONDARY_PORT = "mail.secondary.port";
    String MAIL_SERVER_SECONDARY_START_TLS = "mail.secondary.starttls.enable";
    String MAIL_SERVER_SECONDARY_TLS_REQUIRED = "mail.secondary.starttls.required";
    String MAIL_SERVER_SECONDARY_TRUST_HOST = "mail.secondary.host.trust";
    String MAIL_SERVER_SECONDARY_AUTH = "mail.secondary.auth";
    String MAIL_SERVER_SECONDARY_AUTH_USER = "mail.secondary.auth.user";
    String MAIL_SERVER_SECONDARY_AUTH_PASS = "mail.secondary.auth.pass";


    String MAIL_MAILSENDER_PASSWORD = "MAIL_PASSWORD_PLACEHOLDER";


    String __DEFAULT__COMMUNICATION_SOCKET_SERVER_PORT = "37268";


    String PLUGIN_MODEL_UPDATE_MAX_FILE_SIZE = "plugin.update.max_file_size";
    /**
     * 20971520 is 20 × 1024 × 1024.
     */
    String __DEFAULT__PLUGIN_MODEL_UPDATE_MAX_FILE_SIZE = "20971520";

    String SERVICE_ENDPOINT = "service.endpoint";
    String __DEFAULT__SERVICE_ENDPOINT = "LIVE";

    String SERVER_START_TIME = "startup";
    String SERVER_EXECUTION_FLAG = "server.execution-flag";
    String __DEFAULT__SERVER_EXECUTION_FLAG = "0";
    /**
     * Numeric states for the execution-flag property, whose string default "0" equals
     * SERVER_EXECUTION_FLAG$FIST_START. No constant takes the values 4 to 7. BOOT (8) and RUNNING
     * (9) sit apart from the shutdown and reboot values 1 to 3.
     */
    int SERVER_EXECUTION_FLAG$FIST_START = 0, SERVER_EXECUTION_FLAG$SHUTDOWN = 1, SERVER_EXECUTION_FLAG$REBOOT = 2,
    		SERVER_EXECUTION_FLAG$REBOOT_UPDATE = 3,
            SERVER_EXECUTION_FLAG$BOOT = 8, SERVER_EXECUTION_FLAG$RUNNING = 9;
    String SERVER_SHUTDOWN_REASON = "server.shutdown-reason";
    String HOST_UNIQUE_ID = "host.unique.id";
    String STATUS_LAST_DAILY_COLLECTED_DATE = "status.last-daily-collected-date";
    String CORE_LAST_UPDATE = "core.lastupdate";
    String CORE_LAST_UPDATE_CHECK = "core.lastupdate.check";
    String UPDATE_LAST_UPDATE = "update.last.update";
    String UPDATE_LAST_CHECK = "update.last.check";
    String UPDATE_LAST_CUSTOMER_INFORMATION = "update.last.customer-information";
    String CORE_BETAUPDATES = "core.betaupdates";

    String CORE_UPDATE_MAX_FILE_SIZE = "update.max_file_size";
    /**
     * 524288000 is 500 × 1024 × 1024, twenty-five times the plugin update limit.
     */
    String __DEFAULT__CORE_UPDATE_MAX_FILE_SIZE = "524288000";


    String LOGGER_OTHERS_LEVEL = "logger.others.level";
    /**
     * The default is the log4j level name WARN, kept as text.
     */
    String __DEFAULT__LOGGER_OTHERS_LEVEL = "WARN";

    String LOG_OR_DEBUG_LAST_CHANGE = "log-or-debug.last.change";

    String LOGGER_MDC_COMPANY_NUMBER = "firma";



    String LICENSE_LAST_CHECK = "license.last.check";

    String LICENSE_AUTOUPDATE_DISABLE = "license.autoupdate.disable";
    /**
     * The key is phrased as a disable switch, so its default "false" is the non-disabling setting.
     */
    String __DEFAULT__LICENSE_AUTOUPDATE_DISABLE = "false";


    String __DEFAULT__DMS_KDNR_KEY_OVERRIDE = "false";

    String CORE_STATUS_MAILRECEIVER = "core.status.mailreceiver";
    String __DEFAULT__CORE_STATUS_MAILRECEIVER = "status@central-vendor.example";
    String VENDOR_MAILADDRESS = "vendor.mail";
    String __DEFAULT__VENDOR_MAILADDRESS = "vendor@central-vendor.example";



    String UPGRADE_VERSION = "upgrade.version";
    /**
     * The check-time default is text in hours:minutes form.
     */
    String __DEFAULT__UPDATER_CHECKTIME = "03:00";
    String __DEFAULT__UPDATER_AUTOINSTALL = "true";
    String UPDATER_RESUME_ON_REBOOT = "updater.resume";
    String __DEFAULT__UPDATER_RESUME_ON_REBOOT = "0";
    String __DEFAULT__DMSUPDATER_DISABLED = "false";
    String DMSUPDATER_PANELS_SKIPMERGE = "dmsupdater.panels.skipmerge";
    String __DEFAULT__DMSUPDATER_PANELS_SKIPMERGE = "false";
    String DMSUPDATER_SCRIPTS_SKIPEXECUTE = "dmsupdater.scripts.skipexecute";
    String __DEFAULT__DMSUPDATER_SCRIPTS_SKIPEXECUTE = "false";
    String DMSUPDATER_LAST_INSTALLED_BUILD = "dmsupdater.last.installed.build";
    String DMSUPDATER_LAST_INSTALLED_VERSION = "dmsupdater.last.installed.version";
    String DMSUPDATER_LAST_INSTALLED_DATE = "dmsupdater.last.installed.date";
    String __DEFAULT__SMS_EVENTGENERATED_ENABLED = "true";

    /**
     * Both socket timeouts default to the string 60000.
     */
    String SOCKET_CONNECT_TIMEOUT = "socket.connect.timeout";
    String __DEFAULT__SOCKET_CONNECT_TIMEOUT = "60000";
    String SOCKET_READ_TIMEOUT = "socket.read.timeout";
    String __DEFAULT__SOCKET_READ_TIMEOUT = "60000";

    String SCRIPT_LAST_CHECK = "script.lastcheck";
}
