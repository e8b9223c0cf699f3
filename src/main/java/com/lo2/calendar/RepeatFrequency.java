package com.lo2.calendar;

/**
 * EventDetailsActivity lowercases these names before matching repeat option ids.
 */
public enum RepeatFrequency {
	/**
	 * The event is not a repeatable event.
	 */
	NEVER,

	/**
	 * The event repeats on a daily basis.
	 */
	DAILY,

	/**
	 * The event repeats on a weekly basis.
	 */
	WEEKLY,

	/**
	 * The event repeats on a monthly basis.
	 */
	MONTHLY,

	/**
	 * The event repeats yearly.
	 */
	YEARLY
}
