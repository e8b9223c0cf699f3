/*
 * Carries one IceAction on top of the base message fields; its type is always ICE.
 */
package com.lo2.e.message;

import com.lo2.message.Message2;
import com.lo2.message.MessageType;

public class IceMessage extends Message2 {
    private final IceAction action;

    public IceMessage(IceAction action, Message2 baseMessage) {
        super(baseMessage);

        // TODO: verify incoming args?

        this.action = action;
    }

    /**
     * Set once in the constructor; a null action is stored as given.
     */
    public IceAction getAction() {
        return action;
    }

    @Override
    public MessageType getType() {
        return MessageType.ICE;
    }
}
