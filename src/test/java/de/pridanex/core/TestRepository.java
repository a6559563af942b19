package de.pridanex.core;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import de.fernausoft.commons.config.Config;

/**
 * Builds a temporary repository (core configuration configuration.prop) and starts the server on it.
 */
public class TestRepository {

	public static File create(Map<String, String> configuration) throws IOException {
		
		File repository = Files.createTempDirectory("repository").toFile();
		Config config = new Config(new File(repository, "configuration.prop").getPath(), "Test");
		
		configuration.forEach(config::setProperty);
		config.save();
		
		return repository;
	}

	public static ServerContext start(Map<String, String> configuration) throws IOException {
		
		return ServerContext.start(create(configuration));
	}
}
