package com.lo2.pubnub;

import com.lo2.base.LifeOfTwo;
import com.lo2.message.MessageType;

/**
 * Returns fixed answers: every message handled, never connected, zero counts, and unsubscribe does
 * nothing.
 */
public class StubPubnubClient {

	public StubPubnubClient(LifeOfTwo lifeOfTwo) {
	}

	public boolean canHandle(String msgId, String callbackName, MessageType type) {
		return true;
	}

	public boolean isConnected() {
		return false;
	}

	public int getPendingCount() {
		return 0;
	}

	public void unsubscribe(String channel) {
	}

	public int getUnreadCount(String uuid, String channel) {
		return 0;
	}

}
