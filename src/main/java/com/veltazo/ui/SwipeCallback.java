package com.veltazo.ui;

import android.widget.ListView;

/**
 * Callback to implement in order to retrieve swipe events from {@link SwipeableListView}.
 */
public interface SwipeCallback {
    /**
     * Check if it's possible to drag to right direction.
     * 
     * @return <code>true</code> if it's possible to drag to right direction,
     *         <code>false</code> otherwise.
     */
    boolean canSwipeRight();

    /**
     * Check if it's possible to drag to left direction.
     * 
     * @return <code>true</code> if it's possible to drag to left direction,
     *         <code>false</code> otherwise.
     */
    boolean canSwipeLeft();

    /**
     * Will be called when a swipe event is triggered.
     * 
     * @param list_view  the list view that triggers the swipe event.
     * @param event  the event.
     * @param position  the position of the swipe event.
     * @param offset  the offset of the swipe event.
     * @param swipe_setup  the callback passed along with the event.
     */
    boolean onSwipe(ListView list_view, SwipeEvent event, int position, int offset, SwipeCallback swipe_setup);

    /**
     * Will be called when the swipe actions have ended.
     */
    void onSwipeEnded();

    /**
     * Check if the list is currently locked.
     * 
     * @return <code>true</code> if the list is locked, <code>false</code>
     *         otherwise.
     */
    boolean isSwipeLocked();
}
