/*
 * When a dialog is cancelled, restores the activity's avatar from the profile currently held by
 * the app.
 */
package com.lo2.profile;

import android.content.DialogInterface;

class ProfileCancelListener implements DialogInterface.OnCancelListener {

    final ProfileSettingsActivity activity;

    ProfileCancelListener(final ProfileSettingsActivity aActivity) {
        activity = aActivity;
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        activity.resetAvatar(activity.app.getProfile());
    }
}
