/*
 * Runnable that MenuItemClickListener posts with a 500 ms delay; it calls navigateTo(5) on that
 * listener's drawer host.
 */
package com.lo2.base;

class DelayedMenuAction implements Runnable {

	final MenuItemClickListener parent;

	DelayedMenuAction(MenuItemClickListener parent) {
		this.parent = parent;
	}

	@Override
	public void run() {
		parent.host.navigateTo(5);
	}
}
