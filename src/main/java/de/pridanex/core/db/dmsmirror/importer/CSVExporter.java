package de.pridanex.core.db.dmsmirror.importer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;

import de.fernausoft.csv.jlcp.CSVProcessingException;
import de.fernausoft.csv.jlcp.JLCPContext;

/**
 * Writes one CSV bean as the single record of a file for the DMS change programs.
 */
public class CSVExporter {

	public static class ExportConfiguration {

		/** Empty values clear the field in the DMS (the change programs take every field as written). */
		public boolean handleEmptyValuesAsDataFieldEraser = true;
		/** Put every value in quotes. */
		public boolean useDataFieldDelimitter = true;
		public String encoding = "ISO8859-1";
	}

	public static void exportEntity(Object bean, File target, ExportConfiguration configuration)
			throws IOException, CSVProcessingException, InvocationTargetException, IllegalAccessException {

		try (Writer out = new OutputStreamWriter(new FileOutputStream(target), configuration.encoding)) {
			JLCPContext.newInstance(bean.getClass()).createMarshaller().marshall(bean, out, configuration.useDataFieldDelimitter);
		}
	}
}
