/*
 * Runnable that, when run, tells the home activity's message adapter that its data changed, so the
 * message list redraws.
 */
package com.lo2.base;

class AdapterRefreshRunnable implements Runnable {

	final LifeOfTwo activity;

	AdapterRefreshRunnable(LifeOfTwo lifeOfTwo) {
		this.activity = lifeOfTwo;
	}

	@Override
	public void run() {
		activity.homeActivity.getMessageAdapter().notifyDataSetChanged();
	}
	
}
