/*
 * Forwards every global layout pass of the watched view tree to KeyboardResizer.onLayoutChanged,
 * which resizes the content when the visible height changes.
 */
package com.lo2.helpers;

import android.view.ViewTreeObserver;

class LayoutChangeListener implements ViewTreeObserver.OnGlobalLayoutListener {
    final KeyboardResizer resizer;

    LayoutChangeListener(KeyboardResizer r) {
        resizer = r;
    }

    @Override
    public void onGlobalLayout() {
        resizer.onLayoutChanged();
    }
}
