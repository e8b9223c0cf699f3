/*
 * The three actions an ice message can carry.
 */
package com.lo2.e.message;

public enum IceAction {
    ICE,
    THAW,
    BREAK
}
