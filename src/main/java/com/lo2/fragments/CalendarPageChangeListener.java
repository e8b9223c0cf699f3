/*
 * Keeps the calendar tab bar in step with the pager: when a page is selected, by swipe or by
 * setCurrentItem, its tab gets the highlight and text colors. Scroll events are ignored.
 */
package com.lo2.fragments;

import android.support.v4.view.ViewPager;

class CalendarPageChangeListener implements ViewPager.OnPageChangeListener {

    final CalendarFragment fragment;

    CalendarPageChangeListener(CalendarFragment fragment) {
        super();
        this.fragment = fragment;
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int position) {
        fragment.highlightTab(position);
        fragment.updateTabColors(position);
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }
}
