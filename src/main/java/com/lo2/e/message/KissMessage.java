/*
 * Carries a recipient and a KissKind on top of the base message fields; the recipient has no
 * getter here.
 */
package com.lo2.e.message;

import com.lo2.message.Message2;
import com.lo2.message.MessageType;

public class KissMessage extends Message2 {
    private final String recipient;
    private final KissKind kind;

    public KissMessage(String recipient, KissKind kind, Message2 baseMessage) {
        super(baseMessage);

        // TODO: verify incoming args?

        this.recipient = recipient;
        this.kind = kind;
    }

    public KissKind getKind() {
        return kind;
    }

    /**
     * Not derived from kind, so a SMOOCH kind still reports KISS.
     */
    @Override
    public MessageType getType() {
        return MessageType.KISS;
    }
}
