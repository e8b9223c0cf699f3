/*
 * Callback taking a DayScrollView with its scroll deltas and total distances.
 */
package com.veltazo.ui;

public interface SwipeListener {
    public void onSwipe(DayScrollView view, int scrollXDelta, int scrollYDelta, int totalXDistance, int totalYDistance);
}
