/*
 * Holds a Mood parsed from a keyword string when the message is built.
 */
package com.lo2.e.message;

import android.content.Context;

import com.lo2.message.Message2;
import com.lo2.message.MessageType;
import com.lo2.mood.Mood;

public class MoodMessage extends Message2 {
    // TODO: make these final?

    private Mood mood;

    public MoodMessage(String keywords, Message2 baseMessage, Context context) {
        super(baseMessage);

        // TODO: verify incoming args?

        mood = parseMood(keywords, context);
    }

    public Mood getMood() {
        return mood;
    }

    @Override
    public MessageType getType() {
        return MessageType.MOOD;
    }

    // Unknown keywords fall back to HAPPY.
    public static Mood parseMood(String keywords, Context context) {
        Mood newMood;

        try {
            // Upper-cases the keywords and strips every non-letter, non-digit before the enum
            // lookup, so "happy!" becomes HAPPY; an unmatched name throws
            // IllegalArgumentException, caught below, while null keywords throw
            // NullPointerException, which is not caught.
            newMood = Mood.valueOf(keywords.toUpperCase().replaceAll("[^A-Za-z0-9]", ""));
        } catch (IllegalArgumentException e) {
            newMood = Mood.HAPPY;
        }

        return newMood;
    }
}
