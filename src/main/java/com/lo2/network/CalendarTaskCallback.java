package com.lo2.network;

/**
 * Progress of a background load started for a screen.
 */
public interface CalendarTaskCallback {
	void onProgress(int progress);

	/**
	 * Called when the load ends without a result for the screen.
	 */
	void onFinished();
}
