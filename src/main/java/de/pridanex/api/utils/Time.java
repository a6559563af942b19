package de.pridanex.api.utils;

import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Date;

/**
 * A time of day (local time zone), compared to the second.
 */
public class Time implements Comparable<Time> {

	private final int secondOfDay;

	private Time(int secondOfDay) {
		
		this.secondOfDay = secondOfDay;
	}

	public static Time parseTime(Date date) {
		
		return new Time(LocalTime.ofInstant(date.toInstant(), ZoneId.systemDefault()).toSecondOfDay());
	}

	@Override
	public int compareTo(Time other) {
		
		return Integer.compare(secondOfDay, other.secondOfDay);
	}
}
