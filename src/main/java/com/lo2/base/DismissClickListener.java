/*
 * Dialog button listener that simply dismisses the dialog whose button was clicked; the
 * DrawerController passed in is only stored.
 */
package com.lo2.base;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {

	final DrawerController host;

	DismissClickListener(DrawerController host) {
		this.host = host;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		
	}
}
