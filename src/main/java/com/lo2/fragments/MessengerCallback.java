/*
 * Two-outcome callback interface: one method for success and one for failure.
 */
package com.lo2.fragments;

public interface MessengerCallback {
    void onSuccess();
    void onFailure();
}
