/*
 * Dialog button listener whose click does nothing, so the button's usual dismissal is all that
 * happens.
 */
package com.lo2.base;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {

	final LifeOfTwo activity;

	NoOpClickListener(LifeOfTwo lifeOfTwo) {
		this.activity = lifeOfTwo;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
	
}
