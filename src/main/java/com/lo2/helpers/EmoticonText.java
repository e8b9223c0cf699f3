/*
 * Turns text into a Spannable in which emoticon substrings display as images. Patterns live in the
 * shared EmoticonAdapter.emoticonPatterns map, which addPattern fills with quoted literals mapped
 * to drawable resources. toSpannable wraps the text and then scans it for every pattern.
 * matchesEmoticon checks a whole string against the same map.
 */
package com.lo2.helpers;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;
import android.util.Log;

import com.lo2.messenger.EmoticonAdapter;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmoticonText {

    private static final Spannable.Factory FACTORY = Spannable.Factory.getInstance();

    public static Spannable toSpannable(Context context, CharSequence text) {
        Spannable s = FACTORY.newSpannable(text);
        addEmoticonSpans(context, s);
        return s;
    }

    /**
     * matches() needs the whole key to equal a pattern, so ":)" matches but "hi :)" does not.
     */
    public static boolean matchesEmoticon(String key){
        Log.i("Pattern", "Search Key: " + key);
        for (Map.Entry<Pattern, Integer> entry : EmoticonAdapter.emoticonPatterns.entrySet()) {
            if(entry.getKey().matcher(key).matches())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Pattern.quote makes characters such as ( and ) literal. Pattern does not override equals, so
     * adding the same smile twice creates two map entries.
     */
    public static void addPattern(Map<Pattern, Integer> map, String smile, int resource) {
        Log.i("Pattern", "Input Key: " + Pattern.compile(Pattern.quote(smile)).toString());
        map.put(Pattern.compile(Pattern.quote(smile)), resource);
    }

    private static boolean addEmoticonSpans(Context context, Spannable spannable) {
        boolean hasChanges = false;
        for (Map.Entry<Pattern, Integer> entry : EmoticonAdapter.emoticonPatterns.entrySet()) {
            Matcher matcher = entry.getKey().matcher(spannable);
            while (matcher.find()) {
                boolean set = true;
                // An existing ImageSpan that lies wholly inside the match is replaced. A span
                // reaching outside the match blocks the new one, so an emoticon already placed
                // over a longer match stays whole.
                for (ImageSpan span : spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class))
                    if (spannable.getSpanStart(span) >= matcher.start()
                            && spannable.getSpanEnd(span) <= matcher.end())
                        spannable.removeSpan(span);
                    else {
                        set = false;
                        break;
                    }
                if (set) {
                    hasChanges = true;
                    // EXCLUSIVE_EXCLUSIVE keeps text typed at either edge out of the image span.
                    spannable.setSpan(new ImageSpan(context, entry.getValue()),
                            matcher.start(), matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return hasChanges;
    }
}
