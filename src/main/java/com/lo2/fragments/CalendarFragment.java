/*
 * Hosts the calendar screen: a three-page pager (month, day, list) with a tab bar and a Today
 * button. Tab taps and swipes both end in highlightTab and updateTabColors; swipes reach them
 * through CalendarPageChangeListener. The day shown is tracked in the static selectedDate and in
 * the application's selected date, which onClickToday and onClickPlus write from the static field.
 * Adding an event starts AddEventActivity with request code 2, and an OK result moves the pager to
 * the day page.
 */
package com.lo2.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo2.base.LifeOfTwo;
import com.lo2.calendar.AddEventActivity;
import com.lo2.helpers.DateHelper;
import com.lo2.helpers.FeedItemType;
import com.lo2.messenger.R;
import com.lo2.network.CalendarFetchTask;
import com.lo2.network.FetchType;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;

public class CalendarFragment extends Fragment {

    /**
     * Package access so the tab click listeners can move the pager directly.
     */
    ViewPager viewPager;
    /**
     * Order matches the pager pages, so index i here is page i in highlightTab.
     */
    Integer[] tabIds = {R.id.monthTab, R.id.dayTab, R.id.listTab};
    /**
     * Assigned by the CalendarPagerAdapter constructor, not here, so it is null until onCreateView
     * has built the adapter.
     */
    CalendarDayFragment dayFragment;
    CalendarMonthFragment monthFragment;
    private CalendarPagerAdapter pagerAdapter;
    private View rootView;
    private ImageView todayIcon;
    private TextView todayLabel;
    private CalendarFetchTask dayTask;

    /**
     * Static, so every CalendarFragment instance shares it; onCreateView resets it to now.
     */
    private static Date selectedDate;

    private static final String TAG = CalendarFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_calendar, container, false);

        pagerAdapter = new CalendarPagerAdapter(this, getFragmentManager());

        todayIcon = (ImageView) rootView.findViewById(R.id.todayButton);
        todayLabel = (TextView) rootView.findViewById(R.id.today_button_label);

        viewPager = (ViewPager) rootView.findViewById(R.id.calendar_container);
        viewPager.setAdapter(pagerAdapter);

        // Keeps the tab bar in step with swipes as well as with tab taps.
        viewPager.setOnPageChangeListener(new CalendarPageChangeListener(this));

        selectedDate = Calendar.getInstance().getTime();

        // Add click listeners for each of the tab bar shortcuts.
        setupTabs();

        return rootView;
    }

    /**
     * Starts with the month tab highlighted, the same look that highlightTab(0) gives.
     */
    private void setupTabs() {
        rootView.findViewById(R.id.monthTab).setBackgroundDrawable(null);
        rootView.findViewById(R.id.dayTab).setBackgroundColor(getResources().getColor(R.color.calendarUnselectedTab));
        rootView.findViewById(R.id.listTab).setBackgroundColor(getResources().getColor(R.color.calendarUnselectedTab));

        rootView.findViewById(R.id.monthTab).setOnClickListener(new MonthTabClickListener(this));
        rootView.findViewById(R.id.dayTab).setOnClickListener(new DayTabClickListener(this));
        rootView.findViewById(R.id.listTab).setOnClickListener(new ListTabClickListener(this));
    }

    /**
     * Indexes 0, 1 and 2 are month, day and list. Only the day page reads the application's
     * selected date to decide how the Today button looks; the other pages always show it
     * unselected.
     */
    void updateTabColors(int tabIndex) {
        int selected = getResources().getColor(R.color.calendar_bar_selected_text);
        int unselected = getResources().getColor(R.color.calendar_bar_unselected_text);
        TextView tab = (TextView) rootView.findViewById(R.id.monthTab);
        int color = tabIndex == 0 ? selected : unselected;

        tab.setTextColor(color);
        tab = (TextView) rootView.findViewById(R.id.dayTab);
        color = 1 == tabIndex ? selected : unselected;

        tab.setTextColor(color);
        tab = (TextView) rootView.findViewById(R.id.listTab);
        color = 2 == tabIndex ? selected : unselected;
        tab.setTextColor(color);

        if (tabIndex == 1) {
            // Get the selected date from LifeOfTwo.
            final LifeOfTwo app = (LifeOfTwo) getActivity().getApplicationContext();
            Date openedDate = app.getSelectedDate();
            updateTodayButton(openedDate);
        } else {
            todayIcon.setImageResource(R.drawable.today_button_unselected);
            todayLabel.setTextColor(getResources().getColor(R.color.calendar_bar_unselected_text));
        }
    }

    /**
     * Update the today button.
     *
     * @param selectedDate the date that's currently selected.
     */
    private void updateTodayButton(Date selectedDate) {
        // Logic for showing/hiding the "Today" icon.
        Date today = Calendar.getInstance().getTime();

        // Check to see if we're on the same day for today or in another state.
        if (DateHelper.isSameDay(today, selectedDate == null ? today : selectedDate)) {
            // Also reached when the date is null, since null is compared as today.
            todayIcon.setImageResource(R.drawable.today_button_selected);
            todayLabel.setTextColor(getResources().getColor(R.color.calendar_bar_selected_text));
        } else {
            todayIcon.setImageResource(R.drawable.today_button_unselected);
            todayLabel.setTextColor(getResources().getColor(R.color.calendar_bar_unselected_text));
        }
    }

    /**
     * setCurrentItem fires onPageSelected when the page changes, which updates the tab look. The
     * day page is refreshed even if it was already showing.
     */
    public void selectTab(int tabIndex) {
        viewPager.setCurrentItem(tabIndex);

        // Refresh contents of the tab when switching.
        if (tabIndex == 1) {
            // getItem returns the instance stored by the adapter, not a new fragment.
            CalendarDayFragment f = (CalendarDayFragment) pagerAdapter.getItem(1);
            f.updateDay(null);
        }
    }

    /**
     * The selected tab's background is cleared and the others get the unselected color.
     */
    final void highlightTab(int position) {
        for (int i = 0; i < tabIds.length; i++) {
            if (position == i) {
                rootView.findViewById(tabIds[i]).setBackgroundDrawable(null);
            } else {
                rootView.findViewById(tabIds[i]).setBackgroundColor(getResources().getColor(R.color.calendarUnselectedTab));
            }
        }
    }

    /**
     * Request code 2 is the case onActivityResult handles. The extra carries the day page's
     * current date, while the application is given the static selectedDate.
     */
    public void onClickPlus(View view) {
        Intent intent;

        intent = new Intent(getActivity(), AddEventActivity.class);
        intent.putExtra("date", CalendarDayFragment.getCurrentDate());

        // Store the selected date on the application.
        ((LifeOfTwo) getActivity().getApplication()).setSelectedDate(selectedDate);

        Log.d(TAG, "send result for onActivityResult");
        startActivityForResult(intent, 2);
        // Zero for both resources means no transition animation.
        getActivity().overridePendingTransition(0, 0);
    }

    public void onClickPhotosThisDay(View view) {
        CalendarDayFragment f = (CalendarDayFragment) pagerAdapter.getItem(1);
        f.onClickPhotosThisDay(view);
    }

    public void onClickMessagesThisDay(View view) {
        CalendarDayFragment f = (CalendarDayFragment) pagerAdapter.getItem(1);
        f.onClickMessagesThisDay(view);
    }

    public void onClickToday(View view) {
        Date today = Calendar.getInstance().getTime();

        // Steps selectedDate one day at a time toward today: for a date three days back, nextDay
        // runs three times before isSameDay holds. It relies on onCreateView having set
        // selectedDate.
        while (!DateHelper.isSameDay(today, selectedDate)) {
            if (today.after(selectedDate))
                selectedDate = DateHelper.nextDay(selectedDate);
            else
                selectedDate = DateHelper.previousDay(selectedDate);
        }

        ((LifeOfTwo) getActivity().getApplication()).setSelectedDate(selectedDate);

        // Go to the day view.
        selectTab(1);

        // Force a reload of the day.
        loadDayEvents();

        // Set to the selected look directly, because the date now equals today.
        todayIcon.setImageResource(R.drawable.today_button_selected);
        todayLabel.setTextColor(getResources().getColor(R.color.calendar_bar_selected_text));
    }

    /**
     * Asks any earlier fetch to cancel before starting a new one, so dayTask always holds the
     * newest fetch.
     */
    private void loadDayEvents() {
        if (dayTask != null) {
            dayTask.cancel(true);
        }

        final LifeOfTwo app = (LifeOfTwo) getActivity().getApplication();
        dayTask = new CalendarFetchTask(app, FetchType.DAY);
        dayTask.execute();
    }

    /**
     * On show, the day and list pages are refreshed through their static methods.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // When showing the calendar again, reload the day and list events.
            CalendarDayFragment.reloadEvents();
            CalendarListFragment.populateEvents();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The analytics session starts here and ends in onStop, matching the fragment's started
        // period.
        com.flurry.android.FlurryAgent.onStartSession(getActivity(), getString(R.string.flurryAPIKey));
    }

    @Override
    public void onStop() {
        super.onStop();
        com.flurry.android.FlurryAgent.onEndSession(getActivity());
    }

    public void handleIntent(final Intent intent) {
        final String serializedType = intent.getStringExtra("payloadType");
        // valueOf throws IllegalArgumentException for a payloadType that names no FeedItemType; a
        // missing extra gives null and nothing happens.
        final FeedItemType type = serializedType == null ? null : FeedItemType.valueOf(serializedType);
        final String body = intent.getStringExtra("jsonBody");

        if (type != null) {
            // Only CALENDAR payloads act, by fetching the day's events again.
            switch (type) {
                case CALENDAR:
                    loadDayEvents();
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG, "onActivityResult called");
        Log.d(TAG, "requestCode: " + requestCode);
        Log.d(TAG, "resultCode: " + resultCode);

        switch (requestCode) {
            // Matches the request code used in onClickPlus.
            case 2: // Switch to day view
                if (resultCode == Activity.RESULT_OK) {
                    // The day fragment gets the result first. The returned date then becomes the
                    // application's selected date before the pager moves to the day page.
                    dayFragment.onActivityResult(requestCode, resultCode, data);
                    // Cast to Date below, so the event screen must return a Date under the "date"
                    // key.
                    Serializable serial = data.getSerializableExtra("date");
                    ((LifeOfTwo) getActivity().getApplicationContext()).setSelectedDate((Date) serial);
                    selectTab(1);
                }
                break;
            default:
                break;
        }
    }

    public void refreshSyncState(Context context, final boolean replaceEvents) {
        monthFragment.loadMore(context, replaceEvents);
    }

    /**
     * Only refreshes the Today button for the given date; the static selectedDate and the
     * application's date stay as they were.
     */
    public void setSelectedDate(Date date) {
        updateTodayButton(date);
    }
}
