/*
 * Names the calendar table's columns; toString returns the SQL column name that DatabaseHelper
 * concatenates into its CREATE TABLE statement.
 */
package com.lo2.storage.model;

public enum CalendarColumn {
	ID("id"),
	ALARM("alarm"),
	DATE_CREATED("date_created"),
	DESCRIPTION("description"),
	END_DATE("end_date"),
	IS_LAST_SPANNING_DAY("is_last_spanning_day"),
	LOCATION("location"),
	ORGANIZER("organizer"),
	PARTICIPANT("participant"),
	REAL_START_DATE("real_start_date"),
	RECURRENCE("recurrence"),
	RECURRENCE_COUNT("recurrence_count"),
	START_DATE("start_date"),
	STATUS("status"),
	SUMMARY("summary"),
	THREAD_ID("thread_id"),
	TRIGGER("trigger"),
	TYPE("type"),
	URI("uri");

	private final String columnName;

	private CalendarColumn(final String columnName) {
		this.columnName = columnName;
	}

	/**
	 * name() still returns the Java constant, so ID gives id only through toString.
	 */
	@Override
	public String toString() {
		return columnName;
	}
}
