/*
 * Caches a location row's child views; LocationListAdapter stores it as the row tag.
 */
package com.lo2.location;

import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

class ViewHolder
{
	TextView nameView;
	TextView addressView;
	ImageView sendButton;
	LinearLayout rowLayout;
}
