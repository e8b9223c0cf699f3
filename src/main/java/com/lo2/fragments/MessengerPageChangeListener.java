/*
 * Shows the message input row only on page 0 of the messenger pager and gives the reply field
 * focus there; other pages hide the row with GONE, freeing its space.
 */
package com.lo2.fragments;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.lo2.messenger.R;

class MessengerPageChangeListener implements ViewPager.OnPageChangeListener {
	
	final MessengerFragment fragment;
	
	MessengerPageChangeListener(MessengerFragment fragment){
		this.fragment = fragment;
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		fragment.rootView.findViewById(R.id.inputFieldRow).setVisibility((position == 0) ? View.VISIBLE : View.GONE);

		if(position == 0) {
			fragment.replyField.requestFocus();
		}
	}
}
