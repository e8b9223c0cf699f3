/*
 * Shows one month as a grid through a CalendarAdapter. The static Calendar currentMonth is moved
 * by the previous and next buttons, the today button and loadMore. After each move, refreshMonth
 * redraws the title and days, and a month CalendarFetchTask is restarted after the previous one is
 * cancelled. onCreateView must run before refreshMonth, because it sets monthView and
 * monthAdapter. The static currentMonth and monthAdapter are also read by currentMonthDate and
 * RandomDaysTask.
 */
package com.lo2.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lo2.base.LifeOfTwo;
import com.lo2.calendar.AddEventActivity;
import com.lo2.calendar.CalendarAdapter;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;
import com.lo2.network.CalendarFetchTask;
import com.lo2.network.FetchType;
import com.lo2.helpers.DateHelper;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarMonthFragment extends Fragment{
	private View monthView;
	/**
	 * Mutated in place by DateHelper, reset to now in each onCreateView, and created lazily by
	 * currentMonthDate.
	 */
	private static Calendar currentMonth;
	/**
	 * Runs populateTask; the pending task is removed in onDestroyView.
	 */
	private static Handler handler;
	/**
	 * Day indices as strings, filled by RandomDaysTask and passed to the adapter.
	 */
	ArrayList<String> randomDays;

	/**
	 * At most one fetch is meant to run; each restart cancels the previous task first.
	 */
	private CalendarFetchTask loadTask;
	private ImageView todayButton;

	/**
	 * Static so RandomDaysTask can reach it; onDestroy clears it only while this fragment's grid
	 * still uses it, so a newer instance's adapter survives.
	 */
	public static CalendarAdapter monthAdapter;
	
	/**
	 * Key of a boolean intent extra that makes onResume jump to the current month.
	 */
	public static String todayExtraKey;
	private static final String TAG = CalendarMonthFragment.class.getSimpleName();
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		monthView = inflater.inflate(R.layout.calendar_month, container, false);
		
		// disable the drawing cache of the activity's root view
		final View rootView = getActivity().findViewById(android.R.id.content).getRootView();
		rootView.setDrawingCacheEnabled(false);
		
		// Every new view starts at the current date and time.
		currentMonth = Calendar.getInstance();

		//initialize randomDays
		randomDays = new ArrayList<String>();

		//initialize instances of handler and adapter
		monthAdapter = new CalendarAdapter(getActivity(), currentMonth);
		((GridView) monthView.findViewById(R.id.gridview)).setAdapter(monthAdapter);
		handler = new Handler();
		// populateTask is a field initialized at construction, so it is non-null by the time it is
		// posted here.
		handler.post(populateTask);

		// sets the title of the calendar list
		((TextView) monthView.findViewById(R.id.title)).setText(DateFormat.format("MMMM yyyy", currentMonth));

		// set prev and next month listeners
		((ImageView) monthView.findViewById(R.id.previousMonth)).setOnClickListener(new PreviousMonthClickListener(this));
		((ImageView) monthView.findViewById(R.id.nextMonth)).setOnClickListener(new NextMonthClickListener(this));

		refreshMonth();

		// sets the days of the week
		final String []days = new DateFormatSymbols().getShortWeekdays();
		// getShortWeekdays is indexed by Calendar.SUNDAY (1) through SATURDAY (7); index 0 is
		// unused.
		if (days != null && days.length >= 7) {
			((TextView) monthView.findViewById(R.id.calendar_month_sun)).setText(days[1].toUpperCase());
			((TextView) monthView.findViewById(R.id.calendar_month_mon)).setText(days[2].toUpperCase());
			((TextView) monthView.findViewById(R.id.calendar_month_tue)).setText(days[3].toUpperCase());
			((TextView) monthView.findViewById(R.id.calendar_month_wed)).setText(days[4].toUpperCase());
			((TextView) monthView.findViewById(R.id.calendar_month_thu)).setText(days[5].toUpperCase());
			((TextView) monthView.findViewById(R.id.calendar_month_fri)).setText(days[6].toUpperCase());
			((TextView) monthView.findViewById(R.id.calendar_month_sat)).setText(days[7].toUpperCase());
		}


		return monthView;
	}

	// populateTask for random days
	public Runnable populateTask = new RandomDaysTask(this);

	/**
	 * Called by NextMonthClickListener; moves forward, redraws, then refetches.
	 */
	final void nextMonth() {
		DateHelper.incrementMonth(currentMonth);
		Log.d(TAG, "next: " + currentMonth.getTime().toString());
		refreshMonth();
		restartLoad();
	}

	final void previousMonth() {
		DateHelper.decrementMonth(currentMonth);
		refreshMonth();
		restartLoad();
	}
	
	/**
	 * cancel(true) allows the running task to be interrupted before a new one is created from the
	 * activity's application.
	 */
	private void restartLoad(){
		if(loadTask != null){
			loadTask.cancel(true);
		}
		loadTask = new CalendarFetchTask((LifeOfTwo) getActivity().getApplication(), FetchType.MONTH);
		loadTask.execute();
	}

	public void onClickPlus(View v){
		Intent intent = new Intent(getActivity(), AddEventActivity.class);
		startActivityForResult(intent, 2);
	}

	public void onClickToday(View v){
		Calendar now = Calendar.getInstance();
		// Moves to the first of the current month; the time-of-day fields are left unchanged.
		currentMonth.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 1);
		refreshMonth();
		restartLoad();
		if(todayButton != null)
			((ImageView) todayButton).setImageResource(R.drawable.today_button_selected);
	}

	@Override
	public void onResume(){
		super.onResume();
		getActivity().overridePendingTransition(0, 0);
		LifeOfTwo app = (LifeOfTwo) getActivity().getApplication();
		// A fetch is restarted on every resume.
		restartLoad();
		// When the extra is set, onClickToday restarts the load again, so the fetch started just
		// above is cancelled.
		if(getActivity().getIntent().getBooleanExtra(todayExtraKey, false)){
			onClickToday(todayButton);
		}
		app.setCurrentActivity(getActivity());
	}
	
	@Override
	public void onDestroyView(){
		if(handler != null)
			handler.removeCallbacks(populateTask);
		super.onDestroyView();
	}

	@Override
	public void onDestroy(){
		if(monthView != null && monthAdapter == ((GridView) monthView.findViewById(R.id.gridview)).getAdapter())
			monthAdapter = null;
		super.onDestroy();
	}

	/**
	 * Needs monthView and monthAdapter, so it is only valid after onCreateView.
	 */
	public void refreshMonth(){
		TextView title = ((TextView) monthView.findViewById(R.id.title));
		monthAdapter.fillDays();
		monthAdapter.notifyDataSetChanged();

		// sets the date title
		title.setText(DateFormat.format("MMMM yyyy", currentMonth));
	}

	/**
	 * Static access to the shown month, normalized by DateHelper to its start; it recreates
	 * currentMonth at now if it is null.
	 */
	public static Date currentMonthDate(){
		if(currentMonth == null){
			Log.d(TAG, "month is null. reinitializing..");
			currentMonth = Calendar.getInstance();
		}
		return DateHelper.startOfMonth(currentMonth.getTime());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);

		Log.d(TAG, "onActivityResult called");
		Log.d(TAG, "requestCode: " + requestCode);
		Log.d(TAG, "resultCode: " + resultCode);

		switch(requestCode) {
		case 2: {
			if(resultCode == Activity.RESULT_OK) {
				Date date = (Date)data.getSerializableExtra("date");
				
				LifeOfTwo app = (LifeOfTwo) getActivity().getApplication();
				app.setSelectedDate(date);
				// bring the home activity back to the front
				Intent intent = new Intent(getActivity(), HomeActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				getActivity().overridePendingTransition(0,0);
			}
			break;
		}
		}
	}
	
	@Override
    public void onStart() {
        super.onStart();
        com.flurry.android.FlurryAgent.onStartSession(getActivity(), getString(R.string.flurryAPIKey));
    }

    @Override
    public void onStop() {
        super.onStop();
        com.flurry.android.FlurryAgent.onEndSession(getActivity());
    }

	/**
	 * If the current month is already in the app, it skips past every consecutive contained month.
	 * Forward from March with March and April contained, it lands on May; if March is absent, it
	 * does not move.
	 */
	public void loadMore(Context context, boolean forwardOrPrev){
		//move on until a month that the app does not contain yet
		if(forwardOrPrev){
			while(((LifeOfTwo)context.getApplicationContext()).containsDate(currentMonth.getTime())){
				DateHelper.incrementMonth(currentMonth);
			}
		} else {
			while(((LifeOfTwo)context.getApplicationContext()).containsDate(currentMonth.getTime())){
				DateHelper.decrementMonth(currentMonth);
			}
		}
		Log.d(TAG, "next: " + currentMonth.getTime().toString());
		refreshMonth();
		startLoadTask(context);
	}
	
	/**
	 * Same as restartLoad, but it takes the application from the given context instead of
	 * getActivity().
	 */
	private void startLoadTask(Context context){
		if(loadTask != null){
			loadTask.cancel(true);
		}
		loadTask = new CalendarFetchTask((LifeOfTwo) context.getApplicationContext(), FetchType.MONTH);
		loadTask.execute();
	}
}
