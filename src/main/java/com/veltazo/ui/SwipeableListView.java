package com.veltazo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A list whose {@link SwipeableHiddenView} rows can be dragged sideways to show the view hidden
 * behind them.
 * <p>
 * A horizontal drag on a row is taken from the list (no scroll, no click) and given to the row as
 * {@link SwipeEvent#START}, {@link SwipeEvent#MOVE} and {@link SwipeEvent#STOP}; the offset is the
 * distance from where the finger went down. One row at a time stays open: a touch on another row,
 * scrolling or a data change closes it.
 * </p>
 */
public class SwipeableListView extends ListView implements AbsListView.OnScrollListener {

    /**
     * The row left open by the last swipe, null when none.
     */
    SwipeableHiddenView openedItem;
    private int openedPosition = AbsListView.INVALID_POSITION;

    /**
     * With true, a data change sends savedState to the open row on the next layout instead of
     * closing it.
     */
    boolean restoreOnChange = false;

    /**
     * The event the open row gets on the next layout, null for none.
     */
    SwipeEvent openedState;
    SwipeEvent savedState = SwipeEvent.RESTORE;

    private final SwipeableListObserver observer = new SwipeableListObserver(this);
    private ListAdapter observedAdapter;
    private int touchSlop;

    private SwipeableHiddenView touchedItem;
    private int touchedPosition;
    private float downX;
    private float downY;
    private boolean swiping;
    /**
     * The current gesture only closed the open row, so the list ignores the rest of it.
     */
    private boolean closingTouch;

    public SwipeableListView(Context context) {
        super(context);
        init(context);
    }

    public SwipeableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwipeableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        super.setOnScrollListener(this);
    }

    /**
     * The list keeps its own scroll handling; the given listener gets every event after it.
     */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        super.setOnScrollListener(listener == null ? this : new SwipeableScrollForwarder(this, listener));
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(observer);
        }
        super.setAdapter(adapter);
        observedAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        // the rows of the old adapter are gone
        observer.onChanged();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();
        if (openedState != null && openedItem != null) {
            SwipeEvent event = openedState;
            openedState = null;
            View row = getChildAt(openedPosition - getFirstVisiblePosition());
            if (row instanceof SwipeableHiddenView) {
                openedItem = (SwipeableHiddenView) row;
                openedItem.onSwipe(this, event, openedPosition, 0, null);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            swiping = false;
            closingTouch = false;
            downX = ev.getX();
            downY = ev.getY();
            touchedPosition = pointToPosition((int) downX, (int) downY);
            touchedItem = rowAt(touchedPosition);
            if (openedItem != null && openedItem != touchedItem && !openedItem.isClosed()) {
                // A touch outside the open row only closes it.
                closeOpenedItem();
                closingTouch = true;
                return true;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            if (closingTouch) {
                return true;
            }
            if (!swiping && startsSwipe(ev)) {
                swiping = true;
                touchedItem.onSwipe(this, SwipeEvent.START, touchedPosition, 0, null);
                // The list and the row stop handling this gesture.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
            if (swiping) {
                touchedItem.onSwipe(this, SwipeEvent.MOVE, touchedPosition, (int) (ev.getX() - downX), null);
                return true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (closingTouch) {
                closingTouch = false;
                return true;
            }
            if (swiping) {
                swiping = false;
                SwipeEvent end = ev.getActionMasked() == MotionEvent.ACTION_UP ? SwipeEvent.STOP : SwipeEvent.CANCEL;
                if (touchedItem.onSwipe(this, end, touchedPosition, (int) (ev.getX() - downX), null)) {
                    openedItem = touchedItem;
                    openedPosition = touchedPosition;
                } else if (openedItem == touchedItem) {
                    openedItem = null;
                }
                return true;
            }
            break;
        default:
            break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * A drag becomes a swipe once it is longer sideways than the touch slop and than it is
     * vertically, towards a side the row can open to (or back, for the open row).
     */
    private boolean startsSwipe(MotionEvent ev) {
        if (touchedItem == null || touchedItem.isSwipeLocked()) {
            return false;
        }
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
            return false;
        }
        return touchedItem == openedItem || (dx > 0 ? touchedItem.canSwipeRight() : touchedItem.canSwipeLeft());
    }

    private SwipeableHiddenView rowAt(int position) {
        if (position == AbsListView.INVALID_POSITION) {
            return null;
        }
        View row = getChildAt(position - getFirstVisiblePosition());
        return row instanceof SwipeableHiddenView ? (SwipeableHiddenView) row : null;
    }

    private void closeOpenedItem() {
        if (openedItem != null) {
            openedItem.onSwipe(this, SwipeEvent.CLOSE, openedPosition, 0, null);
            openedItem = null;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
            closeOpenedItem();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }
}
