package com.lo2.urgentmessage;

import android.view.KeyEvent;
import android.view.View;

/**
 * Enter in the e-mail field adds the typed address to the recipient list (on key up). The Enter
 * key is consumed so it does not also reach the field; other keys are left to it.
 */
class EmailKeyListener implements View.OnKeyListener {
    final BombActivity activity;

    EmailKeyListener(BombActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_ENTER) {
            return false;
        }
        if (event.getAction() == KeyEvent.ACTION_UP) {
            activity.addEmailFromInput();
        }
        return true;
    }
}
