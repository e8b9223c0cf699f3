/*
 * Runs once, after a delay set by whoever posts it, to mark a sticker as failed. It reads the
 * message row again and changes its status only if the row is still SENDING.
 */
package com.lo2.messenger.emoticons;

import android.util.Log;

import com.lo2.base.LifeOfTwo;
import com.lo2.database.ChatDatabase;
import com.lo2.e.message.StickerMessage;
import com.lo2.message.Message2;
import com.lo2.message.MessageStatus;

/**
 * Marks a sent sticker UNSENT if it is still SENDING when this runs, 30 s after sending.
 */
class StickerTimeoutRunnable implements Runnable {

    final ChatDatabase database;
    final StickerMessage message;
    final LifeOfTwo app;

    StickerTimeoutRunnable(ChatDatabase database, StickerMessage message, LifeOfTwo app) {
        this.database = database;
        this.message = message;
        this.app = app;
    }

    @Override
    public void run() {
        // The row is read at run time: a sticker that was delivered or deleted in the meantime
        // (null) is left alone.
        Message2 stored = database.getMessageById(message.getMessageId());
        if (stored != null && stored.getStatus() == MessageStatus.SENDING) {
            Log.v(StickerPagerAdapter.logTag, "sticker " + message.getMessageId() + " timed out");
            database.updateMessageStatus(message.getMessageId(), MessageStatus.UNSENT);
            // The chat list is refreshed only while the home activity and its messenger fragment
            // exist.
            if (app.getHomeActivity() != null && app.getHomeActivity().getMessengerFragment() != null) {
                app.getHomeActivity().getMessengerFragment().getMessageAdapter().refresh();
            }
        }
    }
}
