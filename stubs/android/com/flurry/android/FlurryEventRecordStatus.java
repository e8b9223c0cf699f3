/*
 * Stand-in for com.flurry.android.FlurryEventRecordStatus of the Flurry Analytics SDK (5.x/6.x):
 * what FlurryAgent.logEvent answers.
 */
package com.flurry.android;

public enum FlurryEventRecordStatus {
    kFlurryEventFailed,
    kFlurryEventRecorded
}
