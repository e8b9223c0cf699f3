/*
 * Reacts to a calendar alarm broadcast: it starts an AlarmSetTask, reads the alarm's event ids
 * from the intent extras, loads those events and alerts for each one. When the application reports
 * a live home activity, each event becomes a dialog shown on it; otherwise each becomes a system
 * notification with the app's raw sound, vibration and lights. Any exception on that path is
 * caught and reported as a short toast.
 */
package com.lo2.calendar;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.Toast;

import com.google.common.collect.Sets;
import com.lo2.base.LifeOfTwo;
import com.lo2.calendar.alarm.Alarm;
import com.lo2.calendar.alarm.AlarmSet;
import com.lo2.calendar.alarm.AlarmSetTask;
import com.lo2.database.ChatDatabase;
import com.lo2.helpers.DateHelper;
import com.lo2.messenger.R;

import java.util.Collection;

public class EventAlarmReceiver extends BroadcastReceiver{
	private static final String TAG = EventAlarmReceiver.class.getSimpleName();
	/**
	 * Static, so ids rise for the life of the process and each notification gets its own slot
	 * instead of replacing the last; it restarts at 1 with a new process.
	 */
	private static int nextNotificationId = 1;
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
    public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "alarm received");
		
		ChatDatabase db = ChatDatabase.newInstance(context);
		// Started before the extras are read, so it runs even when they are empty or malformed.
		AlarmSetTask.create(db, context).execute();
		
		//pull the relevant events from the database
		try {
			Bundle bundle = intent.getExtras();
			String[] uris = bundle.getStringArray(AlarmSet.KEY_ALARM_IDS);
			long[] times = bundle.getLongArray(AlarmSet.KEY_ALARM_TIMES);
			long thisAlarmTime = bundle.getLong(AlarmSet.KEY_TIME); //not currently in use
			Log.i(TAG, bundle.toString());
			// Empty or missing arrays are only logged; a null uris then makes the loop below
			// throw, and the catch at the end shows the toast.
			if(uris==null || uris.length==0 || times==null || times.length==0)
				Log.d(TAG, "empty/invalid bundle on intent");
			
			Collection<Alarm> alarms = Sets.newTreeSet();
			// times is read at the same index as uris, so it must be at least as long or the loop
			// throws. The tree set orders Alarm objects by their comparison and keeps one of any
			// that compare equal.
			for(int i=0; i<uris.length; i++)
				alarms.add( new Alarm(times[i], uris[i]) );
			Log.d(TAG, "uris.length: "+uris.length);
			Collection<CalendarEvent> events = db.getCalendarEventsById(uris);
			Log.d(TAG, "events.size: "+events.size());
			
			for(CalendarEvent event: events){
				String title = event.getSummary();
				String when = DateHelper.toRelativeLabel(event.getTrigger());
				// An event with its end unset gets only the relative label; otherwise the local
				// start time follows, as in " at 9:30 PM".
				String whenExtra = event.isEndUnset() ? "" : " at "+DateFormat.format("h:mm a",event.getDateStartLocal()).toString();
				String message = when + whenExtra;
				event.getUri();
				
				boolean activeActivity = ((LifeOfTwo) context.getApplicationContext()).getHomeActivity() != null;
				if(activeActivity){
					// The dialog needs the activity's window; the receiver's context has none.
					AlertDialog.Builder builder = new AlertDialog.Builder(((LifeOfTwo) context.getApplicationContext()).getHomeActivity());
					builder.setTitle(R.string.app_name);
					builder.setMessage(title+"\n"+message);
			    	builder.setCancelable(true);
			    	builder.setPositiveButton("Okay", new AlarmOkListener(this));
					builder.setNegativeButton("Close", new AlarmCloseListener(this, builder));
					AlertDialog dialog = builder.show(); 
					dialog.setCanceledOnTouchOutside(true);
				}
				else { 
					// One sound resource, addressed by package name and raw id, serves the channel
					// and both notification paths.
					Uri defaultUri = Uri.parse("android.resource://com.lo2.messenger/" + R.raw.loveoftwo);
					Notification notification = null;
					// API 11 and later use Notification.Builder; older releases use the
					// constructor and set flags by hand, giving the title as ticker but no content
					// text.
					if (Build.VERSION.SDK_INT >= 11) { // 3.0 or higher
						Notification.Builder notificationBuilder = new Notification.Builder(context);
						// From Android 8 on, a notification is only shown on a channel.
						if (Build.VERSION.SDK_INT >= 26) {
							// The channel id reuses the class tag; on API 26 and later the sound
							// comes from the channel, so it is set here as well as on the builder.
							NotificationChannel channel = new NotificationChannel(TAG, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
							channel.setSound(defaultUri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
							((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
							notificationBuilder.setChannelId(TAG);
						}
						notification = notificationBuilder
		    			.setContentText(message)
		    			.setContentTitle(title)
		    			.setTicker(title)
		    			.setSmallIcon(R.drawable.icon)
		    			.setAutoCancel(true)
		    			.setSound(defaultUri)
		    			.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
				    	.getNotification();
					} else {
						notification = new Notification(R.drawable.icon, 
								title, System.currentTimeMillis());
						notification.defaults |= Notification.DEFAULT_VIBRATE;
						notification.defaults |= Notification.DEFAULT_LIGHTS;
						notification.sound = defaultUri;
						notification.flags |= Notification.FLAG_AUTO_CANCEL;
					}
					NotificationManager notificationManager = (NotificationManager) 
							context.getSystemService(Context.NOTIFICATION_SERVICE);
					notificationManager.notify(nextNotificationId++, notification);
				}
			}
			
		}catch(Exception e){
			Toast.makeText(context, "There was an error somewhere, but we still received an alarm", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}
}
