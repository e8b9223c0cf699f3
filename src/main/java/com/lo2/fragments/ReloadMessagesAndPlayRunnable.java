/*
 * Refreshes the message adapter, which must be set, and then plays the send sound if it is loaded,
 * idle and in-app sounds are enabled.
 */
package com.lo2.fragments;

import com.lo2.identity.TwyxtPrefs;

class ReloadMessagesAndPlayRunnable implements Runnable {

    final MessengerFragment fragment;

    ReloadMessagesAndPlayRunnable(MessengerFragment f) {
        fragment = f;
    }

    @Override
    public void run() {
        fragment.messageAdapter.refresh();

        if (fragment.sendSound != null && !fragment.sendSound.isPlaying() && TwyxtPrefs.isInAppSoundsEnabled(fragment.appContext)) {
            fragment.sendSound.start();
        }
    }
}
