/*
 * Scroll listener that passes each callback to SwipeableListView's own scroll handlers and then to
 * a wrapped listener. This lets the list track scrolling while the caller's listener still
 * receives every event, with the same arguments.
 */
package com.veltazo.ui;

import android.widget.AbsListView;

/**
 * Scroll listener forwarder.
 */
class SwipeableScrollForwarder implements AbsListView.OnScrollListener {

    final SwipeableListView swipeListView;
    final AbsListView.OnScrollListener scrollListener;

    /**
     * Create a forwarder for a {@link AbsListView.OnScrollListener} implementation.
     * 
     * @param list_view  the list view.
     * @param scroll_listener  the scroll listener.
     */
    SwipeableScrollForwarder(SwipeableListView list_view, AbsListView.OnScrollListener scroll_listener) {
        // Both references are used on every callback without a null check, so both must be
        // non-null.
        this.swipeListView   = list_view;
        this.scrollListener  = scroll_listener;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scroll_state) {
        // The list handles each scroll-state change before the wrapped listener, so its own scroll
        // tracking is already updated when the caller's code runs.
        this.swipeListView.onScrollStateChanged(view, scroll_state);
        this.scrollListener.onScrollStateChanged(view, scroll_state);
    }

    @Override
    public void onScroll(AbsListView view, int first_visible_item, int visible_item_count, int total_item_count) {
        // Position updates follow the same order: first the list, then the wrapped listener.
        this.swipeListView.onScroll(view, first_visible_item, visible_item_count, total_item_count);
        this.scrollListener.onScroll(view, first_visible_item, visible_item_count, total_item_count);
    }
}
