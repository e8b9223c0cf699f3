/*
 * Each click launches ProfileSettingsActivity from the owning adapter's activity, with
 * useBackButton set to true in the intent. The listener holds no state besides its owner.
 */
package com.lo2.messenger;

import android.content.Intent;
import android.view.View;

import com.lo2.profile.ProfileSettingsActivity;

/**
 * Opens the Profile Settings screen with a back button.
 */
class ProfileSettingsClickListener implements View.OnClickListener {

    final MessengerAdapter owner;

    ProfileSettingsClickListener(MessengerAdapter owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.activity.startActivity(new Intent(owner.activity, ProfileSettingsActivity.class).putExtra("useBackButton", true));
    }
}
