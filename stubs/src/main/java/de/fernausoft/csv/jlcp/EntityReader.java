package de.fernausoft.csv.jlcp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the fernausoft JLCP CSV library's record reader, which no registry serves: one bean per
 * line; values may be quoted with ".
 */
public class EntityReader {

	private final JLCPContext context;
	private final BufferedReader in;
	private RowIntrospector rowIntrospector;
	private int lineNumber;
	private String rawRecord;

	EntityReader(JLCPContext context, Reader reader) {

		this.context = context;
		this.in = new BufferedReader(reader);
	}

	public void setRowIntrospector(RowIntrospector rowIntrospector) {

		this.rowIntrospector = rowIntrospector;
	}

	/** The next bean, null at the end of the file. */
	public Object read() throws CSVProcessingException, IOException {

		while ((rawRecord = in.readLine()) != null) {
			lineNumber++;
			String row = rowIntrospector != null ? rowIntrospector.introspect(rawRecord) : rawRecord;
			if (row == null) {
				continue;
			}
			List<String> values = split(row);
			if (values.size() < context.columns.length) {
				throw new CSVProcessingException("Zeile " + lineNumber + ": " + values.size() + " statt " + context.columns.length + " Felder");
			}
			try {
				Object bean = context.beanClass.getDeclaredConstructor().newInstance();
				for (int i = 0; i < context.columns.length; i++) {
					context.columns[i].getWriteMethod().invoke(bean, JLCPContext.parse(values.get(i), context.columns[i].getPropertyType()));
				}
				return bean;
			} catch (Exception e) {
				throw new CSVProcessingException("Zeile " + lineNumber + ": " + e, e);
			}
		}
		return null;
	}

	private List<String> split(String row) {

		List<String> values = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		boolean quoted = false;
		for (int i = 0; i < row.length(); i++) {
			char ch = row.charAt(i);
			if (ch == '"' && quoted && i + 1 < row.length() && row.charAt(i + 1) == '"') {
				sb.append('"');
				i++;
			} else if (ch == '"') {
				quoted = !quoted;
			} else if (ch == context.delimiter && !quoted) {
				values.add(sb.toString());
				sb.setLength(0);
			} else {
				sb.append(ch);
			}
		}
		values.add(sb.toString());
		return values;
	}

	public int getCurrentLineNumber() {

		return lineNumber;
	}

	public String getRAWDataRecord() {

		return rawRecord;
	}

	public void close() throws IOException {

		in.close();
	}
}
