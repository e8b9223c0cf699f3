package com.lo2.pubnub;

import android.content.Intent;

import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.AppConfig;
import com.lo2.helpers.FeedItemType;
import com.lo2.message.MessageType;

/**
 * The legacy client's surface over PubnubService: connect starts the service, sendMessage publishes
 * on the notification channel through the ACTION_PUBLISH broadcast (false when no PubNub client is
 * running), isConnected is PubnubService.pubnubConnected and unsubscribe leaves the channel. Every
 * message is handled and nothing is queued or counted, so the counts are zero.
 */
public class StubPubnubClient {
	private final LifeOfTwo lifeOfTwo;
	private String partnerUsername;

	public StubPubnubClient(LifeOfTwo lifeOfTwo) {
		this.lifeOfTwo = lifeOfTwo;
	}

	public boolean init() {
		return true;
	}

	public void setPartnerUsername(String partnerUsername) {
		this.partnerUsername = partnerUsername;
	}

	public int connect() {
		return lifeOfTwo.startService(new Intent(lifeOfTwo, PubnubService.class)) != null ? 0 : -1;
	}

	public int connect(String user, String password) {
		return connect();
	}

	public boolean sendMessage(String json, String threadId, MessageType type) {
		if (PubnubService.pubnub == null)
			return false;
		AppConfig.broadcastMessage(lifeOfTwo, json, FeedItemType.valueOf(type.name()));
		return true;
	}

	public boolean canHandle(String msgId, String callbackName, MessageType type) {
		return true;
	}

	public boolean isConnected() {
		return PubnubService.pubnubConnected;
	}

	public int getPendingCount() {
		return 0;
	}

	public void unsubscribe(String channel) {
		if (PubnubService.pubnub != null)
			PubnubService.pubnub.unsubscribe(channel);
	}

	public int getUnreadCount(String uuid, String channel) {
		return 0;
	}

}
