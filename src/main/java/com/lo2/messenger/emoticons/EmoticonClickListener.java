/*
 * Inserts a tapped emoticon into a message EditText, replacing any selected text, as the
 * item-click handler of the emoticon grid that EmoticonFragment builds. The grid position indexes
 * EmoticonAdapter.emoticonCodes, and the new text is applied only while it fits the max_msg_length
 * limit.
 */
package com.lo2.messenger.emoticons;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.lo2.helpers.EmoticonText;
import com.lo2.messenger.EmoticonAdapter;
import com.lo2.messenger.R;

class EmoticonClickListener implements AdapterView.OnItemClickListener {
    /**
     * Supplies the Activity for building spans and the Resources for the length limit.
     */
    final EmoticonFragment fragment;
    final EditText editText;

    EmoticonClickListener(EmoticonFragment fragment, EditText editText) {
        this.fragment = fragment;
        this.editText = editText;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View v,
                            int position, long id) {
        String[] emoticonCodes = EmoticonAdapter.emoticonCodes;
        // A tap past the end of the code array, or with no input field, is ignored.
        if (editText != null && position < emoticonCodes.length) {
            int startSelection = editText.getSelectionStart();
            int endSelection = editText.getSelectionEnd();
            int length = editText.length();
            String emoticon = emoticonCodes[position];
            Editable editable = editText.getText();
            Spannable spannable =
                    EmoticonText.toSpannable(fragment.getActivity(), emoticon);
            // Rebuilds the text as before-selection, emoticon span, after-selection; e.g. "hi
            // there" with "there" selected (3 to 8) becomes "hi " followed by the emoticon.
            CharSequence concat =
                    TextUtils.concat(editable.subSequence(0, startSelection),
                            spannable,
                            editable.subSequence(endSelection, length));
            if (concat.length() <=
                    fragment.getResources().getInteger(R.integer.max_msg_length)) {
                // append a space after the emoticon
                concat = EmoticonText.toSpannable(fragment.getActivity(), concat.toString() + " ");
                editText.setText(concat);

                // Places the cursor after the emoticon and its space; e.g. a 2-char span inserted
                // at 3 gives 6. The bound check keeps setSelection inside the new text.
                int newSelectionPos = startSelection + spannable.length() + 1;
                if (newSelectionPos <= editText.getText().length()) {
                    editText.setSelection(newSelectionPos);
                }
            }
        }
    }
}
