/*
 * Caches a menu row's label and icon views; icon is set only for type 1 menu rows.
 */
package com.lo2.base;

import android.widget.ImageView;
import android.widget.TextView;

class ViewHolder {
	TextView label;
	ImageView icon;
}
