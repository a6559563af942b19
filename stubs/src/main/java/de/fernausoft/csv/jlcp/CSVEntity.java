package de.fernausoft.csv.jlcp;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the fernausoft JLCP CSV library, which no registry serves: maps a bean to one CSV record,
 * its bean properties in the given column order (dates yyyyMMdd, booleans J/N, no header line).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CSVEntity {

	String[] fields();

	char delimiter() default ';';
}
