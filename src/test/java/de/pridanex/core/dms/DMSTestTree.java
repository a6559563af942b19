package de.pridanex.core.dms;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import de.pridanex.core.ServerContext;
import de.pridanex.core.TestRepository;

/**
 * Copies the stand-in DMS tree stubs/dms to a temporary directory and starts the server with dms.path on it.
 */
class DMSTestTree {

	static File copy() throws IOException {

		return TestRepository.copyDmsTree();
	}

	static ServerContext start(File tree, String... configuration) throws IOException {

		Map<String, String> config = new HashMap<>(Map.of("dms.path", tree.getPath()));
		for (int i = 0; i < configuration.length; i += 2) {
			config.put(configuration[i], configuration[i + 1]);
		}
		return TestRepository.start(config);
	}
}
