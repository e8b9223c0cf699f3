package com.lo2.calendar;

/**
 * The names match the iCalendar component names VEVENT and VTODO.
 */
public enum ICalComponentType {

	/**
	 * This component type is a calendar event.
	 */
	VEVENT,

	/**
	 * This component type is a task.
	 */
	VTODO
}
