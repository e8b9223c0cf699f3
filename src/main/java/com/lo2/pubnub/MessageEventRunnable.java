/*
 * Applies one incoming message on the UI thread. It parses the raw message by its feed item type
 * and bumps a tab badge when the user is not on the matching screen. Any parsed message is stored
 * in the chat database. For feed-visible types it then asks the service for the last 10
 * messaging-channel entries. The service is reached through the owning PubnubMessageCallback. If
 * no activity is current or the type is null, nothing happens.
 */
package com.lo2.pubnub;

import android.app.Activity;
import android.util.Log;

import com.lo2.base.LifeOfTwo;
import com.lo2.base.TabBadgeManager;
import com.lo2.identity.TwyxtPrefs;
import com.lo2.database.ChatDatabase;
import com.lo2.helpers.FeedItemType;
import com.lo2.helpers.MessageCodec;
import com.lo2.message.Message2;
import com.lo2.message.MessageStatus;
import com.lo2.e.message.KissMessage;
import com.lo2.messenger.HomeActivity;

class MessageEventRunnable implements Runnable {
    final PubnubMessageCallback owner;
    final FeedItemType itemType;
    final Object message;

    MessageEventRunnable(PubnubMessageCallback owner, FeedItemType itemType, Object message) {
        super();
        this.owner = owner;
        this.itemType = itemType;
        this.message = message;
    }

    @Override
    public void run() {
        // Read when the runnable runs, not when it was posted, so the badge check sees whatever
        // screen is showing at that moment.
        Activity currentActivity = ((LifeOfTwo) owner.service.getApplicationContext()).getCurrentActivity();

        if (currentActivity != null && itemType != null) {
            Message2 msg = null;

            switch (itemType) {
            case CHAT:
            case PHOTO:
                msg = MessageCodec.parseChatMessage(owner.service.getApplicationContext(), message.toString(), MessageStatus.SENT);
                if (!(currentActivity instanceof HomeActivity))
                    TabBadgeManager.incrementFirstTab();
                break;
            case KISS:
            case SMOOCH:
                msg = MessageCodec.parseKissMessage(message.toString(), MessageStatus.SENT);
                // Touch-down and touch-up kisses return before the badge, database write and
                // history request, so these events are neither stored nor counted. The cast relies
                // on parseKissMessage returning a KissMessage.
                switch (((KissMessage) msg).getKind()) {
                case TOUCH_DOWN:
                case TOUCH_UP:
                    return;
                default:
                    if (!(currentActivity instanceof HomeActivity))
                        TabBadgeManager.incrementFirstTab();
                    break;
                }
                break;
            case SPANK:
                msg = MessageCodec.parseSpankMessage(message.toString(), MessageStatus.SENT);
                if (!(currentActivity instanceof HomeActivity))
                    TabBadgeManager.incrementFirstTab();
                break;
            case PARTNERING:
                msg = MessageCodec.parsePartneredSystem(message.toString());
                if (!(currentActivity instanceof HomeActivity))
                    TabBadgeManager.incrementFirstTab();
                break;
            case STICKER:
                msg = MessageCodec.parseStickerMessage(
                        message.toString(),
                        MessageStatus.SENT,
                        ((LifeOfTwo) owner.service.getApplicationContext()).getMessageCache(),
                        owner.service.getApplicationContext().getResources());

                if (!(currentActivity instanceof HomeActivity))
                    TabBadgeManager.incrementFirstTab();
                break;
            case MOOD:
                msg = MessageCodec.parseMoodMessage(message.toString(), MessageStatus.SENT, owner.service.getApplicationContext());
                if (!(currentActivity instanceof HomeActivity))
                    TabBadgeManager.incrementFirstTab();
                break;
            case LOCATION:
                msg = MessageCodec.parseLocationMessage(message.toString(), MessageStatus.SENT, owner.service.getBaseContext());
                if (!(currentActivity instanceof HomeActivity))
                    TabBadgeManager.incrementFirstTab();
                break;
            case CALENDAR:
                if (!(currentActivity instanceof HomeActivity))
                    TabBadgeManager.incrementSecondTab();
                break;
            case TODO:
                String currentView = TwyxtPrefs.getCurrentView((LifeOfTwo) owner.service.getApplicationContext());
                if (!"current_view_lists".equals(currentView))
                    TabBadgeManager.incrementThirdTab();
                break;
            }

            if (msg != null) {
                Log.i("MessageEvent", "Write to DB");
                ChatDatabase db = ChatDatabase.newInstance(owner.service.getApplicationContext());
                db.addMessage(msg);
            }

            switch (itemType) {
            case CHAT:
            case PHOTO:
            case KISS:
            case SMOOCH:
            case SPANK:
            case STICKER:
            case MOOD:
            case LOCATION:
                owner.service.requestHistory(PubnubChannel.MESSAGING_CHANNEL.channelName, 10);
                break;
            }
        }
    }
}
