package com.veltazo.ui;

/**
 * The swipe events.
 */
public enum SwipeEvent {
    START,    // The user starts dragging
    MOVE,     // The user moves dragging
    STOP,     // The user stops dragging
    CANCEL,   // Process canceled without swiping
    CLICK,    // The user has clicked the foreground view
    LONG_CLICK, // User has clicked the foreground view for some time
    /**
     * Also sent by SwipeSetup.close() with a null list and zero position and offset.
     */
    CLOSE,    // The swipeable view is being closed
    RESTORE,  // The swipeable view is being restored
}
