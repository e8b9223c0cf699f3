package com.lo2.calendar;

//Declare who does the event belong to
public enum EventOwner {

	/**
	 * US marks a shared event, which is shown with a pair image.
	 */
	ME, US, PARTNER;
	
}
