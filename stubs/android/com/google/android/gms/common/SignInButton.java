/*
 * Stand-in for com.google.android.gms.common.SignInButton of Google Play services (8.x API): a
 * plain clickable frame with a label, used from layouts.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class SignInButton extends FrameLayout {

    public static final int SIZE_STANDARD = 0;
    public static final int SIZE_WIDE = 1;
    public static final int SIZE_ICON_ONLY = 2;

    private final TextView label;

    public SignInButton(Context context) {
        this(context, null);
    }

    public SignInButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SignInButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setClickable(true);
        setSize(SIZE_STANDARD);
    }

    public void setSize(int buttonSize) {
        // Icon-only size shows the word "Google" in this stub; the real button shows only the
        // Google icon.
        label.setText(buttonSize == SIZE_ICON_ONLY ? "Google" : "Sign in with Google");
    }
}
