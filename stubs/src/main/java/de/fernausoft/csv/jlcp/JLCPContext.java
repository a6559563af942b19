package de.fernausoft.csv.jlcp;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the fernausoft JLCP CSV library, which no registry serves: the mapping of one bean class
 * (see CSVEntity) and the conversion of its values.
 */
public class JLCPContext {

	final Class<?> beanClass;
	final PropertyDescriptor[] columns;
	final char delimiter;

	private JLCPContext(Class<?> beanClass) throws CSVProcessingException {

		CSVEntity entity = beanClass.getAnnotation(CSVEntity.class);
		if (entity == null) {
			throw new CSVProcessingException(beanClass.getName() + " ist keine CSV-Entität");
		}
		try {
			Map<String, PropertyDescriptor> props = new HashMap<>();
			for (PropertyDescriptor pd : Introspector.getBeanInfo(beanClass).getPropertyDescriptors()) {
				props.put(pd.getName(), pd);
			}
			columns = new PropertyDescriptor[entity.fields().length];
			for (int i = 0; i < columns.length; i++) {
				columns[i] = props.get(entity.fields()[i]);
				if (columns[i] == null || columns[i].getWriteMethod() == null) {
					throw new CSVProcessingException("Unbekanntes Feld " + entity.fields()[i]);
				}
			}
		} catch (IntrospectionException e) {
			throw new CSVProcessingException(e.getMessage(), e);
		}
		this.beanClass = beanClass;
		this.delimiter = entity.delimiter();
	}

	public static JLCPContext newInstance(Class<?> beanClass) throws CSVProcessingException {

		return new JLCPContext(beanClass);
	}

	public Unmarshaller createUnmarshaller() throws CSVProcessingException {

		return new Unmarshaller(this);
	}

	public Marshaller createMarshaller() throws CSVProcessingException {

		return new Marshaller(this);
	}

	static Object parse(String v, Class<?> type) throws ParseException {

		boolean empty = v.trim().isEmpty();
		if (type == String.class) {
			return empty ? null : v;
		}
		if (type == int.class || type == Integer.class) {
			return empty ? (type == int.class ? 0 : null) : Integer.valueOf(v.trim());
		}
		if (type == short.class || type == Short.class) {
			return empty ? (type == short.class ? (short) 0 : null) : Short.valueOf(v.trim());
		}
		if (type == long.class || type == Long.class) {
			return empty ? (type == long.class ? 0L : null) : Long.valueOf(v.trim());
		}
		if (type == boolean.class || type == Boolean.class) {
			return empty ? (type == boolean.class ? false : null) : Set.of("J", "1", "true").contains(v.trim());
		}
		if (type == char.class || type == Character.class) {
			return v.isEmpty() ? (type == char.class ? ' ' : null) : v.charAt(0);
		}
		if (type == BigDecimal.class) {
			return empty ? null : new BigDecimal(v.trim().replace(',', '.'));
		}
		if (type == Date.class) {
			return empty || v.trim().matches("0+") ? null : new SimpleDateFormat("yyyyMMdd").parse(v.trim());
		}
		throw new ParseException("Nicht unterstützter Typ " + type.getName(), 0);
	}

	static String format(Object v) {

		if (v == null) {
			return "";
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("yyyyMMdd").format((Date) v);
		}
		if (v instanceof Boolean) {
			return ((Boolean) v) ? "J" : "N";
		}
		if (v instanceof BigDecimal) {
			return ((BigDecimal) v).toPlainString();
		}
		return v.toString();
	}
}
