/*
 * Cached child views of one grid cell, reused when the cell is recycled.
 */
package com.lo2.photos;

import android.widget.ImageView;
import android.widget.ProgressBar;

class PhotoCellHolder {
	ImageView image;
	ProgressBar progressBar;
	ImageView favoriteToggle;
}
