package de.pridanex.core.service.manufacturer.psa;

import java.io.IOException;
import java.nio.file.Path;

import de.lanvotix.globals.Brand;

/**
 * Takes the files of one type that PSABox Soft put into the receive folder of a company and brand.
 * A receiver deletes or moves a file it has processed; a file left in place is offered again on the
 * next run.
 */
public interface PSABoxSoftFileReceiver {

	void startReceivingFiles();

	void receiveFile(int company, Brand brand, String fileType, Path path) throws IOException;

	void endReceivingFiles();
}
