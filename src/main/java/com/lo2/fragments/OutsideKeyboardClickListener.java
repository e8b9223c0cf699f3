/*
 * Click listener that hands every click to the fragment's onClickOutsideKeyboard, along with the
 * clicked view.
 */
package com.lo2.fragments;

import android.view.View;

class OutsideKeyboardClickListener implements View.OnClickListener {
    final MessengerFragment fragment;

    OutsideKeyboardClickListener(MessengerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.onClickOutsideKeyboard(v);
    }
}
