package de.fernausoft.commons;

import java.io.File;
import java.nio.file.Path;

/**
 * Stand-in for the commons library's path helpers, which no registry serves: only the members the
 * server calls.
 */
public class PathsUtils {

	/** The entry of dir whose name equals name ignoring case, null when there is none. */
	public static Path findPathCaseInsensitive(File dir, String name) {

		File[] matches = dir == null ? null : dir.listFiles((d, n) -> n.equalsIgnoreCase(name));
		return matches == null || matches.length == 0 ? null : matches[0].toPath();
	}
}
