package com.lo2.message;

/**
 * Reordering the constants changes ordinal() and compareTo for any code relying on them.
 */
public enum MessageStatus {
    SENDING, // Used to indicate that the message is currently being sent
    UNSENT, // Used to show that the message has not been sent to its final destination.
    SENT, // Used to show that the message has been sent to its final destination.
    DELIVERED, // used to indicate the message has been delivered
    READ, // used to indicate the message has been read
    UNPARTNERED
}
