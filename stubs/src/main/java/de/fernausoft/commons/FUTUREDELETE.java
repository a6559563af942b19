package de.fernausoft.commons;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the commons library's marker of code that is to be removed later; description says when.
 */
@Documented
@Retention(RetentionPolicy.SOURCE)
public @interface FUTUREDELETE {

	String description();
}
