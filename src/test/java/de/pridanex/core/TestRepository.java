package de.pridanex.core;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;

import de.fernausoft.commons.config.Config;
import de.pridanex.core.statics.Environment;

/**
 * Builds a temporary repository (core configuration configuration.prop) and starts the server on it.
 * Its server.xml gives the HTTP server a free port.
 */
public class TestRepository {

	public static File create(Map<String, String> configuration) throws IOException {
		
		File repository = Files.createTempDirectory("repository").toFile();
		Config config = new Config(new File(repository, "configuration.prop").getPath(), "Test");
		
		configuration.forEach(config::setProperty);
		config.save();
		
		Config serverProperties = new Config(new File(repository, "server.xml").getPath(), "Test");
		
		try(ServerSocket socket = new ServerSocket(0)) {
			
			serverProperties.setProperty(Environment.HTTP_SERVER_ENGINE_PORTS, "" + socket.getLocalPort());
		}
		serverProperties.save();
		
		return repository;
	}

	public static ServerContext start(Map<String, String> configuration) throws IOException {
		
		return ServerContext.start(create(configuration));
	}
}
