/*
 * Three connection states: none, in progress, and established.
 */
package com.lo2.fragments;

enum ConnectionState {
    NO_CONNECTION,
    CONNECTING,
    CONNECTED;
}
