/*
 * Turns a generic Message2 into its typed subclass by switching on its type and handing the
 * content and status to the matching MessageCodec parser. Some parsers also need the Context, the
 * SYSTEM branch tries up to three parsers in turn, and a null result on any path ends in an
 * exception rather than a null return.
 */
package com.lo2.e.message;

import android.content.Context;

import com.lo2.base.LifeOfTwo;
import com.lo2.helpers.MessageCodec;
import com.lo2.message.Message2;
import com.lo2.message.MessageBuilder;

public class MessageFactory {
    private static final String TAG = MessageFactory.class.getSimpleName();

    public static Message2 create(Message2 message, Context context) {

        Message2 specificMessage = null;

        switch (message.getType()) {
            case BOMB:
                specificMessage = MessageCodec.parseBombMessage(message.getContent(), message.getStatus(), context);
                break;

            case CHAT:
                specificMessage = MessageCodec.parseChatMessage(context, message.getContent(), message.getStatus());
                break;

            case ICE:
                specificMessage = MessageCodec.parseIceMessage(message.getContent());
                break;

            case KISS:
                // Intentionally falls through to SMOOCH.
            case SMOOCH:
                specificMessage = MessageCodec.parseKissMessage(message.getContent(), message.getStatus());
                break;

            case SYSTEM:
                // Each later parser runs only when the earlier ones returned null, so the first
                // that recognises the content decides the result.
                specificMessage = MessageCodec.parseSystemMessage(message.getContent(), message.getThreadId(),
                                                                  message.getSenderJid(), message.getRecipientJid(), message.getStatus());

                if (specificMessage == null) {
                    specificMessage = MessageCodec.parsePartneredSystem(message.getContent());
                }

                if (specificMessage == null) {
                    specificMessage = MessageCodec.parseUntwyxtSystem(message.getContent());
                }

                break;

            case CALENDAR:
                // Unlike the other branches, the calendar parser receives a MessageBuilder made
                // from the whole message rather than its content and status.
                specificMessage = MessageCodec.parseCalendarMessage(new MessageBuilder(message));
                break;

            case MOOD:
                specificMessage = MessageCodec.parseMoodMessage(message.getContent(), message.getStatus(), context);
                break;

            case SPANK:
                specificMessage = MessageCodec.parseSpankMessage(message.getContent(), message.getStatus());
                break;

            case STICKER:
                // The application context must be a LifeOfTwo or the cast throws
                // ClassCastException; its message cache and the resources go to the parser.
                specificMessage = MessageCodec.parseStickerMessage(message.getContent(), message.getStatus(),
                                                                   ((LifeOfTwo) context.getApplicationContext()).getMessageCache(), context.getResources());
                break;

            case LOCATION:
                specificMessage = MessageCodec.parseLocationMessage(message.getContent(), message.getStatus(), context);
                break;
        }

        if (specificMessage == null) {
            throw new UnsupportedOperationException("Failed to create a subclass of Lo2Message based on the provided data.");
        }

        return specificMessage;
    }
}
