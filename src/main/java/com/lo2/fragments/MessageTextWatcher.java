/*
 * Watches the reply field. Each edit starts polling on the fragment, and an edit made while
 * isResumed is false first broadcasts a typing signal to PubnubService. The watcher also enables
 * or disables the send button from the field's trimmed content.
 */
package com.lo2.fragments;

import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;

import com.lo2.pubnub.PubnubService;

class MessageTextWatcher implements TextWatcher {
    private long lastEditTime;
    final MessengerFragment fragment;

    MessageTextWatcher(MessengerFragment fragment) {
        this.fragment = fragment;
        this.lastEditTime = 0;
    }

    @Override
    public void afterTextChanged(Editable s) {
        long curr = System.currentTimeMillis();
        // isResumed acts as a latch: the typing broadcast fires only while it is false, and
        // setting it true suppresses the broadcast on later edits.
        if (!fragment.isResumed) {
            fragment.getActivity().sendBroadcast(new Intent(PubnubService.ACTION_SET_USER_TYPING));
            fragment.isResumed = true;
            fragment.startPolling();
        } else {
            fragment.startPolling();
        }
        lastEditTime = curr;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Insertions enable the button only for non-blank text; a deletion disables it only when
        // the text is blank and no camera photo is attached, so a photo alone keeps it enabled.
        if (count > 0) {
            if (fragment.replyField.getText().toString().trim().length() > 0) {
                fragment.sendButton.setEnabled(true);
                fragment.sendButton.setOnClickListener(fragment.attachClickListener);
            }
        } else if (fragment.replyField.getText().toString().trim().length() == 0 && fragment.appContext.getCameraUri() == null) {
            fragment.sendButton.setEnabled(false);
            fragment.sendButton.setOnClickListener(null);
        }
    }
}
