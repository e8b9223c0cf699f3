/*
 * Wraps a chat message whose HTML text is reduced to plain characters and then turned into an
 * emoticon Spannable, with optional sender and chat ids.
 */
package com.lo2.e.message;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;

import com.lo2.helpers.EmoticonText;
import com.lo2.message.Message2;
import com.lo2.message.MessageType;

public class ChatMessage extends Message2 {
    private final Spannable text;
    private final String senderId;
    private final String chatId;

    public ChatMessage(Context context, Message2 baseMessage, String text, String senderId, String chatId) {
        super(baseMessage);

        // Html.fromHtml parses the markup and toString keeps only its characters, so "<b>hi</b>"
        // reaches EmoticonText as "hi" and no HTML styling survives.
        this.text = EmoticonText.toSpannable(context, Html.fromHtml(text).toString());
        this.senderId = senderId;
        this.chatId = chatId;
    }

    public Spannable getText() {
        return text;
    }

    public String getSenderId() {
        return senderId;
    }

    /**
     * A null senderId counts as no sender; getSenderId then returns null.
     */
    public boolean hasSenderId() {
        return senderId != null;
    }

    @Override
    public MessageType getType() {
        return MessageType.CHAT;
    }
}
