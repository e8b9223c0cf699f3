/*
 * Dialog button listener that only closes the dialog it was clicked in. onClick does not use the
 * stored activity.
 */
package com.lo2.list;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener
{
	final TodoTaskActivity activity;
	DismissDialogListener(TodoTaskActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
