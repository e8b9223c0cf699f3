/*
 * Animation curve (t − 1)³ + 1, fast at the start and slow at the end; at t = 0.5 it returns 1 −
 * 0.125 = 0.875.
 */
package com.lo2.fragments;

import android.view.animation.Interpolator;

class EaseOutCubicInterpolator implements Interpolator {

    final TodoListFragment fragment;

    EaseOutCubicInterpolator(TodoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public float getInterpolation(float t) {
        t -= 1.0f;
        return t * t * t + 1.0f;
    }
}
