/*
 * Assembles Message2 instances through chained with* setters and a final build call that hands
 * every field to the Message2 constructor. A builder starts either from defaults (inbound,
 * visible, unread, SENT status, BASE_MESSAGE type, one attachment, no timestamp) or from a copy of
 * an existing message whose fields are then overridden. When no timestamp was given, build derives
 * it from the tail of the message id, so in that case the id must be set first.
 */
package com.lo2.message;

import android.util.Log;

import com.lo2.calendar.IcalDateFormatter;

import java.text.ParseException;

public class MessageBuilder {
    /**
     * Uses Message2's simple name, so log lines from this builder appear under that tag.
     */
    private static final String TAG = Message2.class.getSimpleName();

    private MessageType type;
    private boolean inbound;
    private boolean hidden;
    private String senderJid;
    private String recipientJid;
    private String content;
    private Long timestamp;
    private String messageId;
    private String threadId;
    private MessageStatus status;
    private String uuid;
    private boolean read;
    private int attachmentCount;
    private String attachmentUrl;
    private boolean flagged;

    /**
     * Copies every field of an existing message; a null status is replaced with SENT so the copy
     * always carries a status.
     */
    public MessageBuilder(Message2 clone) {
        // clone params
        this.content = clone.content;
        this.timestamp = clone.timestamp;
        this.type = clone.type;
        this.inbound = clone.inbound;
        this.hidden = clone.hidden;
        this.senderJid = clone.senderJid;
        this.recipientJid = clone.recipientJid;
        this.messageId = clone.messageId;
        this.threadId = clone.threadId;
        this.uuid = clone.getUuid();
        this.status = clone.status == null ? MessageStatus.SENT : clone.status;
        this.read = clone.read;
        this.attachmentCount = clone.attachmentCount;
        this.attachmentUrl = clone.attachmentUrl;
        this.flagged = clone.flagged;
    }

    /**
     * Leaves content and uuid at their null defaults; timestamp stays null so build derives it
     * from the message id unless withTimestamp is called.
     */
    public MessageBuilder() {
        timestamp = null;
        type = MessageType.BASE_MESSAGE;
        inbound = true;
        hidden = false;
        senderJid = null;
        recipientJid = null;
        messageId = null;
        threadId = null;
        status = MessageStatus.SENT;
        read = false;
        attachmentCount = 1;
        attachmentUrl = null;
        flagged = false;
    }

    public Message2 build() {
        // Without a timestamp the message id must be non-null and at least 19 characters long, or
        // NullPointerException or StringIndexOutOfBoundsException is thrown; for a 40-character id
        // the slice is substring(21, 40).
        if (timestamp == null) {
            // the last 19 characters of the message id hold its timestamp
            String message_id = messageId;
            int length = message_id.length();
            String timestampString = message_id.substring(length-19, length);

            IcalDateFormatter iDateformatter = IcalDateFormatter.getDefault();
            try {
                // The derived value is stored back in the builder field, so later build calls
                // reuse it instead of parsing again.
                timestamp = iDateformatter.parseDate(timestampString).getTime();
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
                // An unparsable slice is logged and falls back to timestamp 0 instead of failing
                // the build.
                timestamp = (long) 0;
            }
        }

        return new Message2(timestamp, type, inbound, hidden, senderJid, recipientJid, messageId, threadId, content, status, read, uuid, attachmentCount, attachmentUrl, flagged);
    }

    public String getContent() { return content; }

    public MessageBuilder withContent(String content) {
        this.content = content;
        return this;
    }

    public MessageBuilder withInbound(boolean inbound) {
        this.inbound = inbound;
        return this;
    }

    public MessageBuilder withHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public MessageBuilder withSenderJid(String senderJid) {
        this.senderJid = senderJid;
        return this;
    }

    public MessageBuilder withRecipientJid(String recipientJid) {
        this.recipientJid = recipientJid;
        return this;
    }

    public MessageBuilder withMessageId(String messageId) {
        this.messageId = messageId;
        return this;
    }

    public MessageBuilder withStatus(MessageStatus status) {
        // Rejects null with NullPointerException, keeping the status non-null for build.
        this.status = com.google.common.base.Preconditions.checkNotNull(status);
        return this;
    }

    public MessageBuilder withThreadId(String threadId) {
        this.threadId = threadId;
        return this;
    }

    public MessageBuilder withTimestamp(long timestamp) {
        // Fills the Long field, so build skips deriving the timestamp from the id.
        this.timestamp = timestamp;
        return this;
    }

    public MessageBuilder withRead(boolean isRead) {
        this.read = isRead;
        return this;
    }

    public MessageBuilder withType(MessageType type) {
        this.type = type;
        return this;
    }

    public MessageBuilder withUuid(String uuid) {
        this.uuid = uuid;
        return this;
    }

    @Override
    public String toString() {
        // Omits the timestamp, which may still be null before build.
        StringBuilder builder = new StringBuilder();
        builder.append("ID: ").append(messageId).append("\n")
                .append("Thread ID: ").append(threadId).append("\n")
                .append("Content: ").append(content);
        return builder.toString();
    }

    public MessageBuilder withAttachmentCount(int cnt) {
        this.attachmentCount = cnt;
        return this;
    }

    public MessageBuilder withAttachmentUrl(String url) {
        this.attachmentUrl = url;
        return this;
    }

    public MessageBuilder withFlagged(boolean flagged) {
        this.flagged = flagged;
        return this;
    }
}
