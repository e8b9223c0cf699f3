/*
 * Launches, for a result with request code 700, the intent of the ProfileOption at the tapped row
 * of a dialog list.
 */
package com.lo2.profile;

import android.content.DialogInterface;

import java.util.ArrayList;

class IntentChoiceListener implements DialogInterface.OnClickListener {

    final ProfileSettingsActivity activity;
    final ArrayList list;

    IntentChoiceListener(final ProfileSettingsActivity aActivity, final ArrayList aList) {
        activity = aActivity;
        list = aList;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int item) {
        activity.skipResumeRefresh = false;
        // list must hold ProfileOption items in the same order as the dialog rows, because item
        // indexes it directly.
        activity.startActivityForResult(((ProfileOption)list.get(item)).intent, 700);
    }
}
