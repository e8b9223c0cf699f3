/*
 * Represents one thread as an immutable, timestamp-ordered set of Message2 objects, with a list
 * copy for index access and a map from message id to message. Instances come from
 * MessageThreadBuilder, from the deprecated create factory, or from withMessage, which returns a
 * new thread and leaves this one unchanged. Threads order newest-first by their latest message's
 * timestamp, while equals and hashCode use the thread id.
 */
package com.lo2.message;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.ImmutableSortedSet.Builder;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;

/**
 * Immutable Class MessageThread represents a sorted set of Messages for a given threadId
 */
public class MessageThread implements Comparable, Iterable<Message2> {

    private final List<Message2> messageList;
    private final String threadId;
    private final int messageCount;
    private final int unreadCount;
    private final String subject;
    private final int draftCount;
    private final Map<String, Message2> messagesById;
    private final SortedSet<Message2> messages;

    @Override
    public int compareTo(Object obj)
    {
        return this.compareByLatest((MessageThread) obj);
    }

    /**
     * When two messages share an id, the later one in iteration order replaces the earlier one.
     */
    private static Map<String, Message2> indexById(final Collection<Message2> messages){
        Map<String, Message2> messagesById = Maps.newHashMap();
        for(Message2 message : messages){
            messagesById.put(message.getMessageId(), message);
        }
        return ImmutableMap.copyOf(messagesById);
    }

    @Deprecated
    public final static MessageThread create(String hostUuid, String uuid, String subject){
        return new MessageThread(hostUuid, subject,
                Collections.<Message2>emptyList(),  0, 0, 0);
    }

    private MessageThread(MessageThread existingMessageThread, Message2 message) {
        this.threadId = existingMessageThread.threadId;
        this.subject = existingMessageThread.subject;
        // Natural order is Message2's timestamp order. Because the existing messages are added
        // first and the sorted-set builder keeps the first of equal elements, a new message whose
        // timestamp matches one already present is dropped.
        final Builder<Message2> builder = ImmutableSortedSet.naturalOrder();
        builder.addAll(existingMessageThread.messages);
        builder.add(message);
        this.messages = builder.build();
        this.messageList = ImmutableList.copyOf(messages);
        this.messagesById = indexById(messages);
        // Unread and message counts are carried over as they were; draftCount is set to 0.
        this.unreadCount = existingMessageThread.unreadCount;
        this.messageCount = existingMessageThread.messageCount;
        this.draftCount = 0;
    }

    MessageThread(String threadId, String subject,
             Collection<? extends Message2> messages,
             int unreadCount,
             int messageCount,
             int draftCount) {
        super();
        this.threadId = threadId;
        this.subject = subject;
        // The input collection is copied, so later changes to a builder's set don't reach this
        // thread.
        this.messages = ImmutableSortedSet.<Message2>naturalOrder().addAll(messages).build();
        this.messageList = ImmutableList.copyOf(this.messages);
        this.messagesById = indexById(this.messages);
        this.unreadCount = unreadCount;
        this.messageCount = messageCount;
        this.draftCount = draftCount;
    }

    public MessageThread withMessage(Message2 message){
        return new MessageThread(this, message);
    }

    /**
     * An empty thread counts as timestamp -1, so it sorts after any thread holding messages; e.g.
     * -1 against 1000 returns 1.
     */
    public int compareByLatest(MessageThread that) {
        long thisLastUpdatedTimestamp = this.getLastTimestamp();
        long thatLastUpdatedTimestamp = that.getLastTimestamp();
        // sorts descending
        if(thisLastUpdatedTimestamp > thatLastUpdatedTimestamp){
            return -1;
        } else if (thisLastUpdatedTimestamp < thatLastUpdatedTimestamp) {
            return 1;
        } else {
            return 0;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && (obj instanceof MessageThread) && ((MessageThread)obj).threadId.equals(threadId);
    }

    public long getLastTimestamp() {
        return messages.isEmpty() ? -1 : messages.last().getTimestamp();
    }

    public Message2 getMessage(int i){
        // Index 0 is the oldest message; an index outside 0 to size-1 throws
        // IndexOutOfBoundsException.
        return messageList.get(i);
    }

    public Message2 getLastMessage(){
        return messages.isEmpty() ? null : messages.last();
    }

    public int getMessageCount(){
        // Counts the held messages, not the messageCount passed at construction.
        return messages.size();
    }

    public String getThreadId() {
        return threadId;
    }

    @Override
    public int hashCode() {
        return threadId.hashCode();
    }

    @Override
    public Iterator<Message2> iterator() {
        return messages.iterator();
    }
}
