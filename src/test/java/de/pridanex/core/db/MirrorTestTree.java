package de.pridanex.core.db;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * A copy of the stand-in DMS tree stubs/dms in a temporary directory (the tests change its data).
 */
class MirrorTestTree {

	static File copy() throws IOException {

		Path source = Path.of("stubs", "dms");
		Path target = Files.createTempDirectory("dms");
		try (Stream<Path> files = Files.walk(source)) {
			for (Path file : (Iterable<Path>) files::iterator) {
				Files.copy(file, target.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return target.toFile();
	}
}
