package com.lo2.messenger;

import android.util.Log;
import android.widget.ListView;

/**
 * Refreshes the conversation list after new messages and adjusts the scroll position.
 */
class RefreshConversationRunnable implements Runnable {

    final Integer scrollTarget;
    final MessengerAdapter owner;

    RefreshConversationRunnable(MessengerAdapter owner, Integer scrollTarget) {
        this.owner = owner;
        this.scrollTarget = scrollTarget;
    }

    @Override
    public void run() {
        Log.v("statuss", "onNewMessage START");
        // Counted before reloading, so the difference below is the number of rows added by this
        // refresh.
        int oldNumOfMessages = owner.getCount();

        Log.d(MessengerAdapter.TAG, "Refreshing UI of conversation view...");

        // When HomeActivity is the container, reload the thread data first.
        if (owner.activity instanceof HomeActivity) {
            owner.reloadThread();
        }

        if (owner.thread.getLastMessage() != null)
            Log.v("statuss", ":" + owner.thread.getLastMessage().getStatus());

        // Notify the Messenger adapter view that the underlying dataset has changed
        owner.notifyDataSetChanged();

        int newNumOfMessages = owner.getCount();

        // For example, 20 rows before and 30 after gives 10. Selecting index 10 keeps the row that
        // was on top at the top.
        int noOfMessagesAdded = newNumOfMessages - oldNumOfMessages;

        Log.d(MessengerAdapter.TAG, "onNewMessage() called. noOfMessagesAdded = " + noOfMessagesAdded);

        // NO_ID means jump to the newest message. -77 means leave the scroll position alone. Any
        // other target scrolls only when rows were added.
        if (scrollTarget == MessengerAdapter.NO_ID) {
            Log.d("brr", "scroll to bottom");
            ListView listView = owner.listView;
            listView.setSelection(newNumOfMessages - 1);
        } else if (scrollTarget != -77 && noOfMessagesAdded > 0) {
            // Keep the previously visible messages in place after older ones were added above them.
            Log.d("brr", "scroll to index " + noOfMessagesAdded);
            owner.listView.setSelection(noOfMessagesAdded);
        }
        Log.v("statuss", "onNewMessage END");
    }
}
