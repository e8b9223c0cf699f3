/*
 * Click handler that opens the fragment's host activity's options menu. The fragment must be
 * attached when it is clicked.
 */
package com.lo2.photos;

import android.view.View;

class OptionsMenuClickListener implements android.view.View.OnClickListener {
	final ImageDetailFragment fragment;

	OptionsMenuClickListener(ImageDetailFragment fragment)
	{
		this.fragment = fragment;
	}
	
	@Override
	public void onClick(View view) {
		fragment.getActivity().openOptionsMenu();
		
	}

}
