/*
 * Click handler for the emoticon button that switches between the soft keyboard and the sticker
 * panel. It first updates the sticker height. While the app is refreshing it only shows a warning
 * toast. Otherwise it focuses the reply field, swaps which input is visible and swaps the button
 * icon. When the stickers are shown, it posts a scroll to the last message 100 ms later on the
 * fragment's mainHandler.
 */
package com.lo2.fragments;

import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.lo2.messenger.R;
import com.lo2.helpers.WindowUtils;

class EmoticonToggleListener implements View.OnClickListener {

	final MessengerFragment fragment;
	
	EmoticonToggleListener(MessengerFragment f) {
		fragment = f;
	}
	
	@Override
	public void onClick(View v) {                
        // Runs before the refreshing check, so the height is updated even when the toggle is
        // blocked.
        fragment.updateStickerHeight();

         // Show a warning while the app is refreshing
        if (fragment.appContext.isRefreshing()) {
            Toast.makeText(fragment.appContext, fragment.getString(R.string.freeze_warning), Toast.LENGTH_SHORT).show();
        }
        else {
            fragment.updateNavigationMode();

            // The reply field gets focus before the keyboard is toggled, because the toggle is
            // aimed at that field.
            if (!fragment.replyField.isFocused()) fragment.replyField.requestFocus();

            if (fragment.stickersContainer.getVisibility() == View.VISIBLE) {
                // Show the keyboard, hide the stickers
                WindowUtils.toggleKeyboard(fragment.appContext, true, fragment.replyField);
                fragment.stickersContainer.setVisibility(ImageView.GONE);

                ((ImageView) v).setImageResource(R.drawable.messenger_input_btn_emoticon);
            }
            else {
                // Hide the keyboard, show the stickers
                WindowUtils.toggleKeyboard(fragment.appContext, false, fragment.replyField);
                fragment.stickersContainer.setVisibility(ImageView.VISIBLE);

                ((ImageView) v).setImageResource(R.drawable.keyboard);
                
                // The runnable reaches the fragment through this listener.
                final Runnable r = new ScrollToBottomRunnable(this);

                MessengerFragment.mainHandler.postDelayed(r, 100L);
            }
        }
	}
}
