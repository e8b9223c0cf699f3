/*
 * Data-set observer for SwipeableListView. When the adapter's data changes while a row is open, it
 * either restores the list's saved open state, if restoreOnChange is set, or tells the open row
 * its swipe has ended and clears openedItem.
 */
package com.veltazo.ui;

import android.database.DataSetObserver;

/**
 * Class that control the list changes.
 */
class SwipeableListObserver extends DataSetObserver {
    
    final SwipeableListView listView;
    
    SwipeableListObserver(SwipeableListView listView) {
        super();
        this.listView = listView;
    }

    @Override
    public void onChanged() {
        // Does nothing when no row is open.
        if (this.listView.openedItem != null) {
            if (this.listView.restoreOnChange) {
                this.listView.openedState = this.listView.savedState;
            } else  {
                // Notifies the row before its reference is dropped, so the row can finish its
                // swipe handling.
                this.listView.openedItem.onSwipeEnded();
                this.listView.openedItem = null;
            }
        }
    }
}
