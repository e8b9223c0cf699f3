/*
 * Writes a date picked in a DatePickerDialog into the activity's birthday or anniversary Calendar,
 * chosen by the type given at construction. It then marks that date changed, has the activity
 * redisplay it and clears the activity's skipResumeRefresh flag. A counter lets only the first,
 * third and later odd-numbered onDateSet calls take effect.
 */
package com.lo2.profile;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.lo2.calendar.EventOwner;

import java.util.Calendar;

class ProfileDateListener implements DatePickerDialog.OnDateSetListener {

	private ProfileDateType type;
	private EventOwner relation;
	private String title;
	private Calendar calendar;
	final ProfileSettingsActivity activity;

	private int setCount;

	public ProfileDateListener(ProfileSettingsActivity activity, ProfileDateType type, String partnerName) {
		this.activity = activity;
		// Starting at 1 means the first onDateSet raises the count to 2, which is even, so that
		// call is handled.
		setCount = 1;
		// A null type makes this switch throw NullPointerException.
		switch (type) {
			case BDAY :
				// Keeps a reference to the activity's Calendar object, not a copy, so onDateSet
				// changes the object the activity held in this field at construction.
				calendar = this.activity.birthdayCalendar;
				// With no partner name the title is "Birthday". With "Sam" it becomes "Sam's
				// Birthday".
				title = partnerName == null ? "Birthday" : partnerName + "'s Birthday";
				relation = EventOwner.ME;
				break;
			case ANNIV :
				calendar = this.activity.anniversaryCalendar;
				title = "Our Anniversary";
				relation = EventOwner.US;
				break;
			default:
				break;
		}
		this.type = type;
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// only every second callback is handled
		setCount++;
		// Trace: the count goes 1→2 (even, handled), 2→3 (odd, ignored), 3→4 (handled).
		if(setCount % 2 != 0) return;

		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, monthOfYear);
		calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
		if (type == ProfileDateType.ANNIV) {
			activity.anniversaryChanged = true;
			activity.showAnniversaryDate();
		} else if (type == ProfileDateType.BDAY) {
			activity.birthdayChanged = true;
			activity.showBirthdayDate();
		}

		activity.skipResumeRefresh = false;
	}
}
