/*
 * Opens the event details screen for a tapped list row, passing the whole event as an extra under
 * DateHelper.EVENT_ACTION, then records the event's local start date as the application's selected
 * date.
 */
package com.lo2.calendar;

import android.content.Intent;
import android.view.View;

import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.DateHelper;

import java.util.Date;

class EventClickListener implements View.OnClickListener {

	final EventListAdapter adapter;
	final CalendarEvent e;
	final Date localDateStart;

	EventClickListener(EventListAdapter adapter, CalendarEvent e, Date localDateStart) {
		this.adapter = adapter;
		this.e = e;
		this.localDateStart = localDateStart;
	}

	@Override
	public void onClick(View v) {
		Intent parentIntent = new Intent(adapter.getContext(), EventDetailsActivity.class);
 	   	parentIntent.putExtra(DateHelper.EVENT_ACTION, e);
 	   	adapter.getContext().startActivity(parentIntent);
 	   	((LifeOfTwo) adapter.getContext().getApplicationContext()).setSelectedDate(localDateStart);
	}
}
