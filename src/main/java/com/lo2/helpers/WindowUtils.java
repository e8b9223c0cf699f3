package com.lo2.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.lo2.base.BaseActivity;
import com.lo2.login.LoginActivity;

/**
 * Keyboard, window position and sign-out helpers.
 */
public final class WindowUtils {

    /**
     * The broadcast every open screen finishes on; the same action BaseActivity listens for.
     */
    public static final String TERMINATE_ACTION = BaseActivity.terminateAction;

    private WindowUtils() {
    }

    public static void toggleKeyboard(Context context, boolean show, View view) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view == null || imm == null) {
            return;
        }
        if (show) {
            view.requestFocus();
            imm.showSoftInput(view, 0);
        } else {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static int dpToPx(Context context, float dp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * Name fields: only letters, spaces, hyphens and apostrophes can be typed.
     */
    public static void restrictToLetters(EditText field) {
        field.setFilters(new InputFilter[] { new LetterInputFilter() });
    }

    /**
     * Signs out like the menu's sign-out: the login flag is cleared, the login screen opens and
     * every open screen finishes.
     */
    public static void logoutAndGoToLogin(Activity activity) {
        activity.getSharedPreferences("Twyxt", Context.MODE_PRIVATE).edit().putBoolean("loggedin", false).commit();
        activity.startActivity(new Intent(activity, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
        activity.sendBroadcast(new Intent(TERMINATE_ACTION));
    }

    /**
     * The view's position inside the window's content area.
     */
    public static Point getLocationInContent(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return new Point(location[0], location[1] - getContentTop(view));
    }

    /**
     * Top of the window's content area (below status and action bar) in window coordinates.
     */
    public static int getContentTop(View view) {
        View content = view.getRootView().findViewById(android.R.id.content);
        if (content == null) {
            return 0;
        }
        int[] location = new int[2];
        content.getLocationInWindow(location);
        return location[1];
    }
}
