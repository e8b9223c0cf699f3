package com.lo2.helpers;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.lo2.identity.TwyxtPrefs;

/**
 * Stores the keyboard height once the visible part of the window is more than a quarter shorter
 * than the screen.
 */
class KeyboardHeightListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final Context context;
    final View layout;

    KeyboardHeightListener(Context context, View layout) {
        this.context = context;
        this.layout = layout;
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        layout.getWindowVisibleDisplayFrame(visible);
        int screenHeight = layout.getRootView().getHeight();
        int keyboardHeight = screenHeight - visible.bottom;
        if (keyboardHeight > screenHeight / 4 && keyboardHeight != TwyxtPrefs.getKeyboardHeight(context)) {
            TwyxtPrefs.setKeyboardHeight(context, keyboardHeight);
        }
    }
}
