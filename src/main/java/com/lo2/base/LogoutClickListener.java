/*
 * Confirms sign-out from a dialog: signs out through the drawer controller, marks the user as
 * logged out in shared preferences, then brings the login screen forward.
 */
package com.lo2.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lo2.login.LoginActivity;

class LogoutClickListener implements DialogInterface.OnClickListener {

	final DrawerController host;

	LogoutClickListener(DrawerController host) {
		this.host = host;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		host.signOut(true);

		SharedPreferences cache = host.activity.getSharedPreferences("Twyxt", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = cache.edit();
		editor.putBoolean("loggedin", false);
		// commit is synchronous, so the logged-out flag is stored before the login screen starts.
		editor.commit();

		// REORDER_TO_FRONT brings an existing login activity forward instead of stacking a new
		// one.
		host.activity.startActivity( new Intent(host.activity, LoginActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
		
	}
}
