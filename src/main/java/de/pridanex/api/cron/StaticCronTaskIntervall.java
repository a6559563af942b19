package de.pridanex.api.cron;

/**
 * Intervals of static jobs; the first run comes one interval after the job was added.
 */
public enum StaticCronTaskIntervall {

	MINUTELY(60000L), HOURLY(3600000L), DAILY(86400000L), WEEKLY(604800000L);

	private final long millis;

	StaticCronTaskIntervall(long millis) {
		
		this.millis = millis;
	}

	public long getMillis() {
		
		return millis;
	}
}
