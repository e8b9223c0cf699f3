/*
 * Round-trips messages through MessageCodec: JSON is built with the build methods, then
 * parseMessageType and the typed parsers must give the fields back. A chat's id is the sender, "_"
 * and its sendTime, and its timestamp is that sendTime as a long. A receipt carries the chat's id
 * and the new status. A photo chat is typed PHOTO, and an unknown type yields null.
 */
package com.lo2.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;

import com.lo2.e.message.ChatMessage;
import com.lo2.message.MessageStatus;
import com.lo2.message.MessageType;
import com.lo2.message.StatusUpdate;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageCodecTest {

    @Test
    public void chatMessageParsesBackToTheFieldsItWasBuiltFrom() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String json = MessageCodec.buildTextChatMessage("See you at eight", "user-1");
        // sendTime is not passed to the builder, so it is read back from the built JSON to predict
        // the id and the timestamp.
        String sendTime = new JSONObject(json).getString("sendTime");

        assertEquals(FeedItemType.CHAT, MessageCodec.parseMessageType(json));
        ChatMessage chat = MessageCodec.parseChatMessage(context, json, MessageStatus.DELIVERED);
        assertEquals("See you at eight", chat.getText().toString());
        assertEquals("user-1", chat.getSenderJid());
        assertEquals("user-1_" + sendTime, chat.getMessageId());
        assertEquals(Long.parseLong(sendTime), chat.getTimestamp());
        assertEquals(MessageType.CHAT, chat.getType());
        assertEquals(MessageStatus.DELIVERED, chat.getStatus());
    }

    @Test
    public void receiptForAChatMessageParsesToItsKeyAndStatus() {
        Context context = RuntimeEnvironment.getApplication();
        ChatMessage chat = MessageCodec.parseChatMessage(context,
                MessageCodec.buildTextChatMessage("hi", "user-1"), MessageStatus.DELIVERED);
        // user-2 marks the chat READ; the receipt refers to the chat through its message id.
        String receipt = MessageCodec.buildReceiptMessage(MessageStatus.READ, "user-2", chat);

        assertEquals(FeedItemType.RECEIPT, MessageCodec.parseMessageType(receipt));
        StatusUpdate update = MessageCodec.parseReceiptMessage(receipt);
        assertEquals(chat.getMessageId(), update.content);
        assertEquals(MessageStatus.READ, update.status);
    }

    @Test
    public void photoChatIsTypedPhotoAndAnUnknownTypeGivesNull() {
        // Empty text with full, thumbnail and small URLs plus the id "p1".
        String photo = MessageCodec.buildChatMessage("", "http://h/full.jpg", "http://h/thumb.jpg",
                "http://h/small.jpg", "p1", "user-1");
        assertEquals(FeedItemType.PHOTO, MessageCodec.parseMessageType(photo));
        // An unknown type such as "hologram" gives null rather than throwing.
        assertNull(MessageCodec.parseMessageType("{\"type\":\"hologram\",\"lo2\":{}}"));
    }
}
