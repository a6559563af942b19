package de.pridanex.core;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import de.fernausoft.commons.config.Config;
import de.fernausoft.commons.crypt.CrypterException;
import de.kfz3000plus.shared.config.ServerConfigurationParameter;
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
