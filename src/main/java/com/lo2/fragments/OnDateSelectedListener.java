/*
 * Single-method callback that is handed a selected date.
 */
package com.lo2.fragments;

import java.util.Date;

public interface OnDateSelectedListener {
    void onDateSelected(Date date);
}
