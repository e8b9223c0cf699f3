/*
 * The four kinds a kiss message can carry, read through KissMessage.getKind.
 */
package com.lo2.e.message;

public enum KissKind {
    TOUCH_DOWN,
    TOUCH_UP,
    SMOOCH,
    KISS
}
