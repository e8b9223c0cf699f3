/*
 * Opens ProfileSettingsActivity when the avatar is clicked, with a useBackButton extra set to
 * true.
 */
package com.lo2.fragments;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.lo2.profile.ProfileSettingsActivity;

class AvatarClickListener implements View.OnClickListener {
    final MessengerFragment fragment;

    AvatarClickListener(MessengerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        Log.d(MessengerFragment.TAG, "onClickAvatarListener");

        // The intent is built on the fragment's appContext but is started through the fragment
        // itself.
        fragment.startActivity(new Intent(fragment.appContext, ProfileSettingsActivity.class)
                .putExtra("useBackButton", true));
    }
}
