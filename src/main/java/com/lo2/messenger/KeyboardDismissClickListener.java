/*
 * On a click, passes the clicked view to the messenger fragment's onClickOutsideKeyboard, but only
 * when the owning adapter's activity is a HomeActivity. In any other activity the click is only
 * logged.
 */
package com.lo2.messenger;

import android.util.Log;
import android.view.View;

class KeyboardDismissClickListener implements View.OnClickListener {

	final MessengerAdapter owner;

    KeyboardDismissClickListener(MessengerAdapter owner) {
		this.owner = owner;
	}

	@Override
    public void onClick(View v) {
        Log.v(MessengerAdapter.TAG, "onClickOutsideKeyboard");
        if (owner.activity instanceof HomeActivity) {
            ((HomeActivity) owner.activity).getMessengerFragment().onClickOutsideKeyboard(v);
        }
    }
}
