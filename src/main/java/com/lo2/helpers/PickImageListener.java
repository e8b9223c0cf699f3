/*
 * Dialog click handler that opens the system gallery picker and expects a result back. It first
 * enables sending in the shared LifeOfTwo state, then launches the picker, and finally clears
 * ConnectionManagerService.offlineOnBackground.
 */
package com.lo2.helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;

import com.lo2.base.LifeOfTwo;
import com.lo2.pubnub.ConnectionManagerService;

final class PickImageListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final int requestCode;

    PickImageListener(Activity a, int rc) {
        activity = a;
        requestCode = rc;
    }

    @Override
    public void onClick (DialogInterface dialog, int which) {
        LifeOfTwo appState = (LifeOfTwo) activity.getApplicationContext();
        appState.setSendingEnabled(true);

        // open image selection menu
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // The chosen image comes back to this activity's onActivityResult under the stored
        // requestCode.
        activity.startActivityForResult(intent, requestCode);

        // do not go offline while in background
        ConnectionManagerService.offlineOnBackground = false;
    }
}
