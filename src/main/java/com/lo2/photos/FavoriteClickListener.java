/*
 * Click handler for the detail screen's favorite toggle. It hands the flag captured at
 * construction to the host activity's setFavorite, so the host must be an ImageDetailActivity.
 */
package com.lo2.photos;

import android.view.View;

class FavoriteClickListener implements android.view.View.OnClickListener {
	final ImageDetailFragment fragment;
	final boolean favorite;
	FavoriteClickListener(ImageDetailFragment imageDetailFragment, boolean booleanValue) {
		this.fragment = imageDetailFragment;
		this.favorite = booleanValue;
	}

	@Override
	public void onClick(View view) {
		((ImageDetailActivity)fragment.getActivity()).setFavorite(favorite);
	}

}
