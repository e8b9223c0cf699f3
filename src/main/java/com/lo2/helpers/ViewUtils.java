package com.lo2.helpers;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Window, status-bar and view size helpers.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static int getStatusBarHeight(Context context) {
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resourceId > 0 ? context.getResources().getDimensionPixelSize(resourceId) : 0;
    }

    public static int getScreenHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Colours the status bar with the given colour resource when enabled.
     */
    public static void applyStatusBarTint(Activity activity, int colorRes, boolean enabled) {
        if (enabled && Build.VERSION.SDK_INT >= 21) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            activity.getWindow().setStatusBarColor(activity.getResources().getColor(colorRes));
        }
    }

    /**
     * Lets the layout reach under translucent status and navigation bars.
     */
    public static void enableTranslucentBars(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
    }

    /**
     * Under a translucent status bar, pads the activity's content by the status-bar height so it
     * starts below the bar.
     */
    public static void applyStatusBarPadding(Activity activity) {
        if ((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0) {
            View content = activity.findViewById(android.R.id.content);
            content.setPadding(content.getPaddingLeft(), content.getPaddingTop() + getStatusBarHeight(activity),
                    content.getPaddingRight(), content.getPaddingBottom());
        }
    }

    /**
     * Records the soft keyboard's height (TwyxtPrefs.setKeyboardHeight) whenever the window
     * shrinks for it, watching the layout with the given id.
     */
    public static void watchKeyboard(Activity activity, View root, int rootId) {
        View layout = root.findViewById(rootId);
        if (layout == null) {
            layout = root;
        }
        layout.getViewTreeObserver().addOnGlobalLayoutListener(
                new KeyboardHeightListener(activity.getApplicationContext(), layout));
    }

    /**
     * Sizes a list inside a scrolling parent to the full height of its rows.
     */
    public static void fixListViewHeight(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int widthSpec = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.AT_MOST);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(widthSpec, View.MeasureSpec.UNSPECIFIED);
            height += row.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = height + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
