package com.lo2.helpers;

/**
 * Thrown by MessageCodec.parseMessageType for a payload "type" it does not know.
 */
public class UnknownPayloadException extends Exception {
    public UnknownPayloadException(String type) {
        super(type);
    }
}
