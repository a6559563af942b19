package de.pridanex.core.service.manufacturer.psa;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Hands a file to PSABox Soft of one company and brand: it is copied into the send folder as
 * fileType.timestamp.
 */
public interface PSABoxSoftFileSender {

	void sendFile(String fileType, Path path) throws IOException;
}
