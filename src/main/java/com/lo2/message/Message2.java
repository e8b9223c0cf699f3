/*
 * Holds one message's data: direction, visibility, sender and recipient ids, content, timestamp,
 * ids, status, type, read and flagged state and attachment details. MessageBuilder in this package
 * creates instances through the protected constructors. Only timestamp, read and threadId have
 * setters. Ordering follows the timestamp through compareTo, while equals and hashCode use
 * messageId alone. As a result, sorted collections treat two messages with the same timestamp as
 * one element even when their ids differ.
 */
package com.lo2.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.Serializable;

public class Message2 implements Serializable, Comparable {
    final boolean inbound;
    final boolean hidden;
    final String senderJid;
    final String recipientJid;
    boolean read = false;
    final String content;
    long timestamp;
    final String messageId;
    String threadId;
    final MessageStatus status;
    final MessageType type;
    private final String uuid;
    String attachmentUrl;
    int attachmentCount;
    boolean flagged;

    @Override
    public int compareTo(Object obj) {
        // A non-Message2 argument throws ClassCastException, and null throws NullPointerException
        // when compareTimestamp reads its timestamp.
        Message2 other = (Message2) obj;
        return compareTimestamp(other);
    }

    /**
     * Copies every field one to one, so the copy shares the source's String and enum references
     * and equals it by messageId.
     */
    protected Message2(Message2 that) {
        type = that.type;
        inbound = that.inbound;
        recipientJid = that.recipientJid;
        senderJid = that.senderJid;
        content = that.content;
        threadId = that.threadId;
        timestamp = that.timestamp;
        messageId = that.messageId;
        hidden = that.hidden;
        status = that.status;
        uuid = that.uuid;
        read = that.read;
        attachmentCount = that.attachmentCount;
        attachmentUrl = that.attachmentUrl;
        flagged = that.flagged;
    }

    protected Message2(long timestamp, MessageType messageType, boolean inbound, boolean hidden,
                    String senderJid, String recipientJid, String messageId, String threadId, String content,
                    MessageStatus status, boolean isRead, String messageUuid, int attachmentCount,
                    String attachmentUrl, boolean isFlagged) {
        this.timestamp = timestamp;
        this.type = messageType;
        this.inbound = inbound;
        this.hidden = hidden;
        this.senderJid = senderJid;
        this.recipientJid = recipientJid;
        this.messageId = messageId;
        this.threadId = threadId;
        this.content = content;
        this.status = status;
        this.read = isRead;
        this.uuid = messageUuid;
        this.attachmentCount = attachmentCount;
        this.attachmentUrl = attachmentUrl;
        this.flagged = isFlagged;
    }

    /**
     * Compares with explicit branches instead of subtracting, so distant long values can't
     * overflow an int result; e.g. 5000 against 3000 gives 1, and 3000 against 5000 gives -1.
     */
    public int compareTimestamp(Message2 that) {
        if (this.timestamp > that.timestamp) {
            return 1;
        } else if ( this.timestamp < that.timestamp ){
            return -1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Only messageId matters, so two messages with equal ids but different content are equal;
        // a null messageId on the argument throws NullPointerException.
        return (obj != null && obj instanceof Message2 && ((Message2)obj).messageId.equals(messageId));
    }

    public String getContent() {
        return content;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public String getMessageId() {
        return messageId;
    }

    public String getSenderJid() {
        return senderJid;
    }

    public String getRecipientJid() {
        return recipientJid;
    }

    public MessageType getType() {
        return type;
    }

    public String getThreadId() {
        return threadId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUuid() {
        return uuid;
    }

    @Override
    public int hashCode() {
        // Hashes messageId alone to match equals; a null messageId throws NullPointerException
        // here.
        return messageId.hashCode();
    }

    public boolean isInbound() {
        return inbound;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isFromCurrentUser(Context context) {
        // Reads the stored current-user id under the key userUUID from a private preferences file;
        // if that key is absent the value is null and the comparison below returns false.
        SharedPreferences prefs = context.getSharedPreferences(
                "Twyxt", Context.MODE_PRIVATE);

        String currentUserUuid = prefs.getString("userUUID",null);

        // A missing sender is logged and treated as the current user's own message, returning true
        // before any comparison.
        if(senderJid == null) {
            Log.e("TAG", "jid in Lo2Message is null");
            return true;
        }
        return senderJid.equals(currentUserUuid);
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ID: ").append(messageId).append("\n")
                .append("Thread ID: ").append(threadId).append("\n")
                .append("Content: ").append(content).append("\n")
                .append("Timestamp: ").append(timestamp);
        return builder.toString();
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public int getAttachmentCount() {
        return this.attachmentCount;
    }

    public String getAttachmentUrl() {
        return this.attachmentUrl;
    }

    public boolean isFlagged() {
        return this.flagged;
    }
}
