/*
 * Watches the reply field so that deleting a closing bracket removes the whole emoticon tag.
 * beforeTextChanged records the text on each side of the cursor and raises the fragment's
 * tagDeletePending flag when the character before the cursor is ']'. afterTextChanged acts only
 * when the flag is set and the text got shorter.
 */
package com.lo2.fragments;

import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;

import com.lo2.helpers.EmoticonText;

// Removes a whole emoticon tag when its closing bracket is deleted
class EmoticonTextWatcher implements TextWatcher {

	final MessengerFragment fragment;

	/**
	 * Text before and after the cursor as it was before the change. Filled only when a tag delete
	 * is pending.
	 */
	private String textBeforeCursor;
	private String textAfterCursor;
	private CharSequence textBeforeChange;

	EmoticonTextWatcher(MessengerFragment f) {
		fragment = f;
		textBeforeCursor ="";
		textAfterCursor ="";
	}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        textBeforeChange = s.toString();
        // Uses the field's selection rather than the start argument. A cursor at position 0 or
        // text of three characters or fewer never arms the flag.
        if (fragment.replyField.getSelectionStart() > 0)
        {
            if (textBeforeChange.length()>3){
                if (textBeforeChange.charAt(fragment.replyField.getSelectionStart() - 1) == ']')
                {
                    textBeforeCursor = s.toString().substring(0, fragment.replyField.getSelectionStart());
                    textAfterCursor = s.toString().substring(fragment.replyField.getSelectionStart());
                    fragment.tagDeletePending = true;
                }
            }
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    // Clearing the flag first matters because clear and append below fire this watcher again.
    if (fragment.tagDeletePending) {
        fragment.tagDeletePending = false;
        if (textBeforeChange.toString().length() > s.toString ().length()){
            // Example: before the change, textBeforeCursor is "hi [smile]". prevBracket is 3 and
            // switchText is "[smile]". If EmoticonText accepts it, the text becomes "hi " plus
            // textAfterCursor.
            int prevBracket = textBeforeCursor.lastIndexOf("[");
            String switchText = prevBracket < 0 ? "" : textBeforeCursor.toString ().substring (prevBracket).trim();
            fragment.tagDeletePending = false;

            // Nothing changes unless a '[' exists before the cursor and EmoticonText accepts the
            // trimmed text from it to the cursor.
            if (prevBracket >= 0 && EmoticonText.matchesEmoticon(switchText))
            {
                // A bracket at index 0 means the tag starts the text, so nothing is kept before
                // it.
                if (prevBracket < 1)
                    textBeforeCursor = "";
                else
                    textBeforeCursor = textBeforeCursor.substring(0, prevBracket);

                // The text is rebuilt as a plain string, so any spans s held are dropped. The
                // cursor is placed where the tag began.
                CharSequence spanned = new StringBuilder(textBeforeCursor + textAfterCursor);
                SpannableString spannableString = new SpannableString(spanned);

                s.clear();
                s.append(spannableString);
                fragment.replyField.setSelection(textBeforeCursor.length());
            }
        }
    }
    }
}
