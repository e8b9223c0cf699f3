package com.veltazo.ui;

import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ListView;

/**
 * Base implementation for swipe setup customization.
 */

public abstract class SwipeSetup extends SwipeConfig {

    /**
     * Package-private. Every getter below treats null as "not attached" and returns a fallback
     * instead of throwing.
     */
    SwipeableHiddenView      hiddenView;

    /**
     * The displayed animation when opening the hidden view.
     */
    protected Interpolator   openInterpolator     = new LinearInterpolator();

    /**
     * The displayed animation when closing the hidden view.
     */
    protected Interpolator   closeInterpolator    = openInterpolator;

    /**
     * The animation speed of the swipe.
     */
    protected float          animationSpeed                = 1;

    /**
     * The enabled swipe directions.
     */
    protected SwipeDirection swipeDirection = SwipeDirection.BOTH;

    /**
     * Get the swipeable hidden view associated with this setup.
     * 
     * @return the swipeable hidden view.
     */
    public final SwipeableHiddenView getHiddenView() {
        return this.hiddenView;
    }

    /**
     * Get the position of the associated item.
     * 
     * @return the position or <code>-1</code> if there's no associated item.
     */
    public final int getPosition() {
        return this.hiddenView != null ? this.hiddenView.position : -1;
    }

    /**
     * Get the associated {@code ListView}.
     * 
     * @return the associated {@code ListView} or <code>null</code> if it isn't
     *         associated with any {@link ListView}.
     */
    public final ListView getListView() {
        return this.hiddenView != null ? this.hiddenView.listView : null;
    }

    /**
     * Check if the swipeable view is closed.
     * 
     * @return <code>true</code> if the swipeable view is closed,
     *         <code>false</code> otherwise.
     */
    public final boolean isClosed() {
        // With no hidden view attached, the setup reports itself as closed.
        return this.hiddenView != null? this.hiddenView.isClosed() : true;
    }

    /**
     * Close manually the foreground view.
     */
    public final void close() {
        if (this.hiddenView != null) {
            // Closing uses the same onSwipe path as a gesture, with a null list, zero position and
            // offset, and no callback. Does nothing when unattached.
            this.hiddenView.onSwipe(null, SwipeEvent.CLOSE, 0, 0, null);
        }
    }

    /**
     * Set the opening animation interpolator.
     * 
     * @param opening_interpolator  the interpolator to be used in the animation.
     */
    public final void setOpenInterpolator(Interpolator opening_interpolator) {
        // Validation runs before assignment, so a rejected interpolator keeps the previous one.
        validateInterpolator(opening_interpolator);
        this.openInterpolator= opening_interpolator;
    }

    /**
     * Set the close animation interpolator.
     * 
     * @param closing_interpolator  the interpolator to be used in the animation.
     */
    public final void setCloseInterpolator(Interpolator closing_interpolator) {
        validateInterpolator(closing_interpolator);
        this.closeInterpolator = closing_interpolator;
    }

    /**
     * Set the swipe direction.
     * 
     * @param swipe_direction  the swipe direction.
     */
    public void setSwipeDirection(SwipeDirection swipe_direction) {
        // The null check comes before the lock check, so null throws NullPointerException even on
        // a locked setup.
        if (swipe_direction == null) throw new NullPointerException();
        this.checkNotLocked();
        this.swipeDirection = swipe_direction;
    }

    /**
     * Validate the interpolator.
     * 
     * @param interpolator  the interpolator to validate.
     */
    private void validateInterpolator(Interpolator interpolator) {
        // Endpoints are compared after scaling by 1e6 and rounding, so a small error passes:
        // 0.9999996 becomes 999999.6 and rounds to 1000000. A null interpolator throws here.
        if (Math.round(1e6f*interpolator.getInterpolation(0f)) != 0 || Math.round(1e6f*interpolator.getInterpolation(1f)) != 1000000) {
            throw new IllegalArgumentException("Animation should return 0 for 0 and 1 for 1");
        }
    }

    public abstract View getForegroundView();
}
