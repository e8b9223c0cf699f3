package com.lo2.e.message;

import com.lo2.message.Message2;
import com.lo2.message.MessageType;

/**
 * systemType holds the subtype, while getType always reports SYSTEM whatever systemType is.
 */
public class SystemMessage extends Message2 {
    private final String text;
    private final SystemMessageType systemType;

    public SystemMessage(String text, SystemMessageType systemType, Message2 baseMessage) {
        super(baseMessage);

        // TODO: verify incoming args?

        this.text = text;
        this.systemType = systemType;
    }

    public SystemMessageType getSystemType() {
        return systemType;
    }

    @Override
    public MessageType getType() {
        return MessageType.SYSTEM;
    }
}
