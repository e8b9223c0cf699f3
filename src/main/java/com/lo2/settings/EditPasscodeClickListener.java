/*
 * Opens PasscodeActivity in edit mode when the change-passcode preference is tapped, passing the
 * pin that UserSettingActivity currently holds. The result comes back to that activity's
 * onActivityResult under request code 701, where a returned pin replaces the held one.
 */
package com.lo2.settings;

import android.content.Intent;
import android.preference.Preference;

import com.lo2.messenger.PasscodeActivity;

class EditPasscodeClickListener implements Preference.OnPreferenceClickListener {

    final UserSettingActivity activity;

    EditPasscodeClickListener(UserSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        activity.startActivityForResult(new Intent(activity.app, PasscodeActivity.class)
                .putExtra("editPasscode", true)
                .putExtra("togglePasscode", false)
                .putExtra("pin", activity.pin), 701);
        return false;
    }
}
