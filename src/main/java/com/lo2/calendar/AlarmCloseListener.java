/*
 * Serves as the Close button handler of the alarm dialog: it keeps the receiver and the dialog's
 * builder, and on click creates a dialog from that builder and dismisses it.
 */
package com.lo2.calendar;

import android.app.AlertDialog;
import android.content.DialogInterface;

class AlarmCloseListener implements DialogInterface.OnClickListener {
	final EventAlarmReceiver receiver;
	final AlertDialog.Builder builder;

	AlarmCloseListener(EventAlarmReceiver receiver, AlertDialog.Builder builder) {
		this.receiver = receiver;
		this.builder = builder;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		AlertDialog laterDialog = builder.create();
		laterDialog.dismiss();
	}
}
