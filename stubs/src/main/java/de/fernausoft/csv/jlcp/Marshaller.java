package de.fernausoft.csv.jlcp;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;

/**
 * Stand-in for the fernausoft JLCP CSV library's record writer, which no registry serves: writes a bean
 * as one line; with quote every value is put in ".
 */
public class Marshaller {

	private final JLCPContext context;

	Marshaller(JLCPContext context) {

		this.context = context;
	}

	public void marshall(Object bean, Writer out, boolean quote) throws IOException, IllegalAccessException, InvocationTargetException {

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < context.columns.length; i++) {
			if (i > 0) {
				sb.append(context.delimiter);
			}
			String v = JLCPContext.format(context.columns[i].getReadMethod().invoke(bean));
			sb.append(quote ? '"' + v.replace("\"", "\"\"") + '"' : v);
		}
		out.write(sb.append("\r\n").toString());
	}
}
