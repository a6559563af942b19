package de.pridanex.core;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.ssl.SslConfiguration;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.SchedulerRepository;
import org.quartz.impl.matchers.GroupMatcher;

import de.fernausoft.commons.config.Config;
import de.fernausoft.commons.crypt.CrypterException;
import de.kfz3000plus.shared.config.ServerConfigurationParameter;
import de.pridanex.core.db.DatabaseEngine;
import de.pridanex.core.statics.Environment;

/**
 * Builds a temporary repository (core configuration configuration.prop) and starts the server on it.
 * Its server.xml gives the HTTP server a free port and the database engine (external mode) a new database
 * on the local PostgreSQL (dropped when the JVM ends); the DMS mirror is on unless configured.
 */
public class TestRepository {

	private static final List<String> databases = new CopyOnWriteArrayList<>();

	static {
		
		Runtime.getRuntime().addShutdownHook(new Thread(() -> databases.forEach(name -> execute("DROP DATABASE IF EXISTS " + name + " WITH (FORCE)"))));
	}

	private static void execute(String sql) {
		
		try(Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", ""); Statement s = c.createStatement()) {
			
			s.executeUpdate(sql);
		} catch(SQLException e) {
			
			throw new IllegalStateException(e);
		}
	}

	/** A new empty database on the local PostgreSQL, dropped when the JVM ends. */
	public static String createDatabase() {
		
		String name = "pridanex_test_" + ProcessHandle.current().pid() + "_" + System.nanoTime();
		execute("CREATE DATABASE " + name + " TEMPLATE template0");
		databases.add(name);
		return name;
	}

	/** A copy of the stand-in DMS tree stubs/dms in a temporary directory (tests change its data). */
	public static File copyDmsTree() throws IOException {
		
		Path source = Path.of("stubs", "dms");
		Path target = Files.createTempDirectory("dms");
		
		try(Stream<Path> files = Files.walk(source)) {
			
			for(Path file : (Iterable<Path>) files::iterator) {
				
				Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		
		return target.toFile();
	}

	/** Puts the server's cron schedulers on standby, so the test runs the service jobs itself and none races it. */
	public static ServerContext standby(ServerContext context) throws SchedulerException {
		
		for(Scheduler scheduler : SchedulerRepository.getInstance().lookupAll()) {
			
			scheduler.standby();
		}
		
		return context;
	}

	/** The jobs of the given class that the server's cron schedulers hold, each with its scheduler. */
	public static Map<JobKey, Scheduler> jobs(Class<?> jobClass) throws SchedulerException {
		
		Map<JobKey, Scheduler> jobs = new HashMap<>();
		for(Scheduler scheduler : SchedulerRepository.getInstance().lookupAll()) {
			
			for(JobKey key : scheduler.getJobKeys(GroupMatcher.anyGroup())) {
				
				if(key.getName().startsWith(jobClass.getName() + "-")) {
					
					jobs.put(key, scheduler);
				}
			}
		}
		
		return jobs;
	}

	/** A new PKCS12 key store with one RSA key pair, made by the running JDK's keytool. */
	public static Path keyStore(String alias, String dname, String password) throws IOException, InterruptedException {
		
		Path keyStore = Files.createTempDirectory("keys").resolve(alias + ".p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", alias, "-keyalg", "RSA",
				"-dname", dname, "-validity", "30", "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", password, "-keypass", password).inheritIO().start();
		
		if(keytool.waitFor() != 0) {
			
			throw new IOException("keytool: Exit-Code " + keytool.exitValue());
		}
		
		return keyStore;
	}

	/** An Apache FtpServer factory with one user who may write in his home directory. */
	public static FtpServerFactory ftpServer(Path home, String user, String password) throws FtpException {
		
		FtpServerFactory factory = new FtpServerFactory();
		UserManager users = new PropertiesUserManagerFactory().createUserManager();
		BaseUser ftpUser = new BaseUser();
		ftpUser.setName(user);
		ftpUser.setPassword(password);
		ftpUser.setHomeDirectory(home.toString());
		ftpUser.setAuthorities(List.of(new WritePermission()));
		users.save(ftpUser);
		factory.setUserManager(users);
		return factory;
	}

	/** Explicit FTPS for an FtpServer listener, with a key of its own. */
	public static SslConfiguration ftps(String password) throws IOException, InterruptedException {
		
		SslConfigurationFactory ssl = new SslConfigurationFactory();
		ssl.setKeystoreFile(keyStore("ftps", "CN=localhost", password).toFile());
		ssl.setKeystoreType("PKCS12");
		ssl.setKeystorePassword(password);
		ssl.setKeyPassword(password);
		return ssl.createSslConfiguration();
	}

	/** The first column of the rows the query finds, joined by ','; values fill the query's parameters. */
	public static String query(DatabaseEngine engine, String sql, Object... values) throws SQLException {
		
		try(Connection c = engine.getConnection(); PreparedStatement statement = c.prepareStatement(sql)) {
			
			for(int i = 0; i < values.length; i++) {
				
				statement.setObject(i + 1, values[i]);
			}
			
			ResultSet rs = statement.executeQuery();
			StringBuilder sb = new StringBuilder();
			
			while(rs.next()) {
				
				sb.append(sb.length() > 0 ? "," : "").append(rs.getString(1));
			}
			
			c.commit();
			return sb.toString();
		}
	}

	public static int freePort() throws IOException {
		
		try(ServerSocket socket = new ServerSocket(0)) {
			
			return socket.getLocalPort();
		}
	}

	public static File create(Map<String, String> configuration) throws IOException {
		
		return create(configuration, createDatabase());
	}

	/** A repository whose database engine uses the given database. */
	public static File create(Map<String, String> configuration, String database) throws IOException {
		
		File repository = Files.createTempDirectory("repository").toFile();
		Config config = new Config(new File(repository, "configuration.prop").getPath(), "Test");
		
		config.setProperty("db.mirrorengine.enabled", "true");
		config.setProperty("db.mirrorengine.refreshintervall", "1");
		configuration.forEach(config::setProperty);
		config.save();
		
		Config serverProperties = new Config(new File(repository, "server.xml").getPath(), "Test");
		
		serverProperties.setProperty(Environment.HTTP_SERVER_ENGINE_PORTS, "" + freePort());
		serverProperties.setProperty("db.managed", "false");
		serverProperties.setProperty("db.host", "//127.0.0.1");
		serverProperties.setProperty("db.port", "5432");
		serverProperties.setProperty("db.user", "postgres");
		serverProperties.setProperty("db.database", database);
		serverProperties.setProperty("db.driver_class", "org.postgresql.Driver");
		serverProperties.setProperty("db.driver_url", "jdbc:postgresql");
		serverProperties.setProperty("db.dialect", "POSTGRESQL");
		try {
			
			// trust authentication ignores the password, the engine only needs one
			serverProperties.setByteArray("db.pass", "postgres".getBytes(), ServerConfigurationParameter.PSK);
		} catch(CrypterException e) {
			
			throw new IOException(e);
		}
		serverProperties.save();
		
		return repository;
	}

	public static ServerContext start(Map<String, String> configuration) throws IOException {
		
		return ServerContext.start(create(configuration));
	}
}
