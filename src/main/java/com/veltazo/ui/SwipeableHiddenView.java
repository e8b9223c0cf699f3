package com.veltazo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A row of a {@link SwipeableListView} that slides aside to show the view of its
 * {@link SwipeSetup} (an {@link ActionPopupBar}) behind it.
 * <p>
 * One setup is shared by all rows of a kind, so the setup's view is moved into the row that
 * starts a swipe, and the setup is pointed at that row (its position and list are what
 * {@link SwipeSetup#getPosition()} and {@link SwipeSetup#getListView()} report). The slide is
 * {@code swipeOffset} times the row width: 0 is closed, 1 open to the right, -1 open to the left.
 * </p>
 */
public class SwipeableHiddenView extends FrameLayout implements SwipeCallback {

    SwipeSetup config;

    /**
     * Adapter position of the row when its swipe started, -1 before that.
     */
    int position = -1;
    ListView listView;

    float swipeOffset = 0;
    boolean opening;
    boolean animating;
    long lastFrameTime;
    Handler handler = new Handler();
    Runnable animationRunnable = new SwipeAnimationRunnable(this);

    /**
     * The offset when the current drag started, so a drag continues from an open row.
     */
    private float startOffset;

    /**
     * Whether the row was last slid open to the left, so a restore opens it on the same side.
     */
    boolean openedLeft;

    public SwipeableHiddenView(Context context) {
        super(context);
    }

    public SwipeableHiddenView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwipeableHiddenView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the setup whose view this row reveals. The setup is locked: it can't be changed once a
     * row uses it.
     */
    public void setHiddenViewSetup(SwipeSetup setup) {
        config = setup;
        config.locked = true;
    }

    public boolean isClosed() {
        return swipeOffset == 0;
    }

    @Override
    public boolean canSwipeRight() {
        return config != null && config.swipeable && config.swipeDirection != SwipeDirection.LEFT;
    }

    @Override
    public boolean canSwipeLeft() {
        return config != null && config.swipeable && config.swipeDirection != SwipeDirection.RIGHT;
    }

    @Override
    public boolean isSwipeLocked() {
        return config == null || animating;
    }

    /**
     * Returns true when the row is (or is becoming) open after the event.
     */
    @Override
    public boolean onSwipe(ListView list_view, SwipeEvent event, int position, int offset, SwipeCallback swipe_setup) {
        switch (event) {
        case START:
            attach(list_view, position);
            handler.removeCallbacks(animationRunnable);
            animating = false;
            startOffset = swipeOffset;
            return true;
        case MOVE:
            setOffset(startOffset + (getWidth() > 0 ? (float) offset / getWidth() : 0));
            return true;
        case STOP:
            // A row let go past the offset limit opens, otherwise it slides back.
            animate(Math.abs(swipeOffset) * getWidth() >= config.offsetLimit);
            return opening;
        case RESTORE:
            boolean left = config.hiddenView instanceof SwipeableHiddenView
                    ? ((SwipeableHiddenView) config.hiddenView).openedLeft : openedLeft;
            attach(list_view, position);
            setOffset(canSwipeRight() && !(left && canSwipeLeft()) ? 1 : -1);
            return true;
        case CANCEL:
        case CLICK:
        case LONG_CLICK:
        case CLOSE:
        default:
            animate(false);
            return false;
        }
    }

    /**
     * Closes the row at once, without animation.
     */
    @Override
    public void onSwipeEnded() {
        handler.removeCallbacks(animationRunnable);
        animating = false;
        swipeOffset = 0;
        requestLayout();
        invalidate();
    }

    /**
     * Points the setup at this row and moves the setup's view in behind the row's content.
     */
    private void attach(ListView list_view, int position) {
        this.listView = list_view;
        this.position = position;
        config.hiddenView = this;
        View hidden = config.getForegroundView();
        if (hidden.getParent() != this) {
            if (hidden.getParent() != null) {
                ((ViewGroup) hidden.getParent()).removeView(hidden);
            }
            addView(hidden, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    private void setOffset(float offset) {
        float min = canSwipeLeft() ? -1 : 0;
        float max = canSwipeRight() ? 1 : 0;
        swipeOffset = Math.max(min, Math.min(max, offset));
        if (swipeOffset != 0) {
            openedLeft = swipeOffset < 0;
        }
        invalidate();
    }

    private void animate(boolean open) {
        opening = open;
        handler.removeCallbacks(animationRunnable);
        if (!open && swipeOffset == 0) {
            animating = false;
            return;
        }
        animating = true;
        lastFrameTime = System.nanoTime();
        handler.post(animationRunnable);
    }

    /**
     * The drawn share of the width: the interpolator of the running animation applied to the
     * offset.
     */
    private float shownOffset() {
        float fraction = Math.abs(swipeOffset);
        if (animating) {
            fraction = opening ? config.openInterpolator.getInterpolation(fraction)
                    : 1 - config.closeInterpolator.getInterpolation(1 - fraction);
        }
        return swipeOffset < 0 ? -fraction : fraction;
    }

    private View hiddenView() {
        if (config == null) {
            return null;
        }
        View hidden = config.getForegroundView();
        return hidden.getParent() == this ? hidden : null;
    }

    /**
     * The row is as big as its content; the hidden view takes that size and does not count.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        View hidden = hiddenView();
        int width = 0;
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == hidden || child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            width = Math.max(width, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            height = Math.max(height, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        width = Math.max(width + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
        height = Math.max(height + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        if (hidden != null) {
            hidden.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    /**
     * The hidden view is drawn only while the row is not closed; the content is drawn moved by
     * the offset.
     */
    @Override
    protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
        if (child == hiddenView()) {
            return swipeOffset != 0 && super.drawChild(canvas, child, drawingTime);
        }
        if (swipeOffset == 0) {
            return super.drawChild(canvas, child, drawingTime);
        }
        int saved = canvas.save();
        canvas.translate(shownOffset() * getWidth(), 0);
        boolean more = super.drawChild(canvas, child, drawingTime);
        canvas.restoreToCount(saved);
        return more;
    }
}
