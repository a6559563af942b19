/*
 * Static helpers that log MessageFormat patterns through a log4j Logger at a fixed level; every
 * public method delegates to one private method, and only error has an overload that takes a
 * Throwable.
 */
package de.pridanex.api.utils;

import java.text.MessageFormat;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Logs MessageFormat patterns ({0}, {1}, ...); the text is built only when the level is enabled.
 */
public class LoggerUtils {

	public static void trace(Logger logger, String pattern, Object... args) {

		log(logger, Level.TRACE, null, pattern, args);
	}

	public static void debug(Logger logger, String pattern, Object... args) {

		log(logger, Level.DEBUG, null, pattern, args);
	}

	public static void info(Logger logger, String pattern, Object... args) {

		log(logger, Level.INFO, null, pattern, args);
	}

	public static void warn(Logger logger, String pattern, Object... args) {

		log(logger, Level.WARN, null, pattern, args);
	}

	public static void error(Logger logger, String pattern, Object... args) {

		log(logger, Level.ERROR, null, pattern, args);
	}

	public static void error(Logger logger, Throwable t, String pattern, Object... args) {

		log(logger, Level.ERROR, t, pattern, args);
	}

	public static void fatal(Logger logger, String pattern, Object... args) {

		log(logger, Level.FATAL, null, pattern, args);
	}

	/**
	 * The level check comes first, so MessageFormat.format runs only when the message will be
	 * written. With pattern "Job {0} took {1} ms" and arguments "x" and 7, the text is "Job x took
	 * 7 ms". MessageFormat treats single quotes as quoting characters.
	 */
	private static void log(Logger logger, Level level, Throwable t, String pattern, Object... args) {

		if (logger.isEnabledFor(level)) {
			logger.log(level, MessageFormat.format(pattern, args), t);
		}
	}
}
