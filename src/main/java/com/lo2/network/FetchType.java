package com.lo2.network;

/**
 * What a CalendarFetchTask loads: the selected day, or the month shown in the month grid.
 */
public enum FetchType {
	DAY,
	MONTH
}
