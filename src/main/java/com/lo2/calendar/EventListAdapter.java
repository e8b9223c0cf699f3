/*
 * Shows events as list rows: each row gets the event summary, a time or all-day label with an
 * optional location, and an owner picture, and tapping a row opens the event through
 * EventClickListener. Rows are recycled through EventRowHolder, so each bind sets the texts,
 * picture and click listener again.
 */
package com.lo2.calendar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lo2.base.LifeOfTwo;
import com.lo2.messenger.R;
import com.lo2.profile.ProfileSettingsActivity;
import com.lo2.profile.UserProfile;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EventListAdapter extends ArrayAdapter {
	private static final String TAG = EventListAdapter.class.getSimpleName();
	
	/**
	 * The same list given to the base adapter; getCount and getEvent read it directly.
	 */
	private ArrayList<CalendarEvent> events;
	private ListView listView;
	
	/**
	 * Returns the CalendarEvent at the index, as getEvent does.
	 */
	public Object getItem(int index){
		return getEvent(index);
	}
	
	public EventListAdapter(Context context, ArrayList<CalendarEvent> obj, ListView listView) {
		super(context, R.layout.calendar_event_list_row, obj);
		events = obj;
		this.listView = listView;
	}
	
	public CalendarEvent getEvent(int i){
		return events.get(i);
	}

	@Override 
	public int getCount(){
		return events==null ? 0 : events.size();
	}
	
	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		EventRowHolder holder;
        if (convertView == null) {
             LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
             convertView = inflater.inflate(R.layout.calendar_event_list_row, parent, false);
             
             holder = new EventRowHolder();
             holder.timeAndPlaceText = (TextView) convertView.findViewById(R.id.rowEventTimeAndPlace);
             holder.nameText = (TextView) convertView.findViewById(R.id.rowEventName);
             holder.ownerIcon = (ImageView) convertView.findViewById(R.id.rowEventOwner);
             
             convertView.setTag(holder);
         }
        else {
            holder = (EventRowHolder) convertView.getTag();
        }
 
        final CalendarEvent e = getEvent(position);
        	
     	holder.nameText.setText(e.getSummary());
     	
     	Date localDateStart = e.getDateStartLocal();
     	// An all-day event shows the fixed text 12:00 AM, an event with its end unset shows the
     	// upper-cased all-day string, and others show the local start as h:mm a.
     	String time = e.isAllDay() ? "12:00 AM" : 
     		e.isEndUnset() ? getContext().getString(R.string.calendar_all_day).toUpperCase() : new SimpleDateFormat("h:mm a").format(localDateStart);
        // A location follows a bullet, as in "7:00 PM • Park".
        String place = e.getLocation()==null ? "" : " \u2022 "+e.getLocation();
     	holder.timeAndPlaceText.setText(time+place);
     	
     	EventOwner ownerType = e.getParticipant();
        // The participant must not be null here, since switching on a null enum throws
        // NullPointerException. ME and PARTNER load the own or the partner avatar into the row.
        switch(ownerType) {
        
	        case ME: 
	        	ProfileSettingsActivity.loadAvatar(getContext(), true, true, holder.ownerIcon);
	        	break;
	        
	        case PARTNER: 
	        	ProfileSettingsActivity.loadAvatar(getContext(), false, true, holder.ownerIcon);
	        	break;
	        
	        case US: 
	        	LifeOfTwo app = (LifeOfTwo) getContext().getApplicationContext();
	        	UserProfile p = app.getProfile();
	        	// For a shared event the picture follows the profile: both male gives the male
	        	// pair, both not male the female pair, and a mixed pair or a missing profile the
	        	// straight one.
	        	if(p==null)
	        		holder.ownerIcon.setImageResource(R.drawable.us_straight_hires);
	        	else if(p.isMale() && p.isPartnerMale()){
	        		holder.ownerIcon.setImageResource(R.drawable.us_male_hires);
	        	}
	        	else if(!p.isMale() && !p.isPartnerMale()){
	        		holder.ownerIcon.setImageResource(R.drawable.us_female_hires);
	        	}
	        	else {
	        		holder.ownerIcon.setImageResource(R.drawable.us_straight_hires);
	        	}
	        	
	        	break;
        }
         
        // this opens the event when we click on it 
        convertView.setOnClickListener(new EventClickListener(this, e, localDateStart));
         
        return convertView;
    }
}
