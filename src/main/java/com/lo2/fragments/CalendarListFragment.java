/*
 * Shows calendar events as a vertical stack of per-day views, rebuilt from the ChatDatabase each
 * time the fragment resumes. The container, activity, database, pull-to-refresh view and callback
 * are kept in static fields, so the static populateEvents and the package listeners can reach them
 * without a fragment reference. populateEvents does nothing until onCreate and onCreateView have
 * run, and again after onDestroy clears those fields. Pull-down and the load-more button both call
 * forwardLoad, which hands the request to the host activity's CalendarCallback. The plus button
 * opens AddEventActivity, and a successful result brings HomeActivity forward.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.common.collect.Lists;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.lo2.base.LifeOfTwo;
import com.lo2.calendar.AddEventActivity;
import com.lo2.calendar.EventListAdapter;
import com.lo2.database.ChatDatabase;
import com.lo2.helpers.DateHelper;
import com.lo2.message.MessageCalendar;
import com.lo2.messenger.HomeActivity;
import com.lo2.messenger.R;
import com.veltazo.ui.DayScrollView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class CalendarListFragment extends Fragment{
	/**
	 * Day view for today's date, or null when no day with events is today; read by onClickToday
	 * and ScrollToTodayTask.
	 */
	static View todayView;
	private View rootView;
	/**
	 * Host activity shared with the static methods and listeners; null before onCreate and after
	 * onDestroy.
	 */
	static Activity activity;
	
	private static LinearLayout eventListContainer;
	private static ChatDatabase eventRepository;
	private static PullToRefreshScrollView pullToRefresh;
	
	/**
	 * Ends up as the earliest day after today, because dates are visited newest first and each
	 * later match overwrites it.
	 */
	private static View firstDayView;
	private static View landingView;
	/**
	 * Host activity cast in onAttach; forwardLoad relies on it being set.
	 */
	private static CalendarCallback callback;
	
	private ImageView todayButton;
	private boolean loadPending;
	ProgressBar loadingBar;
	DayScrollView scrollView;
	
	private static final String TAG = CalendarListFragment.class.getSimpleName();

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		activity = getActivity();
		// The repository is static, so each onCreate replaces the one used by populateEvents.
		eventRepository = ChatDatabase.newInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.calendar_list, container, false);
		landingView = rootView.findViewById(R.id.calendar_landing);

		// disable the drawing cache of the activity's root view
		final View activityRoot = getActivity().findViewById(android.R.id.content).getRootView();
		activityRoot.setDrawingCacheEnabled(false);
		
		eventListContainer = (LinearLayout) rootView.findViewById(R.id.event_list_container);

		//Set up pull to refresh and callback
		pullToRefresh = (PullToRefreshScrollView) rootView.findViewById(R.id.scrollView);
		// Only pull-down is enabled, because pulling loads older events and older days sit at the
		// top of the stack.
		pullToRefresh.setMode(Mode.PULL_DOWN_TO_REFRESH);
		pullToRefresh.setPullLabel("Pull to load older events...");
		pullToRefresh.setReleaseLabel("Release to load older events...");
		
		// The listener calls forwardLoad with false, meaning older events.
		pullToRefresh.setOnRefreshListener(new RefreshListener2(this));
		
		return rootView;
	}
	
	//restore default loading view.
	public void hideLoadingBar(){
		// Posted to the UI thread so it may be called from a background thread, but getActivity
		// must still be non-null at call time.
		getActivity().runOnUiThread(new HideLoadingTask(this));
	}
	
	public void setLoadPending(){
		this.loadPending = true;
	}

	public void onClickPlus(View v){
		Intent intent = new Intent(getActivity(), AddEventActivity.class);
		// Request code 2 is the case handled in onActivityResult.
		startActivityForResult(intent, 2);
	}

	@Override
	public void onResume(){
		super.onResume();
		//remove tab animation
		getActivity().overridePendingTransition(0, 0);
		// Rebuilt on every resume so events added while the fragment was hidden appear.
		populateEvents();
		((LifeOfTwo) getActivity().getApplication()).setCurrentActivity(getActivity());
	}

	/**
	 * With a today view, the scroll is posted to run after the current message; otherwise it falls
	 * back to the earliest future day, if any.
	 */
	public void onClickToday(View v){
		if(todayView != null)
			new Handler().post(new ScrollToTodayTask(this));
		else{
			if(scrollView != null && firstDayView != null){
				scrollView.scrollTo(0, firstDayView.getTop());
			}
		}
		if(todayButton != null)
			todayButton.setImageResource(R.drawable.today_button_selected);
	}

	/**
	 * Clears the container and adds one view per date that has messages. new Handler() binds to
	 * the calling thread's looper, so this must be called from a looper thread, normally the UI
	 * thread, for the deferred list resize.
	 */
	public static void populateEvents(){
		//ensure that the fragment has initialized before populating
		if(eventListContainer == null || landingView == null || activity == null)
			return;
		// Ends any running pull-to-refresh animation, since the rebuild below replaces the loaded
		// content.
		if(pullToRefresh != null)
			pullToRefresh.onRefreshComplete();
		eventListContainer.removeAllViews();
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		
		// Both bounds are passed as null; the Long casts select that overload of
		// getCalendarEvents.
		MessageCalendar calendar = eventRepository.getCalendarEvents((Long)null, (Long)null);
		Log.d(TAG, "size: " + calendar.getDayCount());
		// The landing view appears only when the calendar has zero days.
		int visibility = (calendar.getDayCount() == 0) ? View.VISIBLE : View.GONE;
		landingView.setVisibility(visibility);
		
		ArrayList<ListView> listViews = new ArrayList<ListView>();
		
		// de-initialize references to today view
		todayView = null;
		// Both references are reset so views from the previous build are not kept.
		firstDayView = null;
		
		int index = 0;
		ArrayList<Date> dates = Lists.newArrayList(calendar.getDates());
		// Newest first. For Mar 3, Mar 1 and Mar 5, the loop sees Mar 5, Mar 3, Mar 1, and each
		// insert at position 0 leaves them as Mar 1, Mar 3, Mar 5 from top to bottom.
		Collections.sort(dates, Collections.reverseOrder());
		for(Date date : dates){
			ArrayList currentList = new ArrayList(calendar.getMessagesForDate(date,true));
			// Days without messages get no view and do not advance index.
			if(currentList.size() == 0){
				continue;
			}

			// The parent supplies layout params only; attachToRoot is false because the view is
			// added at position 0 below.
			View dateView = inflater.inflate(R.layout.calendar_event_list, (ViewGroup) eventListContainer.getParent(), false);
			ListView eventList = (ListView) dateView.findViewById(R.id.event_list_for_day);
			((TextView) dateView.findViewById(R.id.event_date)).setText(DateFormat.format("MMMM d, yyyy",date).toString());
			((TextView) dateView.findViewById(R.id.event_day)).setText(DateFormat.format("EEEE",date).toString());
			if(DateHelper.isAfterToday(date)){
				firstDayView = dateView;
			} else if(DateHelper.isToday(date)){
				todayView = dateView;
				dateView.findViewById(R.id.today).setVisibility(View.VISIBLE);
			}
			eventList.setAdapter(new EventListAdapter(activity, currentList, eventList));

			// make headers clickable
			dateView.findViewById(R.id.dayHeader).setOnClickListener(new DayHeaderClickListener(date));

			// Inserting at the front puts the oldest day at the top.
			eventListContainer.addView(dateView,0);
			
			// Index 0 is the newest day, which ends up at the bottom. Only it gets the load-more
			// button, whose listener reveals its progress bar.
			if(index == 0){
				TextView moreButton = (TextView) dateView.findViewById(R.id.load_more_btn);
				moreButton.setVisibility(View.VISIBLE);
				ProgressBar loadingBar = (ProgressBar) dateView.findViewById(R.id.loading);
				moreButton.setOnClickListener(new LoadMoreClickListener(moreButton, loadingBar));
			}
			// Kept in the same top-to-bottom order as the container.
			listViews.add(0,eventList);
			index++;
		}
		
		//resize listviews
		new Handler().postDelayed(new RefreshListViewsTask(listViews), 50);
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
				// The result intent must carry a Serializable Date under "date".
				Date date = (Date)data.getSerializableExtra("date");

				LifeOfTwo app = (LifeOfTwo) getActivity().getApplication();
				app.setSelectedDate(date);
				// bring the home activity back to the front
				Intent intent = new Intent(getActivity(), HomeActivity.class);
				// REORDER_TO_FRONT brings an existing HomeActivity forward instead of stacking a
				// new one.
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
        // The analytics session spans onStart to onStop.
        com.flurry.android.FlurryAgent.onStartSession(getActivity(), getString(R.string.flurryAPIKey));
    }

    @Override
    public void onStop() {
        super.onStop();
        com.flurry.android.FlurryAgent.onEndSession(getActivity());
    }
    
    //forwards load requests to the attached callback
    static void forwardLoad(Context context, boolean forwardOrPrev){
    	// callback is only set between onAttach and onDestroy.
    	callback.loadMore(context, forwardOrPrev);
    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Clearing the statics releases the destroyed activity and views and makes populateEvents
    	// return early.
    	todayView = null;
    	firstDayView = null;
    	landingView = null;
    	eventListContainer = null;
    	pullToRefresh = null;
    	eventRepository = null;
    	activity = null;
    	callback = null;
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	// The host activity must implement CalendarCallback; otherwise attaching fails with a
    	// descriptive ClassCastException.
    	try { callback = (CalendarCallback) activity; }
    	catch (ClassCastException e) {
    		throw new ClassCastException(activity.toString() + " must implement CalendarCallback");
    	}
    }
}
