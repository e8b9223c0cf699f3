/*
 * Runnable that opens a system chooser for a prepared feedback send intent from the drawer host's
 * activity, titled with the feedback menu string; MenuItemClickListener posts it after 500 ms.
 */
package com.lo2.base;

import android.content.Intent;

import com.lo2.messenger.R;

class FeedbackChooserRunnable implements Runnable {

    final MenuItemClickListener parent;
	final Intent intent;

	FeedbackChooserRunnable(MenuItemClickListener parent,
			Intent feedback) {
		this.parent = parent;
		this.intent = feedback;
	}

	@Override
	public void run() {
		parent.host.activity.startActivity(Intent.createChooser(intent,parent.host.activity.getResources().getString(R.string.menu_feedback)));
	}
}
