package com.lo2.urgentmessage;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Watches the urgent-message field and has BombActivity update the remaining-character counter and
 * the Boom button on every change.
 */
class MessageWatcher implements TextWatcher {
    final BombActivity activity;

    MessageWatcher(BombActivity activity) {
        this.activity = activity;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        activity.updateMessageCount();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
