/*
 * Selects which screen a history fetch and its response are routed to.
 */
package com.lo2.pubnub;

public enum HistoryType {
    MESSENGER,
    MESSAGES_OF_DAY,
    KEEPSAKE
}
