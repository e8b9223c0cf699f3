/*
 * Shows the calendar's day page when its tab is tapped: tab text colors are set first, then the
 * pager moves to index 1.
 */
package com.lo2.fragments;

import android.view.View;

class DayTabClickListener implements View.OnClickListener {

    final CalendarFragment fragment;

    DayTabClickListener(CalendarFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.updateTabColors(1);
        fragment.viewPager.setCurrentItem(1);
    }
}
