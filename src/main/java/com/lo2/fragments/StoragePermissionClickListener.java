/*
 * Guards the attach-photo click behind the storage write permission and passes the clicked view
 * unchanged to onAttachPhotoResult.
 */
package com.lo2.fragments;

import android.content.pm.PackageManager;
import android.view.View;

/**
 * Runs onAttachPhotoResult only when WRITE_EXTERNAL_STORAGE reports PERMISSION_GRANTED.
 * Otherwise the permission is requested with code 2.
 */
class StoragePermissionClickListener implements View.OnClickListener {
    final MessengerFragment fragment;

    StoragePermissionClickListener(MessengerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // A click that triggers the request does not run onAttachPhotoResult; it only starts the
        // system permission prompt.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(fragment.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.ActivityCompat.requestPermissions(fragment.getActivity(),
                    new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                    2);
        } else {
            fragment.onAttachPhotoResult(v);
        }
    }
}
