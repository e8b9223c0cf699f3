/*
 * Dialog click handler that opens the camera once CAMERA permission is held. If the permission is
 * missing, a click only requests it; otherwise the activity and its stored request code go to
 * ImageUtils.startCameraIntent.
 */
package com.lo2.helpers;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

final class CameraPermissionListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final int requestCode;

    CameraPermissionListener(Activity a, int rc) {
        activity = a;
        requestCode = rc;
    }

    @Override
    public void onClick (DialogInterface dialog, int which) {
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The request uses the fixed code 3, not requestCode, so its result is reported under
            // 3 and this branch opens no camera.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, 3);
        } else {
            ImageUtils.startCameraIntent(activity, requestCode);
        }
    }
}
