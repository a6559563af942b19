package de.fernausoft.commons;

/**
 * Stand-in for the commons library's string helpers, which no registry serves: only the members the
 * server calls.
 */
public class StringUtils {

	/** True for null and "". */
	public static boolean isEmpty(String value) {

		return value == null || value.isEmpty();
	}
}
