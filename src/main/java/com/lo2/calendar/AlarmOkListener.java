/*
 * Serves as the Okay button handler of the alarm dialog and holds the receiver that created it.
 */
package com.lo2.calendar;

import android.content.DialogInterface;

class AlarmOkListener implements DialogInterface.OnClickListener {
	final EventAlarmReceiver receiver;

	AlarmOkListener(EventAlarmReceiver receiver) {
		this.receiver = receiver;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
