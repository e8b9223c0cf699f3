/*
 * Holds a recycled calendar tile's day-number text and thumbnail image views.
 */
package com.lo2.calendar;

import android.widget.ImageView;
import android.widget.TextView;

class DayViewHolder {
	TextView dayText;
	ImageView dayIcon;
}
