/*
 * Holds a bomb message's text, its burn-after-reading and timed flags, an id and a recipient list
 * on top of the base message fields; only the text has a getter here.
 */
package com.lo2.e.message;

import com.lo2.message.Message2;
import com.lo2.message.MessageType;

import java.util.List;

public class BombMessage extends Message2 {
    private final String text;
    private final boolean burnAfterReading;
    private final boolean timed;
    private final String bombId;
    private final List<String> recipients;

    public BombMessage(String text, boolean burnAfterReading, boolean timed, String bombId, List<String> recipients, Message2 baseMessage) {
        super(baseMessage);

        // TODO: verify incoming args?

        this.text = text;
        this.burnAfterReading = burnAfterReading;
        this.timed = timed;
        this.bombId = bombId;
        this.recipients = recipients;
    }

    public String getText() {
        return text;
    }


    /**
     * Fixed as BOMB whatever the two flags hold, so callers cannot tell timed from
     * burn-after-reading bombs by type.
     */
    @Override
    public MessageType getType() {
        return MessageType.BOMB;
    }
}
