package com.lo2.urgentmessage;

/**
 * What BombActivity opens for (intent extra "type"): writing an urgent message, one that arrived,
 * or the partner's receipt of one sent.
 */
public enum BombMode {
    SEND, RECEIVE, RECEIPT
}
