/*
 * Animation curve t³, slow at the start and fast at the end; at t = 0.5 it returns 0.125.
 */
package com.lo2.fragments;

import android.view.animation.Interpolator;

class EaseInCubicInterpolator implements Interpolator {

    final TodoListFragment fragment;

    EaseInCubicInterpolator(TodoListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public float getInterpolation(float t) {
        return t * t * t;
    }
}
