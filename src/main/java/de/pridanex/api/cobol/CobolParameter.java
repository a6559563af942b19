package de.pridanex.api.cobol;

import java.util.Arrays;
import java.util.List;

/**
 * Die Linkage-Parameter eines Cobol-Aufrufs in der Reihenfolge der Namen. Die Runtime schreibt die
 * Ergebnisse in dasselbe Array zurück (CobolString-Felder als String).
 */
public class CobolParameter {

	private final List<String> names;
	private final Object[] values;

	public CobolParameter(String... names) {

		this.names = Arrays.asList(names);
		this.values = new Object[names.length];
	}

	public CobolParameter setParameter(String name, Object value) {

		values[indexOf(name)] = value;
		return this;
	}

	public Object getParameter(String name) {

		return values[indexOf(name)];
	}

	public Object[] getParameter() {

		return values;
	}

	private int indexOf(String name) {

		int index = names.indexOf(name);
		if (index < 0) {
			throw new IllegalArgumentException("Unbekannter Cobol-Parameter: " + name);
		}
		return index;
	}
}
