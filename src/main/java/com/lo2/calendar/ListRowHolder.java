/*
 * View holder that caches a list row's label and check image between getView calls.
 */
package com.lo2.calendar;

import android.widget.ImageView;
import android.widget.TextView;

class ListRowHolder {
	TextView label;
	ImageView check;
}
