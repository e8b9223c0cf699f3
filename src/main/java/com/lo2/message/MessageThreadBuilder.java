/*
 * Accumulates messages for one thread id in a timestamp-sorted set and builds a MessageThread with
 * a null subject and zero counts.
 */
package com.lo2.message;

import com.google.common.collect.Sets;

import java.util.SortedSet;

public class MessageThreadBuilder {

    private final SortedSet<Message2> messages;
    private String threadId;
    private int unreadCount;
    private int draftCount;
    private String subject;
    private int messageCount;

    public MessageThreadBuilder(String threadId){
        this.unreadCount = 0;
        this.messageCount = 0;
        this.messages = Sets.newTreeSet();
        this.threadId = threadId;
        this.subject = null;
        this.draftCount = 0;
    }

    public MessageThreadBuilder addMessage(Message2 message){
        // The TreeSet finds messages by compareTo, so a stored message with the same timestamp
        // counts as present; removing it first lets the new message replace it.
        if(messages.contains(message)) {
            messages.remove(message);
        }
        messages.add(message);
        return this;
    }

    public MessageThread build(){
        // A builder with no messages throws IllegalStateException.
        com.google.common.base.Preconditions.checkState(!messages.isEmpty());
        return new MessageThread(threadId, subject, messages, unreadCount, messageCount, draftCount);
    }

    public int getMessageCount(){
        return messages.size();
    }
}
