package com.lo2.fragments;

import android.content.pm.PackageManager;
import android.view.View;

/**
 * Runs writeExternalStorageClick only when WRITE_EXTERNAL_STORAGE reports PERMISSION_GRANTED.
 * Otherwise the permission is passed to m.a with code 2.
 */
class StoragePermissionClickListener implements View.OnClickListener {
    final MessengerFragment fragment;

    StoragePermissionClickListener(MessengerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        if (android.support.v4.a.c_2.a(fragment.getActivity(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            android.support.v4.app.m.a(fragment.getActivity(),
                    new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" },
                    2);
        } else {
            fragment.writeExternalStorageClick(v);
        }
    }
}
