package com.lo2.e.message;

import com.lo2.message.Message2;
import com.lo2.message.MessageType;

/**
 * type2 holds the subtype, while getType always reports SYSTEM whatever type2 is.
 */
public class SystemMessage extends Message2 {
    private final String text;
    private final SystemMessageType type2;

    public SystemMessage(String text, SystemMessageType type2, Message2 baseMessage) {
        super(baseMessage);

        // TODO: verify incoming args?

        this.text = text;
        this.type2 = type2;
    }

    public SystemMessageType getType2() {
        return type2;
    }

    @Override
    public MessageType getType() {
        return MessageType.SYSTEM;
    }
}
