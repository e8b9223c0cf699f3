/*
 * Handles the JSON reply to saving a birthday or anniversary calendar event, chosen by
 * sharedSettings. On success it stores the event's local start date and URI on the profile. It
 * then continues the chain, either by pushing the anniversary event or by saving the profile
 * fields. It shares the activity's progressDialog and settingsSaved flag with the other steps.
 * onStart shows the dialog only when none is up, and onFinish runs after either outcome.
 */
package com.lo2.profile;

import cz.msebera.android.httpclient.Header;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.lo2.calendar.CalendarEvent;

import org.json.JSONObject;

class SaveSettingsCallback extends com.loopj.android.http.JsonHttpResponseHandler {

    final ProfileSettingsActivity activity;
    /**
     * True for the anniversary, kept in the shared settings; false for the birthday.
     */
    final boolean sharedSettings;
    final CalendarEvent calendarEvent;
    /**
     * Event URI stored on the profile in both cases; on a birthday save it becomes the birthday
     * URI.
     */
    final String anniversaryUri;

    SaveSettingsCallback(final ProfileSettingsActivity aActivity, final boolean aSharedSettings,
                         final CalendarEvent aCalendarEvent, final String aAnniversaryUri) {
        activity = aActivity;
        sharedSettings = aSharedSettings;
        calendarEvent = aCalendarEvent;
        anniversaryUri = aAnniversaryUri;
    }

    @Override
    public void onStart() {
        // An already showing dialog from an earlier step is reused, and none is opened on an
        // activity that is finishing.
        if ((null == activity.progressDialog || !activity.progressDialog.isShowing()) && !activity.isFinishing()) {
            activity.progressDialog = ProgressDialog.show(activity, "", "Saving settings...");
        }
        super.onStart();
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
        if (null != errorResponse) {
            // The server's JSON error body is shown as raw text; a null body falls back to the
            // generic message.
            Toast.makeText(activity, errorResponse.toString(), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "An error occurred while saving the profile settings.", Toast.LENGTH_SHORT).show();
        }
        super.onFailure(statusCode, headers, throwable, errorResponse);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
        // Set on success so onFinish() leaves the progress dialog showing. onFinish() then clears the flag for
        // the next save.
        activity.settingsSaved = true;

        if (sharedSettings) {
        	activity.profile.setAnniversaryDate(calendarEvent.getDateStartLocal());            
            activity.profile.setAnniversaryEventUri(anniversaryUri);
        } else {
        	activity.profile.setBirthdayDate(calendarEvent.getDateStartLocal()); 
            activity.profile.setBirthdayEventUri(anniversaryUri);
        }

        // After a birthday save with a changed anniversary, the anniversary event is pushed. Its
        // second argument tells whether an anniversary event already exists.
        if (activity.anniversaryChanged) {
            // An anniversary save with anniversaryChanged set goes on to the profile fields, just
            // like an unchanged one.
            if (sharedSettings) {
                activity.saveProfileFields();
            } else {
            	if (activity.profile.getAnniversaryEventUri() == null) {
                    activity.pushCalendarEvent(true, false);
                } else {
                    activity.pushCalendarEvent(true, true);
                }
            }
        } else {
            activity.saveProfileFields();
        }
        super.onSuccess(statusCode, headers, response);
    }

    @Override
    public void onFinish() {
    	
        if (!activity.settingsSaved && activity.progressDialog != null) {
            activity.progressDialog.dismiss();
        }
        // Reset after every reply, success or failure, so the next save starts with settingsSaved
        // false and the busy flags clear.
        activity.settingsSaved = false;
        activity.eventSaving = false;
        activity.photoProcessing = false;
        super.onFinish();
    }
	
}
