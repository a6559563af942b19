package de.pridanex.api.status;

import org.json.JSONObject;

/**
 * Supplies status data of one part of the server, by name, for the status engine's reports.
 */
public interface StatusAppender {

	/**
	 * Continuous: every hourly report; EarlyDaily: the first report of a day from 06:00.
	 */
	enum Interval {
		Continuous, EarlyDaily
	}

	String getName();

	/**
	 * @return the data for the interval, or null for none
	 */
	JSONObject pullStatus(Interval interval);
}
