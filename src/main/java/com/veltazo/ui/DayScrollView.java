package com.veltazo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The scroll view that holds the calendar list's day blocks.
 */
public class DayScrollView extends ScrollView {

    public DayScrollView(Context context) {
        super(context);
    }

    public DayScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DayScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
