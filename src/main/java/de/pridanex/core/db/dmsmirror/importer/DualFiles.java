package de.pridanex.core.db.dmsmirror.importer;

import java.io.File;

import de.pridanex.core.dms.cobol.CobolProxy;

/**
 * The two files of one export (invoices: headers and positions).
 */
public class DualFiles extends CobolProxy.DoubleFileResult {

	public DualFiles(File file1, File file2) {

		super(file1, file2);
	}
}
