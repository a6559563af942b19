package de.pridanex.core.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a constant of DatabaseConstants as target of a placeholder in SQL resources:
 * type 1 = {db:name} (database object), type 2 = {tbl:name} (table).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface DatabaseReferenceField {

	int type();

	String name();
}
