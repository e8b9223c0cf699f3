/*
 * Shows the calendar's month page when its tab is tapped: tab text colors are set first, then the
 * pager moves to index 0.
 */
package com.lo2.fragments;

import android.view.View;

class MonthTabClickListener implements View.OnClickListener {

    final CalendarFragment fragment;

    MonthTabClickListener(CalendarFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.updateTabColors(0);
        fragment.viewPager.setCurrentItem(0);
    }
}
