/*
 * Builds, at construction, the list of bean properties to copy in each direction between one
 * entity class and one CSV class. copyEntity replays the list chosen by the source's runtime
 * class. Properties pair up by name and exact type, and for each pair the getter on the source is
 * called and its value is handed to the setter on the target.
 */
package de.pridanex.core.db.dmsmirror;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EmbeddedId;
import javax.persistence.Id;

/**
 * Copies the properties both classes have with the same name and type. Left out are the entity's id and
 * CSV properties marked java.beans.Transient (keys the importers convert and set themselves).
 */
public class EntityCopystationImpl implements EntityCopystation {

	/**
	 * Keyed by source class: the entity class maps to entity-to-CSV pairs and the CSV class to
	 * CSV-to-entity pairs; each array holds {read from, write to}.
	 */
	private final Map<Class<?>, List<PropertyDescriptor[]>> pairs = new HashMap<>();

	public EntityCopystationImpl(Class<?> hibernateClass, Class<?> csvClass) {

		try {
			Map<String, PropertyDescriptor> csv = new HashMap<>();
			// Introspector also reports the property class from getClass; it matches on both sides
			// but has no setter, so no pair is made for it.
			for (PropertyDescriptor pd : Introspector.getBeanInfo(csvClass).getPropertyDescriptors()) {
				csv.put(pd.getName(), pd);
			}
			List<PropertyDescriptor[]> toCsv = new ArrayList<>(), toEntity = new ArrayList<>();
			for (PropertyDescriptor e : Introspector.getBeanInfo(hibernateClass).getPropertyDescriptors()) {
				PropertyDescriptor c = csv.get(e.getName());
				// Skipped are names absent from the CSV bean, types that differ even by boxing
				// (int against Integer), CSV properties carrying the transient attribute set by
				// java.beans.Transient, and entity id fields.
				if (c == null || c.getPropertyType() != e.getPropertyType() || Boolean.TRUE.equals(c.getValue("transient")) || isId(hibernateClass, e.getName())) {
					continue;
				}
				// A direction is added only if its source can be read and its target written, so a
				// property with a getter on one side only copies one way.
				if (e.getReadMethod() != null && c.getWriteMethod() != null) {
					toCsv.add(new PropertyDescriptor[] { e, c });
				}
				if (c.getReadMethod() != null && e.getWriteMethod() != null) {
					toEntity.add(new PropertyDescriptor[] { c, e });
				}
			}
			// If both classes are the same, the second put replaces the first.
			pairs.put(hibernateClass, toCsv);
			pairs.put(csvClass, toEntity);
		} catch (IntrospectionException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private static boolean isId(Class<?> type, String name) {

		try {
			// getDeclaredField looks at the class itself only and needs a field with the
			// property's name; otherwise the property is not treated as an id.
			java.lang.reflect.Field f = type.getDeclaredField(name);
			return f.isAnnotationPresent(Id.class) || f.isAnnotationPresent(EmbeddedId.class);
		} catch (NoSuchFieldException e) {
			return false;
		}
	}

	@Override
	@Deprecated
	public void copyEntity(Object source, Object target) {

		try {
			// Precondition: source must be exactly one of the two constructor classes, as a
			// subclass or another class finds no list here.
			for (PropertyDescriptor[] p : pairs.get(source.getClass())) {
				p[1].getWriteMethod().invoke(target, p[0].getReadMethod().invoke(source));
			}
		} catch (IllegalAccessException | InvocationTargetException e) {
			// Exceptions from a getter or setter are wrapped unchecked.
			throw new IllegalStateException(e);
		}
	}
}
