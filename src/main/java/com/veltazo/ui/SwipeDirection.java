package com.veltazo.ui;

/**
 * Defines the allowed swipe directions.
 */
public enum SwipeDirection {
    /**
     * Default value of SwipeSetup.swipeDirection.
     */
    BOTH,
    LEFT,
    RIGHT,
}
