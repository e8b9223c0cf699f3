/*
 * Pairs message content with a MessageStatus in two public mutable fields.
 */
package com.lo2.message;

public class StatusUpdate {
    public String content;

    public MessageStatus status;

    public StatusUpdate(String content, MessageStatus status){
        this.content = content;
        this.status = status;
    }
}
