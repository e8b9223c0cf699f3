/*
 * Shows the events for one day. State is kept in static fields so that the static reloadEvents can
 * redraw the live fragment: instance, eventStore, calendarManager, dayView, eventAdapter and
 * currentDate. onCreate loads eventStore from the chat database, so it must run before updateDay.
 * onCreateView resets currentDate to now. reloadDay stores currentDate in the application, tells
 * the host activity about it, redraws the view and starts a day fetch. The host activity must
 * implement OnDateSelectedListener, which onAttach checks.
 */
package com.lo2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lo2.base.LifeOfTwo;
import com.lo2.calendar.CalendarEvent;
import com.lo2.calendar.EventListAdapter;
import com.lo2.messenger.MessagesOfTheDayActivity;
import com.lo2.messenger.R;
import com.lo2.photos.PhotoGalleryActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class CalendarDayFragment extends Fragment {

    private static final String TAG = CalendarDayFragment.class.getSimpleName();

    /**
     * Static, so getCurrentDate and reloadEvents can read it without an instance. onCreateView
     * resets it to the current time, and updateDay can replace it with the date selected in month
     * view.
     */
    static Date currentDate;
    private ImageView previousDayButton;
    private ImageView nextDayButton;
    /**
     * The whole calendar store, loaded with null filters in onCreate and again in reloadEvents.
     * updateDay asks it for one date at a time.
     */
    private static com.lo2.message.MessageCalendar eventStore;
    private com.lo2.network.CalendarFetchTask loadTask;
    private static com.lo2.calendar.EventListAdapter eventAdapter;
    private ListView eventList;
    private static View dayView;
    private static com.lo2.database.ChatDatabase calendarManager;
    /**
     * The most recently created fragment. reloadEvents works only while it is set.
     */
    private static CalendarDayFragment instance;
    /**
     * Set in onAttach. notifyDayChanged calls it without a check, so reloadDay must run only after
     * attach.
     */
    private OnDateSelectedListener callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        instance = this;
        calendarManager = com.lo2.database.ChatDatabase.newInstance(getActivity());
        eventStore = calendarManager.getCalendarEvents(null, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        dayView = inflater.inflate(R.layout.calendar_day, container, false);
        eventList = (ListView) dayView.findViewById(R.id.event_list_for_day);

        getActivity().findViewById(android.R.id.content).getRootView().setDrawingCacheEnabled(false);

        currentDate = Calendar.getInstance().getTime();

    	previousDayButton = (ImageView) dayView.findViewById(R.id.previousDay);
    	nextDayButton = (ImageView) dayView.findViewById(R.id.nextDay);
        previousDayButton.setOnClickListener(new ActionClickListener(this));
        nextDayButton.setOnClickListener(new ToggleViewClickListener(this));
        return dayView;
    }

    /**
     * Order matters here: the application's selected date is updated first, then the listener is
     * told, then the view is redrawn from the local store, and last a network fetch starts.
     */
    final void reloadDay() {
        ((LifeOfTwo) getActivity().getApplicationContext()).setSelectedDate(currentDate);
        notifyDayChanged(currentDate);
        updateDay(currentDate);
        loadEvents();
    }

    private void loadEvents() {
        // Cancels any earlier fetch with interruption allowed, so at most one fetch started here
        // is still active.
        if (loadTask != null) {
            loadTask.cancel(true);
        }

        loadTask = new com.lo2.network.CalendarFetchTask((LifeOfTwo)getActivity().getApplication(), com.lo2.network.FetchType.DAY);
        loadTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Passing 0, 0 turns off the enter and exit transition animations.
        getActivity().overridePendingTransition(0, 0);
        LifeOfTwo appContext = ((LifeOfTwo) getActivity().getApplicationContext());
        appContext.setCurrentActivity(getActivity());
    }

    /**
     * A non-null date is only logged; the day shown is always currentDate. With null, a selected
     * date stored in the application replaces currentDate. If none is stored, currentDate stays as
     * it is.
     */
    public void updateDay(Date date) {
        if (date != null) {
            Log.d(TAG, "prev/next day button was clicked.");
        } else { // no date given: use the day selected in month view, if any
            Date selectedDay=((LifeOfTwo) getActivity().getApplicationContext()).getSelectedDate();
            if (selectedDay!=null)
            {
                Log.d(TAG, "a day in month view was clicked.");
                Log.d(TAG, "selectedDay: " + selectedDay.toString());
                currentDate=selectedDay;
            }
            else
            {Log.d(TAG, "day view Tab was clicked");}
        }

        // The events returned for currentDate are copied into a fresh list that is passed to
        // displayEvents.
        ArrayList<CalendarEvent> events = new ArrayList<CalendarEvent>(eventStore.getMessagesForDate(currentDate, true));
        Log.d(TAG, "no of events getActivity() day: " +  (events==null?"0 (date not found in hashmap)": events.size()));
        if (events != null) {
            displayEvents(events, currentDate);
        }
    }

    /**
     * The header shows the full month name, the day, the four-digit year and the full weekday
     * name. An empty list shows the landing view and hides the list. Otherwise the landing view is
     * hidden, and a new adapter replaces the old one on every call.
     */
    private void displayEvents(ArrayList<CalendarEvent> events, Date date) {
        TextView dayOfWeekView = (TextView)dayView.findViewById(R.id.event_day);
        TextView dateView = (TextView)dayView.findViewById(R.id.event_date);
        dateView.setText(DateFormat.format("MMMM d, yyyy", date).toString());
        dayOfWeekView.setText(DateFormat.format("EEEE", date).toString());

        if (events == null || events.size() == 0) {
            dayView.findViewById(R.id.calendar_landing).setVisibility(View.VISIBLE);
            eventList.setVisibility(View.GONE);
        } else {
            dayView.findViewById(R.id.calendar_landing).setVisibility(View.GONE);
            eventList.setVisibility(View.VISIBLE);
            eventAdapter = new EventListAdapter(getActivity(), events, eventList);
            eventList.setAdapter(eventAdapter);
        }
    }
     
     @Override
     public void onDestroy() {
    	 super.onDestroy();
         // Statics are cleared only if no newer fragment has taken over instance. After that,
         // reloadEvents does nothing until onCreate runs again.
         if (instance == this) {
             instance = null;
             dayView = null;
             eventAdapter = null;
             calendarManager = null;
         }
     }
     
     public void onClickMenuButton(View view) {
         this.getActivity().onBackPressed();
     }

     public static Date getCurrentDate() { return currentDate; }

     /**
      * Does nothing while no created instance remains. Otherwise it reloads the whole store and
      * redraws currentDate.
      */
     public static void reloadEvents() {
         if (instance != null) {
             // calendarManager is set together with instance in onCreate and cleared together with
             // it in onDestroy, so it is set whenever instance is.
             eventStore = calendarManager.getCalendarEvents(null, null);
             instance.updateDay(currentDate);
         }
     }

    /**
     * Opens the photo gallery for currentDate with the back button enabled. The Date goes in as a
     * serializable extra.
     */
    public void onClickPhotosThisDay(View view) {
        startActivity(new Intent(getActivity(), PhotoGalleryActivity.class)
                .putExtra("useBackButton", true)
                .putExtra("date", currentDate));
    }
    
    public void onClickMessagesThisDay(View view) {
        startActivity(new Intent(
                        getActivity(), MessagesOfTheDayActivity.class)
                        .putExtra("date", currentDate));
    }

    private void notifyDayChanged(Date selectedDate) {
        callback.onDateSelected(selectedDate);
    }

    @Override
    public void onAttach(Activity activity) {
        // A host that does not implement the listener fails at attach time with a
        // ClassCastException that names the host, rather than failing later in notifyDayChanged.
        super.onAttach(activity);
        try {
            callback = (OnDateSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement CalendarDayCallback");
        }
    }
}
