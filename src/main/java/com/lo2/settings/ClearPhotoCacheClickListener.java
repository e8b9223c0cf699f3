/*
 * Preference click handler that clears the application's cached photo data by passing null to
 * setPhotoData, then shows a short toast. It returns false, so the click still goes on to the
 * preference's default handling.
 */
package com.lo2.settings;

import android.preference.Preference;
import android.widget.Toast;

import com.lo2.base.LifeOfTwo;
import com.lo2.network.HistoryPayload;

class ClearPhotoCacheClickListener implements Preference.OnPreferenceClickListener {
    final UserSettingActivity activity;

    ClearPhotoCacheClickListener(UserSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        ((LifeOfTwo) activity.getApplicationContext()).setPhotoData((HistoryPayload) null);
        Toast.makeText(activity, "Photo cache cleared.", Toast.LENGTH_SHORT).show();
        return false;
    }
}
