package de.fernausoft.commons;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the commons library's file helpers, which no registry serves: only the members the
 * server calls.
 */
public class FileUtils {

	/** Copies source over target, keeping its modification time. */
	public static void copy(File source, File target) throws IOException {

		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	/** Moves source over target. */
	public static void move(File source, File target) throws IOException {

		Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Creates the directory with its parents when missing; fails when it is no directory afterwards. */
	public static void checkOrCreateDir(File dir) throws FileUtilsException {

		dir.mkdirs();

		if (!dir.isDirectory()) {

			throw new FileUtilsException("Verzeichnis " + dir + " konnte nicht angelegt werden");
		}
	}
}
