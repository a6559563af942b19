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

	/** The file name without its last extension. */
	public static String getFilenameWithoutExtension(java.nio.file.Path path) {

		String name = path.getFileName().toString();
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** Extracts the ZIP archive into the directory (created when missing); entries leaving it are refused. */
	public static void extractArchive(File zip, File dir) throws IOException {

		java.nio.file.Path target = dir.toPath().toAbsolutePath().normalize();
		Files.createDirectories(target);
		try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(Files.newInputStream(zip.toPath()))) {
			for (java.util.zip.ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
				java.nio.file.Path file = target.resolve(entry.getName()).normalize();
				if (!file.startsWith(target)) {
					throw new IOException("Eintrag " + entry.getName() + " liegt außerhalb von " + dir);
				}
				if (entry.isDirectory()) {
					Files.createDirectories(file);
				} else {
					Files.createDirectories(file.getParent());
					Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/** Deletes the file or the directory with its content; what can't be deleted stays. */
	public static void delete(File file) {

		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
