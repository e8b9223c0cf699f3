/*
 * Holds a recycled event row's time-and-place text, name text and owner picture.
 */
package com.lo2.calendar;

import android.widget.ImageView;
import android.widget.TextView;

class EventRowHolder {
	TextView timeAndPlaceText;
  TextView nameText;
  ImageView ownerIcon;
}
