package com.veltazo.ui;

/**
 * Most setters refuse changes once locked is true. setClickable does not check the lock.
 */
public abstract class SwipeConfig {
    /**
     * <code>true</code> if the setup is locked and can't be modified anymore.
     */
    protected boolean locked              = false;

    /**
     * The swiping threshold: minimum distance to consider that the swipe
     * gesture has happened.
     */
    protected int  threshold         = 50;

    /**
     * The limit of the swipe effect: maximum swipe offset allowed in pixels.
     */
    protected int  offsetLimit         = 100;

    /**
     * The swipe animation duration.
     */
    protected int  animationDuration          = 500;

    /**
     * <code>true</code> if the rows can be swipeable, <code>false</code>
     * otherwise.
     */
    protected boolean     swipeable              = true;

    /**
     * <code>true</code> if the {@code ListView} is scrolling,
     * <code>false</code> otherwise.
     */
    protected boolean     scrolling                = false;

    /**
     * If <code>true</code> the row can be clickable, <code>false</code>
     * otherwise.
     */
    protected boolean     clickable              = false;

    /**
     * If <code>true</code> the row can be dismissed, <code>false</code>
     * otherwise.
     */
    protected boolean     dismissable          = false;

    /**
     * If <code>true</code> the row can be long clickable, <code>false</code>
     * otherwise.
     */
    protected boolean     longClickable        = false;

    /**
     * Set an threshold value to calculate when a drag event has been triggered.
     * Should be a positive value, if a negative is passed it's silently
     * converted to its absolute value.
     * 
     * @param threshold_offset
     *            the limit offset.
     */
    public void setThreshold(int threshold_offset) {
        this.checkNotLocked();
        // Math.abs(Integer.MIN_VALUE) overflows and stays negative, so that one input is stored
        // negative.
        this.threshold = Math.abs(threshold_offset);
    }

    /**
     * Specify a limit offset in order to avoid a swipe effect that will move
     * the cell forever.
     * <p>
     * Should be a positive value if negative is passed it's silently converted
     * to its absolute value.
     * </p>
     * 
     * @param offset the limit offset.
     */
    public void setOffsetLimit(int offset) {
        this.checkNotLocked();
        // The same overflow applies: Integer.MIN_VALUE is stored as a negative limit.
        this.offsetLimit = Math.abs(offset);
    }

    /**
     * Set the rows as <code>clickable</code>.
     * 
     * @param clickable <code>true</code> to set the rows as clickable,
     *            <code>false</code> to revert to the default behavior.
     */
    public void setClickable(boolean clickable) {
        // No lock check, so clickability can still change after the setup is locked.
        this.clickable = clickable;
    }

    /**
     * Set the rows as swipeable.
     * 
     * @param swipeable <code>false</code> to keep the rows from being swiped.
     */
    public void setSwipeEnabled(boolean swipeable) {
        this.checkNotLocked();
        this.swipeable = swipeable;
    }

    /**
     * Set the swipe animation duration.
     * 
     * @param animation_duration the duration (in milliseconds) of the swipe
     *            animations. Negative values are treated as {@code 0}.
     */
    public void setAnimationDuration(int animation_duration) {
        this.checkNotLocked();
        // Negatives clamp to 0, and 0 is kept.
        this.animationDuration = animation_duration < 0 ? 0 : animation_duration;
    }

    /**
     * Check if the setup is locked.
     * 
     * @throws IllegalStateException if the setup is locked.
     */
    protected void checkNotLocked() {
        // The message uses the runtime subclass name, so the error names the concrete setup class.
        if (locked)
            throw new IllegalStateException(this.getClass().getSimpleName() + " has been locked! Usually this happens if you already"
                    + " set the  setup object and try to modify it after that.");
    }
}
