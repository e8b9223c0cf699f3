package com.lo2.helpers;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Shrinks the activity's first content child when the keyboard covers more than a quarter of the
 * screen.
 */
public class KeyboardResizer {
    private View contentView;
    private FrameLayout.LayoutParams contentParams;
    private int visibleHeight;

    public static void attachTo(Activity activity) {
        // No reference is kept. The instance stays reachable only through its layout listener.
        new KeyboardResizer(activity);
    }

    private KeyboardResizer(Activity activity) {
        FrameLayout content = (FrameLayout) activity
                .findViewById(android.R.id.content);
        contentView = content.getChildAt(0);
        // The listener is registered before contentParams is set. Callbacks only arrive on a later
        // layout pass.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(
                new LayoutChangeListener(this));
        contentParams = (FrameLayout.LayoutParams) contentView
                .getLayoutParams();
    }

    final void onLayoutChanged() {
        int visibleHeight = this.getVisibleHeight();

        // visibleHeight starts at 0, so the first layout always applies a height. Later calls act
        // only when the visible height changes.
        if (visibleHeight != this.visibleHeight) {
            int screenHeight = contentView.getRootView().getHeight();
            int heightDifference = screenHeight - visibleHeight;

            if(heightDifference > (screenHeight / 4)) {
                // a difference of more than a quarter of the screen is
                // treated as an open keyboard

                // resize the layout
                contentParams.height = (int) (screenHeight - heightDifference * .92);
            } else {
                // reset the layout
                contentParams.height = screenHeight;
            }

            contentView.requestLayout();
            this.visibleHeight = visibleHeight;
        }
    }

    private int getVisibleHeight() {
        // Calculate the size of the application space by discounting the
        // notification bar
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);

        // The display frame excludes the status bar and the keyboard.
        return r.bottom - r.top;
    }
}
