/*
 * Dialog button listener that stores the LifeOfTwo application and an AlertDialog.Builder given at
 * construction; its click handler works through that builder.
 */
package com.lo2.base;

import android.app.AlertDialog;
import android.content.DialogInterface;

class AlertDismissListener implements DialogInterface.OnClickListener {

	final LifeOfTwo activity;
	final AlertDialog.Builder builder;

	AlertDismissListener(LifeOfTwo lifeOfTwo, AlertDialog.Builder builder) {
		this.activity = lifeOfTwo;
		this.builder = builder;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		builder.create().dismiss();		
	}
	
}
