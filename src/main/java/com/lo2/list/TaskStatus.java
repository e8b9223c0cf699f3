/*
 * Ties each status to its wire string, which toString returns and fromValue maps back.
 */
package com.lo2.list;

import android.util.Log;

public enum TaskStatus {
	NEEDS_ACTION("NEEDS-ACTION"), COMPLETED("COMPLETED"), CANCELLED("CANCELLED");
	String value;

	private TaskStatus(String value) {
		this.value = value;
	}

	/**
	 * Unknown strings are logged and yield null; a null argument throws NullPointerException.
	 */
	public static TaskStatus fromValue(String value) {
		if (value.equals(NEEDS_ACTION.value)) {
			return NEEDS_ACTION;
		}
		if (value.equals(COMPLETED.value)) {
			return COMPLETED;
		}
		if (value.equals(CANCELLED.value)) {
			return CANCELLED;
		}

		Log.e(TaskList.TAG, "No value found for: " + value);
		return null;
	}
	
	@Override
	public String toString() {
		return value;
	}
}
