/*
 * Supplies the tiles of a month grid: six weeks of seven days, with padding days from the previous
 * and next month around the shown one. The constructor pins the month calendar to day 1, loads
 * every calendar event from the database and builds the day labels with fillDays. getView then
 * uses those labels, the weekday of the first and the month length to style each tile, add up to
 * four owner icons and attach a DayClickListener with that tile's parsed date.
 * notifyDataSetChanged reloads events only; the labels change only through fillDays.
 */
package com.lo2.calendar;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lo2.base.LifeOfTwo;
import com.lo2.database.ChatDatabase;
import com.lo2.imagecache.CacheCleaner;
import com.lo2.messenger.HomeActivity;
import com.lo2.helpers.DateHelper;
import com.lo2.message.MessageCalendar;
import com.lo2.messenger.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;

public class CalendarAdapter extends BaseAdapter {
	
	public CalendarAdapter(Context context, Calendar monthCalendar) {
        // month is the caller's own Calendar, not a copy, so changes the caller makes to it are
        // seen by getView and fillDays.
        this.month = monthCalendar;

        // Cloned before the day is forced to 1, so today keeps the day of the calendar passed in;
        // the highlighted tile follows that calendar, not the system clock.
        today = (Calendar) monthCalendar.clone();

		this.context = context;
        this.month.set(Calendar.DAY_OF_MONTH, 1);
        this.pendingDates = new ArrayList<String>();

        eventStore = ChatDatabase.newInstance(context);
        
        events = eventStore.getCalendarEvents((Long) null, (Long) null); //this returns a MessageCalendar object

        Log.d(TAG, "allEvents has "+events.getDayCount());
        Log.d(TAG, events.toString());
		
        fillDays();
        greyColor = Color.parseColor("#858585");
	}

	/**
	 * Reloads all events before the base class asks the grid to redraw, so the following getView
	 * calls read fresh data; the labels in days stay as they are.
	 */
	@Override
	public void notifyDataSetChanged(){
		events = eventStore.getCalendarEvents((Long) null, (Long) null); //this returns a MessageCalendar object
		Log.d(TAG, "allEvents has "+events.getDayCount());
        Log.d(TAG, events.toString());
        super.notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return days.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DayViewHolder holder;
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.calendar_item, null);
            holder = new DayViewHolder();

            holder.dayText = (TextView) convertView.findViewById(R.id.date);
            holder.dayIcon = (ImageView) convertView.findViewById(R.id.date_icon);

            convertView.setTag(holder);
        } else
            holder = (DayViewHolder) convertView.getTag();

        // Weekday of the first of the month (Sunday = 1), valid because month sits on day 1; with
        // monthLength it bounds the in-month tiles.
        final int weekStart = month.get(Calendar.DAY_OF_WEEK);
        final int monthLength = month.getActualMaximum(Calendar.DAY_OF_MONTH);
        final String dayTag = days[position];

        if (dayTag != null) {

            // pad 0's to the numbers
            String dayString = dayTag.length() == 1 ? "0" + dayTag : dayTag;
            String monthString = "" + (month.get(Calendar.MONTH) + 1);
            String monthTag = monthString.length() == 1 ? "0" + monthString : monthString;
            int yearVal = month.get(Calendar.YEAR);

            // Views are recycled, so the border, text position, background and text size a
            // thumbnail tile may have set are reset before this tile is styled.
            convertView.findViewById(R.id.today_border).setVisibility(View.GONE);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.dayText.getLayoutParams();
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            holder.dayText.setBackgroundResource(0);
            holder.dayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);

            // this should be a day of the displayed month.
            if (position >= weekStart - 1 && position <= monthLength + weekStart - 2) {

                // Positions weekStart - 1 to monthLength + weekStart - 2 hold this month's days; a
                // 30-day month starting on Tuesday (weekStart 3) spans positions 2 to 31. getTime
                // returns a new Date, so setting its day leaves month untouched.
                Date date = month.getTime();
                date.setDate(Integer.parseInt(days[position]));

                //get the cache to see which date is needed to be show

                LifeOfTwo application = ((LifeOfTwo) context.getApplicationContext());
                HashMap<Long, String> cache =  application.getThumbnailByDate();
                String path = null;

                Date startOfDay = DateHelper.startOfDay(date);
                // The thumbnail cache is keyed by the start of the day in seconds, so the
                // millisecond time is divided by 1000 before the lookup.
                long unixDate = startOfDay.getTime()/1000;
                Log.i("Cal current day:", date.toString());
                Log.i("Cal gen Thumb Key:", Long.toString(unixDate));

                if(cache != null) {
                    path = cache.get(unixDate);
                }

                // No thumbnail: clear any bitmap left from a recycled tile and use the normal day
                // color.
                if(path == null) {

                    holder.dayIcon.setImageBitmap(null);
                    holder.dayText.setTextColor(context.getResources().getColor(R.color.calendarMonthDayColor));
                } else {
                    // The image is loaded at a seventh of the screen width, one grid column, and
                    // the day number becomes small white text on grey in the bottom right corner.
                    CacheCleaner.loadThumbnail(holder.dayIcon, path, HomeActivity.screenWidth / 7, null);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    holder.dayText.setBackgroundColor(greyColor);
                    holder.dayText.setTextColor(Color.WHITE);
                    holder.dayText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8.0f);
                    Log.i(TAG, "AAAAAA" + path.toString());
                }

                convertView.findViewById(R.id.calendarItem).setBackgroundResource(R.drawable.calendar_item);
                convertView.setBackgroundResource(R.drawable.calendar_item);

                // The clauses together hold only when this tile's year, month and day all equal
                // those of today.
                if (month.get(Calendar.YEAR) <= today.get(Calendar.YEAR)
                        && (month.get(Calendar.YEAR) != today.get(Calendar.YEAR) || month.get(Calendar.MONTH) <= today.get(Calendar.MONTH))
                        && (month.get(Calendar.YEAR) != today.get(Calendar.YEAR) || month.get(Calendar.MONTH) != today.get(Calendar.MONTH) || Integer.parseInt(days[position]) <= today.get(Calendar.DAY_OF_MONTH))
                        && month.get(Calendar.YEAR) == today.get(Calendar.YEAR) && month.get(Calendar.MONTH) == today.get(Calendar.MONTH)
                        && Integer.parseInt(days[position]) == today.get(Calendar.DAY_OF_MONTH)) { // today

                    // make the tile a solid color
                    convertView.findViewById(R.id.today_border).setVisibility(View.VISIBLE);
                    convertView.setBackgroundColor(context.getResources().getColor(R.color.calendarMonthDayColor));
                    if (path != null) {
                        holder.dayText.setTextColor(context.getResources().getColor(android.R.color.white));
                    }
                }

            }
            else { // we are one of the ends

                // Tiles outside the month get the plain tile color, white text and no thumbnail;
                // monthTag and yearVal are shifted so the parsed date falls in the neighbouring
                // month.
                convertView.findViewById(R.id.calendarItem).setBackgroundDrawable(null);
                convertView.setBackgroundColor(context.getResources().getColor(R.color.calendarTileColor));
                holder.dayText.setTextColor(context.getResources().getColor(android.R.color.white));
                holder.dayIcon.setImageBitmap(null);
                if (position < weekStart - 1) { // previous month
                    String prevMonth = ""
                            + (DateHelper.previousMonth(month).get(
                            Calendar.MONTH) + 1);
                    if (prevMonth.length() == 1)
                        prevMonth = "0" + prevMonth;
                    // A previous month of 12 means the shown month is January, so the year steps
                    // back by one.
                    if (prevMonth.equals("12")) {
                        yearVal--;
                    }
                    monthTag = prevMonth;
                }
                else { // next month

                    String nextMonth = ""+ (DateHelper.nextMonth(month).get(Calendar.MONTH) + 1);
                    if (nextMonth.length() == 1)
                        nextMonth = "0" + nextMonth;
                    // A next month of 01 means the shown month is December, so the year steps
                    // forward by one.
                    if (nextMonth.equals("01")) {
                        yearVal++;
                    }
                    monthTag = nextMonth;
                }
            }

            holder.dayText.setLayoutParams(params);
            holder.dayText.setText(days[position]);

            // this will be our date

            final DateFormat formatter = new SimpleDateFormat("dd-MM-yyyy");
            final Date date;

			// The date is parsed as dd-MM-yyyy from the padded day, so "7" becomes "07"; if
			// parsing fails the tile is returned without new icons or a new click listener.
			try {
				date = formatter.parse(dayString + "-" + monthTag + "-" + yearVal);
			} catch (ParseException e) {
				e.printStackTrace();
				return convertView;
			}

			// update icons
			Collection<CalendarEvent> todaysEvents = events.getMessagesForDate(date, false);
			Log.d(TAG, date + " has " + (todaysEvents == null ? 0 : todaysEvents.size()));

			LinearLayout ownerIconContainer = (LinearLayout) convertView.findViewById(R.id.owner_icons_container);
			// Icons left from a recycled tile are removed before this day's events are added.
			ownerIconContainer.removeAllViews();
			if(todaysEvents != null)
			for(CalendarEvent c: todaysEvents){
				int icon;
				// An event with no participant falls back to the ME icon, as does any owner the
				// switch does not name.
				EventOwner ownerType = c.getParticipant();
				if (ownerType == null) 
					ownerType = EventOwner.ME; // sort of a default icon
				
				switch(ownerType) {
					
					case ME: 
						icon = R.drawable.calendar_mine;
						break;
					
					case PARTNER: 
						icon = R.drawable.calendar_hers;
						break;
					
					case US: 
						icon = R.drawable.calendar_ours;
						break;
					
					default:
						icon = R.drawable.calendar_mine;
						break;
				}
				
				ImageView ownerIcon = new ImageView(context);
				ownerIcon.setImageResource(icon);
				LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
				layoutParams.setMargins(3, 0, 0, 2);
				ownerIcon.setLayoutParams(layoutParams); 

				// Only the first four events get an icon; for later ones the ImageView is built
				// but never attached.
				if (ownerIconContainer.getChildCount() < 4){
					ownerIconContainer.addView(ownerIcon);
				}
				
			}

			// Set on every bind, so a recycled tile opens its current date, adjacent-month tiles
			// included.
			convertView.setOnClickListener(new DayClickListener(this, date));

        }
        return convertView;
	}
	
	/**
	 * Fills days with 42 labels: the tail of the previous month, this month from 1 at index
	 * firstDay - 1, then the next month from 1. For a 30-day month starting Tuesday after a 31-day
	 * month, days[0..1] are 30 and 31, days[2..31] are 1 to 30, and days[32..41] are 1 to 10.
	 */
	public synchronized void fillDays() {
        // Clears the list last passed to setDates, which is the caller's own list.
        pendingDates.clear();
        int monthLength = month.getActualMaximum(Calendar.DAY_OF_MONTH);

        int previousMonthLastValue = DateHelper.previousMonth(month).getActualMaximum(Calendar.DAY_OF_MONTH);
        int firstDay = month.get(Calendar.DAY_OF_WEEK);
        days = new String[42];

        int i;
        int k = 1;

        // The loop also writes index firstDay - 1 with previousMonthLastValue + 1; the i-- below
        // steps back so day 1 overwrites it. When the first is a Sunday, i starts at 1 so the same
        // i-- puts day 1 at index 0.
        if (firstDay > Calendar.SUNDAY) {
            for (i = 0; i < 0 + firstDay; i++)
                days[i] = ""
                        + ((previousMonthLastValue - firstDay + 2) + i);
        } else {
            i = 1;
        }

        // the first day of this month goes into the slot of its weekday
        i--;
        for (; i < days.length; i++) {
            // Past the last day k restarts and i steps back, so the same slot receives 1 on the
            // next pass and the trailing tiles count the next month from 1.
            if (k > monthLength) {
                k = 0;
                i--;
            }
            else
                days[i] = "" + k;
            k++;
        }
    }

	public void setDates(ArrayList<String> dates) {
        pendingDates = dates;
    }


	private ArrayList<String> pendingDates;
	/**
	 * Rebuilt only by fillDays; getView shows these labels and parses them as day numbers for
	 * in-month tiles.
	 */
	public String[] days;
    final Context context;
    private final Calendar month;
    private final Calendar today;
    private final ChatDatabase eventStore;
    private MessageCalendar events;
    private int greyColor;
    static final String TAG = CalendarAdapter.class.getSimpleName();

}
