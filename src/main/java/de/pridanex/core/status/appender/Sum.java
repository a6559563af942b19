package de.pridanex.core.status.appender;

/**
 * Running total that the lambdas of a file walk can add to.
 */
class Sum {

	long value;
}
