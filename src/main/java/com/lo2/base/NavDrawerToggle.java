package com.lo2.base;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;

/**
 * Toggle event handler to allow menu icon sysbar icon to work
 */
class NavDrawerToggle extends ActionBarDrawerToggle {

	final DrawerController navigator;
	final BaseActivity host;

	NavDrawerToggle(final DrawerController navigator, Activity activity, DrawerLayout drawerLayout, int drawerImageRes, int openDrawerContentDescRes, int closeDrawerContentDescRes, BaseActivity host) {
		super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
		this.navigator = navigator;
		this.host = host;
	}

	/**
	 * Restore action/nav bars
	 */
	private void showNavigation() {
		host.restoreNavigationMode();
	}

	/**
	 * Hide action/nav bars
	 */
	private void hideNavigation() {
		host.toggleKeyboard(false);
		host.clearNavigationMode();
	}

	/**
	 * The bars are hidden as soon as a drag starts from a closed drawer. They are settled only at
	 * idle: an open drawer keeps them hidden and a closed one restores them. So a drag that is
	 * abandoned restores them once the drawer is idle again.
	 */
	@Override
	public void onDrawerStateChanged(int newState) {

		if (newState == DrawerLayout.STATE_DRAGGING) { // about to open/close

			if (navigator.drawerLayout.isDrawerOpen(navigator.drawerList)) {
				// drawer already open, nothing to hide
			} else {
				// drawer opening
				hideNavigation();
			}

		} else if (newState == DrawerLayout.STATE_IDLE) { // open/close event
															// completed

			if (navigator.drawerLayout.isDrawerOpen(navigator.drawerList)) {
				// drawer is open
				hideNavigation();
			} else {
				// drawer is closed
				showNavigation();
			}
		}

		super.onDrawerStateChanged(newState); // let parent do whatever it needs
												// to
	}
}
