/*
 * Runnable that opens a system chooser for a prepared recommendation email from the drawer host's
 * activity, titled with the recommend menu string; it is posted after 500 ms.
 */
package com.lo2.base;

import android.content.Intent;

import com.lo2.messenger.R;

class RecommendChooserRunnable implements Runnable {

    final MenuItemClickListener parent;
	final Intent intent;

	RecommendChooserRunnable(MenuItemClickListener parent,
			Intent email) {
		this.parent = parent;
		this.intent = email;
	}

	@Override
	public void run() {
		parent.host.activity.startActivity(Intent.createChooser(intent, parent.host.activity.getResources().getString(R.string.menu_recommend)));
	}
}
