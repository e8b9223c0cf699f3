/*
 * Shows the calendar's list page when its tab is tapped: tab text colors are set first, then the
 * pager moves to index 2.
 */
package com.lo2.fragments;

import android.view.View;

class ListTabClickListener implements View.OnClickListener {

    final CalendarFragment fragment;

    ListTabClickListener(CalendarFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.updateTabColors(2);
        fragment.viewPager.setCurrentItem(2);
    }
}
