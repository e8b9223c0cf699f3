package com.lo2.fragments;

import android.content.DialogInterface;

import com.lo2.identity.TwyxtPrefs;

class DeleteOrRemoveListListener implements DialogInterface.OnClickListener {

    final int position;

    final TodoListFragment fragment;

    DeleteOrRemoveListListener(TodoListFragment fragment, final int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The list with id "localTaskUri1" is deleted only locally and clears the tutorial-shown
        // flag; every other list goes through deleteTask.
        if ("localTaskUri1".equals(fragment.taskAdapter.getListAt(position).getListId())) {
            fragment.removeWithAnimation(position);
            TwyxtPrefs.setListTutorialShown(fragment.app, false);
        } else {
            fragment.deleteTask(position);
        }
    }
}
