/*
 * Image-load callback for grid cells. It shows a bitmap only if the cell's ImageView still carries
 * the key it was requested for.
 */
package com.lo2.photos;

import android.graphics.Bitmap;
import android.widget.ImageView;

class GridImageListener extends com.androidquery.callback.BitmapAjaxCallback {
	
	final PhotoGridAdapter adapter;
	GridImageListener(PhotoGridAdapter adapter) {
		this.adapter = adapter;
	}
	@Override
	public void callback(String key, ImageView imageView, Bitmap bitmap, com.androidquery.callback.AjaxStatus status) {
		// Grid cells are recycled, and getView retags a reused view with its new path. A result
		// that arrives for an old key is therefore dropped, and the cell keeps its newer image.
		if(imageView.getTag().equals(key)) {
			imageView.setImageBitmap(bitmap);
		}
	}
}
