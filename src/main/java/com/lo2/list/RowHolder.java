/*
 * Holds a row's name, count and corner views, stored as the row's tag so recycled rows skip the
 * lookups.
 */
package com.lo2.list;

import android.widget.ImageView;
import android.widget.TextView;

class RowHolder {
	
	TextView nameView;
	TextView taskCountView;
	ImageView redCornerView;

}
