/*
 * Holds an account id, a thread id and a timestamp, made through the of factory, which rejects a
 * null account or thread id with NullPointerException. equals is inherited from Object, so keys
 * compare by identity.
 */
package com.lo2.message;

public class MessageKey {

    public static MessageKey of(String accountId, String threadId, long timestamp) {
        return new MessageKey(accountId, threadId, timestamp);
    }

    public String getAccountId() {
        return accountId;
    }

    public String getThreadId() {
        return threadId;
    }

    public Long getTimestamp() {
        return timestamp;
    }

    private final Long timestamp;
    private final String accountId;
    private final String threadId;

    private MessageKey(String accountId, String threadId, long timestamp) {
        this.accountId = com.google.common.base.Preconditions.checkNotNull(accountId);
        this.threadId = com.google.common.base.Preconditions.checkNotNull(threadId);
        this.timestamp = timestamp;
    }
}
