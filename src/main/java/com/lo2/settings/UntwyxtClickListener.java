/*
 * Launches UntwyxtActivity for a result under request code 1001, which
 * UserSettingActivity.onActivityResult handles by opening HomeActivity on RESULT_OK.
 */
package com.lo2.settings;

import android.content.Intent;
import android.preference.Preference;

class UntwyxtClickListener implements Preference.OnPreferenceClickListener {
    final UserSettingActivity activity;

    UntwyxtClickListener(UserSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.startActivityForResult(new Intent(activity, UntwyxtActivity.class), 1001);
        return false;
    }
}
