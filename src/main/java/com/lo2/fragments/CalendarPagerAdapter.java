/*
 * Supplies the calendar's three pages to the pager, in the order month, day, list. The constructor
 * builds each page fragment once and writes the day and month ones back into the owning
 * CalendarFragment. getItem then hands out those same instances instead of creating new ones.
 */
package com.lo2.fragments;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class CalendarPagerAdapter extends FragmentPagerAdapter {

    final CalendarFragment calendarFragment;

    @Override
    public Fragment getItem(int index) {
        // An index outside 0..2 throws ArrayIndexOutOfBoundsException.
        return fragments[index];
    }

    private Fragment fragments[] = new Fragment[3];

    private FragmentManager fragmentManager;

    private CalendarListFragment listFragment;

    public CalendarPagerAdapter(CalendarFragment fragment, FragmentManager fragmentManager) {
        super(fragmentManager);

        this.calendarFragment = fragment;
        this.fragmentManager = fragmentManager;

        fragment.dayFragment = new CalendarDayFragment();
        fragment.monthFragment = new CalendarMonthFragment();

        listFragment = new CalendarListFragment();

        fragments[0] = fragment.monthFragment;
        fragments[1] = fragment.dayFragment;
        fragments[2] = listFragment;
    }

    @Override
    public int getCount() {
        return 3;
    }
}
